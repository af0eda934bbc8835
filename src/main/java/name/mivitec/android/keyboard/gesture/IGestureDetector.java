/*
 * Sets the contract between a touch source and its consumer: the caller feeds each MotionEvent to
 * handleTouch, and the implementation reports the swipes, taps, long presses and drags it
 * recognizes to the registered GestureListener.
 */
package name.mivitec.android.keyboard.gesture;

import android.view.MotionEvent;

public interface IGestureDetector {

	public static enum ZoomDirection {
		HORIZONTAL, VERTICAL, LEFTUP_RIGHDOWN, LEFTDOWN_RIGHDUP
	}

	// receives the detected gestures
	public interface GestureListener {
		
		public void onSwipeLeft(int fingers);
		public void onSwipeRight(int fingers);
		public void onSwipeUp(int fingers);
		public void onSwipeDown(int fingers);
		public void onTap(MotionEvent e);
		public void onDoubleTap(MotionEvent e);
		public void onLongPress(MotionEvent e);
		public void onDrag(MotionEvent e);
		
	}

	public void setListener(IGestureDetector.GestureListener listener);

	public boolean handleTouch(MotionEvent event);

}
