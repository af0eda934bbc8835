package name.mivitec.android.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodeEditTextTest {

    private CodeEditText editor;

    @Before
    public void setUp() {
        editor = new CodeEditText(RuntimeEnvironment.getApplication());
        editor.setEnabled(true);
    }

    @Test
    public void typedTextIsHighlightedAndTriggersRules() {
        final List<Character> triggers = new ArrayList<Character>();
        TriggerRule.Listener listener = new TriggerRule.Listener() {
            @Override
            public boolean onTrigger(int key, Rule rule) {
                triggers.add((char) key);
                return true;
            }
        };
        editor.setKeyCodes(Arrays.<Rule>asList(new CharRule(listener, '.'), new SuffixRule(listener, "->")));
        editor.setFireHighlightOnChange(true);
        for (int code : new int[] { KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_T,
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_PERIOD }) {
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        editor.getText().append("x->");

        assertEquals("int p.x->", editor.getText().toString());
        assertEquals(Arrays.asList('.', '>'), triggers);
        assertEquals(new DefaultTheme().getTokenKindColor(HighlightTokenKind.TYPE), colorAt(0));
        assertEquals(new DefaultTheme().getTokenKindColor(HighlightTokenKind.OPERATOR), colorAt(5));
    }

    @Test
    public void searchMovesFromMatchToMatchWithoutWrapping() {
        editor.setText("a b a b");
        editor.setSelection(0);
        editor.searchText("b");
        assertEquals(2, editor.getSelectionEnd());
        editor.searchText("b");
        assertEquals(6, editor.getSelectionEnd());
        editor.searchText("b");
        assertEquals(6, editor.getSelectionEnd());
        assertEquals(7, editor.getSelectionStart());
    }

    private int colorAt(int offset) {
        Editable text = editor.getText();
        ForegroundColorSpan[] spans = text.getSpans(offset, offset + 1, ForegroundColorSpan.class);
        assertTrue("no span at " + offset, spans.length > 0);
        return spans[spans.length - 1].getForegroundColor();
    }
}
