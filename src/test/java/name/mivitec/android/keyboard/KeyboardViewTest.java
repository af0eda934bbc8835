/*
 * Drives KeyboardView with synthetic MotionEvents under Robolectric. It checks the text reaching
 * an EditText, remeasuring after a layout switch, a gesture threshold and the input service's
 * setup. setUp sizes the view to 1080 pixels wide and calls surfaceChanged by hand, so the layout
 * has pixel sizes before any touch. tapKey looks up a key by its label in the current layout and
 * taps at its pixel position. swipe moves vertically from a fixed point. Both go through touch,
 * which keeps one down time for the whole gesture.
 */
package name.mivitec.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.keyboard.gesture.AndroidGestureDetector;
import name.mivitec.android.keyboard.gesture.IGestureDetector;
import name.mivitec.android.keyboard.layout.KeyPosition;
import name.mivitec.android.keyboard.layout.KeyboardLayout;
import name.mivitec.android.keyboard.layout.KeyboardLayouts;
import name.mivitec.android.keyboard.layout2.KeyboardLayoutSet;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {

    private EditText editText;
    private KeyboardView keyboard;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        editText = new EditText(context);
        // the checked-in R's attribute id reaches the app's resources
        keyboard = new KeyboardView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textColors, "@array/keyboard_text_colors").build());
        keyboard.setGestureDetector(new AndroidGestureDetector(context));
        keyboard.setLayoutFactories(new KeyboardLayouts[] { new KeyboardLayoutSet(0.4f) });
        keyboard.setListener(new EditTextKeySender(editText));
        // Width is exactly 1080 and height at most 1920, so the view picks its own height; layout
        // and surfaceChanged reuse that measured height.
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        keyboard.layout(0, 0, 1080, keyboard.getMeasuredHeight());
        keyboard.surfaceChanged(keyboard.getHolder(), 0, 1080, keyboard.getMeasuredHeight());
    }

    @Test
    public void keysArriveInTheEditText() {
        // starts on the symbol layout; a swipe down toggles to the letters
        swipe(0, 40);
        tapKey('q');
        swipe(0, -40); // shift
        // After the shift swipe the current layout carries the uppercase label, so tapKey finds
        // 'Q'.
        tapKey('Q');
        tapKey('{');
        tapKey('=');
        tapKey('\u232b'); // backspace
        tapKey('\u21b5'); // enter
        swipe(0, -40); // shift off
        tapKey('\u2423'); // space
        tapKey('z');
        // Backspace removed the '=', enter added a newline, and space came before z, giving "qQ{\n
        // z".
        assertEquals("qQ{\n z", editText.getText().toString());
    }

    @Test
    public void switchedLayoutIsMeasuredAnew() {
        swipe(0, 40); // letters
        keyboard.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // The view's height must be the floor of the letters layout's own height, which proves it
        // remeasured after the switch.
        assertEquals((int) Math.floor(keyboard.getLayout().getMeasuredHeight()), keyboard.getMeasuredHeight());
    }

    @Test
    public void aSmallMoveRightAfterTheTouchIsNoDrag() {
        final List<String> calls = new ArrayList<String>();
        AndroidGestureDetector detector = new AndroidGestureDetector(RuntimeEnvironment.getApplication());
        // The proxy records the name of every listener method called, whatever that method is.
        detector.setListener((IGestureDetector.GestureListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IGestureDetector.GestureListener.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        long down = SystemClock.uptimeMillis();
        detector.handleTouch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A 3-pixel move 10 ms after the down; the empty list means neither the down nor the move
        // reached the listener.
        detector.handleTouch(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 103, 100, 0));
        assertEquals("[]", calls.toString());
    }

    private void tapKey(char label) {
        KeyboardLayout layout = keyboard.getLayout();
        // Rows are searched top to bottom and keys left to right, and the first key with a
        // matching label is tapped.
        for (int row = 0; row < layout.getRowCount(); row++) {
            char[] keys = layout.getRow(row);
            for (int k = 0; k < keys.length; k++) {
                if (keys[k] == label) {
                    KeyPosition position = layout.toPixelPosition(new KeyPosition(k, row));
                    touch(MotionEvent.ACTION_DOWN, position.x, position.y, 0);
                    // The up comes 50 ms after the down at the same point.
                    touch(MotionEvent.ACTION_UP, position.x, position.y, 50);
                    SystemClock.sleep(500); // not a double tap
                    return;
                }
            }
        }
        fail("no key " + label);
    }

    private void swipe(int dx, int dy) {
        // Every swipe starts at (540, 60) and moves by dx, dy twice, at 10 and 20 ms; swipe(0, 40)
        // therefore ends at y 140.
        touch(MotionEvent.ACTION_DOWN, 540, 60, 0);
        touch(MotionEvent.ACTION_MOVE, 540 + dx, 60 + dy, 10);
        touch(MotionEvent.ACTION_UP, 540 + 2 * dx, 60 + 2 * dy, 20);
        SystemClock.sleep(500);
    }

    /**
     * Set only on ACTION_DOWN, so the move and up events of a gesture carry their down's time, as
     * MotionEvent expects.
     */
    private long downTime;

    private void touch(int action, int x, int y, int after) {
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        keyboard.onTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, x, y, 0));
    }

    @Test
    public void inputMethodServiceCreatesItsView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServiceInfo info = context.getPackageManager().getServiceInfo(
                new ComponentName(context, KeyboardsService.class), PackageManager.GET_META_DATA);
        // The service's manifest metadata "android.view.im" must point at R.xml.method;
        // setupService runs onCreate before onCreateInputView is called.
        assertEquals(R.xml.method, info.metaData.getInt("android.view.im"));
        KeyboardsService service = Robolectric.setupService(KeyboardsService.class);
        assertNotNull(service.onCreateInputView());
    }
}
