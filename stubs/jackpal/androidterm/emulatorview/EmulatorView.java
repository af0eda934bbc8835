/*
 * Stand-in for the terminal emulator library's view (not served): shows the attached session's
 * text screen in a monospaced text view and sends key presses and soft-keyboard text to it.
 */
package jackpal.androidterm.emulatorview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

public class EmulatorView extends TextView {
    private TermSession session;
    private boolean initialized;

    public EmulatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void attachSession(TermSession session) {
        this.session = session;
        initialized = false;
        session.setUpdateCallback(new UpdateCallback() {
            @Override
            public void onUpdate() {
                setText(EmulatorView.this.session.getTranscriptText());
            }
        });
        if (getWidth() > 0) sizeSession(getWidth(), getHeight());
    }

    public void setDensity(DisplayMetrics metrics) {
    }

    public void onResume() {
        if (session != null) setText(session.getTranscriptText());
    }

    public void onPause() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (session != null) sizeSession(w, h);
    }

    /** The first size starts the session's emulator, later ones resize it. */
    private void sizeSession(int width, int height) {
        int columns = Math.max(1, (int) (width / Math.max(1f, getPaint().measureText("X"))));
        int rows = Math.max(1, height / Math.max(1, getLineHeight()));
        if (initialized) {
            session.updateSize(columns, rows);
        } else {
            initialized = true;
            session.initializeEmulator(columns, rows);
        }
    }

    /**
     * Only Enter, Delete and keys that carry a Unicode character reach the session, so arrow and
     * function keys fall through to TextView, unlike the library's view, which sends them to the
     * terminal as escape sequences.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (session == null) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            session.write("\r");
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            session.write("\177");
        } else if (event.getUnicodeChar() != 0) {
            session.write(String.valueOf((char) event.getUnicodeChar()));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (session != null) session.write(text.toString().replace('\n', '\r'));
                return true;
            }
        };
    }
}
