/*
 * Turns raw touch events into keyboard gestures for a GestureListener. handleTouch first tracks
 * DOWN, MOVE and UP itself to report taps and drags, then passes every event to a platform
 * GestureDetector, whose callbacks report double taps, long presses and swipes. Both paths share
 * startX, startY and the longPressed flag: a DOWN resets the flag, and onLongPress or a MOVE held
 * past the timeout sets it. setListener must be called before events arrive, because each callback
 * calls the listener without a null check.
 */
package name.mivitec.android.keyboard.gesture;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AndroidGestureDetector implements IGestureDetector {

	private IGestureDetector.GestureListener listener;
	// swipe settings
	private float minVelocity = 100;
	private float minDistanceX = 50;
	private float minDistanceY = 25;
	private float startX;
	private float startY;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			log("onDown");
			return true; // otherwise other events won't be called!)
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			log("onSingleTapConfirmed");
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			log("onDoubleTap");
			listener.onDoubleTap(e);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			log("onLongPress");
			// Marking the press as long lets later MOVE events in handleTouch report onDrag,
			// whether or not onLongPress fires below.
			longPressed = true;
			// report long press only if the pointer hasn't moved since DOWN
			if (e.getX() == startX && e.getY() == startY) {
				listener.onLongPress(e);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			log("onFling: velocity_x="+velocityX+", velocity_y="+velocityY);
			
			boolean handled = false;
			
			float distanceX = Math.abs(e1.getX() - e2.getX());
			float distanceY = Math.abs(e1.getY() - e2.getY());

			// A fling is too short only when both axes fall below their minimum, so dx=60, dy=10
			// passes while dx=40, dy=20 is dropped; the speed test likewise needs both velocities
			// under 100.
			if (distanceX < minDistanceX && distanceY < minDistanceY) {
				// too short
				log("fling is too short");
			} else if (Math.abs(velocityX) < minVelocity && Math.abs(velocityY) < minVelocity) {
				// too slow
				log("fling is too slow");
			} else {
				// The larger distance picks the axis, so a tie counts as vertical; swipes always
				// report one finger.
				if (distanceX > distanceY) {
					// horizontal
					if (e2.getX() > e1.getX()) {
						listener.onSwipeRight(1);
					} else {
						listener.onSwipeLeft(1);
					}
				} else {
					if (e2.getY() > e1.getY()) {
						listener.onSwipeDown(1);
					} else {
						listener.onSwipeUp(1);
					}
				}
				handled = true;
			}

			return handled;
		}
	};
	private GestureDetector detector;
	private boolean pressed = false;
	private boolean longPressed = false;
	private int touchSlop = 30;
	private boolean debug = false;
	private static final String LOG_TAG = "AndroidGestureDetector";

	public AndroidGestureDetector(Context context) {
		detector = new GestureDetector(context, gestureListener);
	}

	private boolean isWithinSlop(float x1, float x2) {
		return Math.abs(x1 - x2) < touchSlop;
	}

	private void log(String message) {
		if (debug) {
			Log.d(LOG_TAG, message);
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			pressed = true;
			longPressed = false;
			startX = event.getX();
			startY = event.getY();
			log("DOWN with x=" + startX + ", y=" + startY);

			break;
		case MotionEvent.ACTION_MOVE:

			// Drags are reported only between DOWN and UP, and only once the press is long.
			if (pressed) {

				if (!longPressed) {
					// a press held past the long-press timeout counts as a drag even without onLongPress
					if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
						longPressed = true;
					}					
				}

				if (longPressed) {
					listener.onDrag(event);
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			log("UP with x=" + event.getX() + ", y=" + event.getY());
			// The tap test below requires each axis to differ from the DOWN point by less than
			// touchSlop (30). DOWN at (100,200) and UP at (120,215) is a tap, while UP at
			// (130,200) is not. The test runs even after a long press or drag, as long as the
			// release is near the start.
			pressed = false;
			longPressed = false;
			// a tap is a release close to the DOWN position
			if (isWithinSlop(event.getX(), startX)
					&& isWithinSlop(event.getY(), startY)) {
				listener.onTap(event);
			}
			break;
		default:
			break;
		}
		
		// Every event, including those handled above, also goes to the platform detector, and its
		// result is returned.
		return detector.onTouchEvent(event);

	}

	@Override
	public void setListener(IGestureDetector.GestureListener listener) {
		this.listener = listener;
	}
	
}
