/*
 * Exercises CodeEditText under Robolectric: typed keys through trigger rules and highlighting,
 * forward search, the cursor position, and the gutter's line numbers. Each test gets a fresh,
 * enabled editor. gutter measures, lays out and draws a view onto a Canvas that records every
 * string passed to drawText. colorAt reads the foreground colour span at one offset.
 */
package name.mivitec.android.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
        // Records the key that fired and reports the trigger as handled.
        TriggerRule.Listener listener = new TriggerRule.Listener() {
            @Override
            public boolean onTrigger(int key, Rule rule) {
                triggers.add((char) key);
                return true;
            }
        };
        // CharRule fires on '.', and SuffixRule fires when "->" is complete, so the triggers list
        // should read '.' then '>'.
        editor.setKeyCodes(Arrays.<Rule>asList(new CharRule(listener, '.'), new SuffixRule(listener, "->")));
        editor.setFireHighlightOnChange(true);
        // Down and up pairs type "int p."; the later "x->" goes straight into the Editable and
        // still fires the suffix rule, so rules react to text changes and not only to keys.
        for (int code : new int[] { KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_T,
                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_PERIOD }) {
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        editor.getText().append("x->");

        assertEquals("int p.x->", editor.getText().toString());
        assertEquals(Arrays.asList('.', '>'), triggers);
        // Offset 0 lies in "int", a type; offset 5 is the '.' in "int p.", an operator.
        assertEquals(new DefaultTheme().getTokenKindColor(HighlightTokenKind.TYPE), colorAt(0));
        assertEquals(new DefaultTheme().getTokenKindColor(HighlightTokenKind.OPERATOR), colorAt(5));
    }

    @Test
    public void searchMovesFromMatchToMatchWithoutWrapping() {
        // "b" sits at offsets 2 and 6; a third search finds nothing further, leaves the end at 6
        // with the start at 7, and does not go back to 2.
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

    @Test
    public void cursorAtALineStartIsOnThatLine() {
        editor.setText("ab\ncd");
        // Offset 3 is just past the newline, the first char of the second line; getCursorPosition
        // reports it as (2, 1).
        editor.setSelection(3);
        assertEquals(new Point(2, 1), editor.getCursorPosition());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text with real line heights
    public void gutterNumbersFollowEditedLines() {
        // without word wrap
        CodeEditText wide = new CodeEditText(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.scrollbars, "horizontal")
                        .addAttribute(android.R.attr.inputType, "textMultiLine").addAttribute(android.R.attr.gravity, "top").build());
        wide.setEnabled(true);
        // 400 by 800 matches the sizes that gutter measures, lays out and draws with.
        wide.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
        wide.setText("a\nb\nc");
        assertEquals("[1, 2, 3]", gutter(wide));
        // Inserting a line at the top must give four numbers, so the gutter is drawn from the
        // current line count.
        wide.getText().insert(0, "xyz\n");
        assertEquals("[1, 2, 3, 4]", gutter(wide));
    }

    private static String gutter(CodeEditText view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        final List<String> numbers = new ArrayList<String>();
        // Only drawText(String, float, float, Paint) is recorded; the expected lists hold numbers
        // alone, so the editor's own text does not pass through this overload.
        view.draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                numbers.add(text);
            }
        });
        return numbers.toString();
    }

    private int colorAt(int offset) {
        Editable text = editor.getText();
        ForegroundColorSpan[] spans = text.getSpans(offset, offset + 1, ForegroundColorSpan.class);
        assertTrue("no span at " + offset, spans.length > 0);
        // Several spans can cover an offset; this takes the last one getSpans returns.
        return spans[spans.length - 1].getForegroundColor();
    }
}
