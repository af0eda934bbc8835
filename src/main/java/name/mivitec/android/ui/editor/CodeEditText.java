/*
 * Extends EditText with syntax colouring, a line-number gutter and key-triggered edit rules. A
 * Highlighter turns the text into tokens, and setTokens hands them to one of three area
 * strategies, which turn them into ForegroundColorSpans: all at once, only for the lines on
 * screen, or a choice made by token count. In onDraw, the gutter pass runs first because it works
 * out which lines are visible, and the area strategy then colours them before the text is drawn.
 * Line numbers come from a LineNumberMode, rebuilt on each text change. onTextChanged also runs
 * the key rules, the delete listener and the change listener.
 */
package name.mivitec.android.ui.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.android.ui.R;

public class CodeEditText extends EditText {

    /**
     * Called from onTextChanged whenever an edit leaves the text shorter; oldText is the text
     * after the edit, and before/after are the replaced and inserted lengths.
     */
    public interface DeleteListener {
        void onTextDeleted(CharSequence oldText, int start, int before, int after);
    }

    /**
     * setAreaHighlightMode maps ALL to the all-tokens strategy and VISIBLE_ONLY to the
     * visible-lines strategy; AUTO, or any other value including null, picks the threshold
     * strategy.
     */
    public enum AreaHighlightMode {
        ALL, VISIBLE_ONLY, AUTO;
    }

    /**
     * Input type read in init just before it is switched to TYPE_NULL; setEnabled(true) puts it
     * back, so keyboard input works only after that call.
     */
    private int savedInputType;
    /**
     * Gates only the changeListener call in onTextChanged; line-map updates, key rules, the delete
     * listener and re-highlighting still run while it is false.
     */
    private boolean fireOnTextChanged;
    private DeleteListener deleteListener;
    private String lastSearchQuery;
    /**
     * Maps a gutter row's (x, y) point to the text offset under it; cleared on scroll, on size
     * change and by each LineNumberMode update, because any of these moves which offset sits under
     * a point.
     */
    private Map<PointKey, Integer> offsetCache;
    private Paint gutterLinePaint;
    private Paint gutterTextPaint;
    private Paint.FontMetrics gutterFontMetrics;
    /**
     * Last token list passed to setTokens or restored from a bundle; null until then, and the area
     * strategies read it directly.
     */
    private List<HighlightToken> tokens;
    /**
     * Only stored and carried through getState/restoreState; onTextChanged checks
     * fireOnTextChanged instead.
     */
    private boolean fireChangeListener;
    private ChangeListener changeListener;
    private SelectionChangeListener selChangeListener;
    private boolean autoIndent;
    /**
     * insertIndent repeats this string indentCount times per level, so " " with a count of 4 gives
     * four spaces per level.
     */
    private String indentString;
    private int indentCount;
    /**
     * When false, gutter rows that continue the same logical line (word wrap) get no number.
     */
    private boolean drawWrappedLineNumbers;
    private LineNumberMode lineNumberMode;
    /**
     * The active strategy, always one of the three instances below; doHighlight, setTokens, onDraw
     * and forceHighlight call it without a null check, so it must be set before any of them run.
     */
    private AreaHighlighter areaHighlighter;
    private AreaHighlightMode areaHighlightMode;
    private Theme theme = new DefaultTheme();
    private Highlighter highlighter = new RegexHighlighter();
    private boolean fireHighlightOnChange = false;
    private boolean highlight = true;
    private boolean drawLineNumbers = true;
    private boolean drawGutter = true;
    /**
     * Pixel width of the left padding reserved for line numbers; it becomes 0 while line numbers
     * are off.
     */
    private float gutterWidth = 70;
    private float gutterPadding = 5;
    /**
     * Marker spans added by markRange, kept so clearMarkedSpans removes only them; clearColorSpans
     * also removes them from the text because they are BackgroundColorSpans.
     */
    private List<Object> spans = new ArrayList<Object>();
    /**
     * Checked in list order by findKeyCodeHandler; the first rule that matches handles the key.
     */
    private List<Rule> keyCodeHandlers = new ArrayList<Rule>();
    private AreaHighlighter allHighlighter = new AllTokensHighlighter();
    private AreaHighlighter visibleHighlighter = new VisibleTokensHighlighter();
    /**
     * Uses the all-tokens strategy below 100 tokens and the visible-lines strategy from 100 up.
     */
    private AreaHighlighter thresholdHighlighter = new ThresholdHighlighter(100, allHighlighter,
            visibleHighlighter);
    private boolean showSoftInput = true;
    private boolean handleKeyCodeEvents = true;
    private boolean fireOnSelectionChanged = true;
    /**
     * Created on the constructing thread and used only to delay the size-change reset.
     */
    private Handler handler = new Handler();
    /**
     * Runs 100 ms after the last size change; resetting the strategy makes the next draw reapply
     * spans for the new visible range.
     */
    private Runnable sizeChangedRunnable = new Runnable() {

        @Override
        public void run() {
            if (areaHighlighter != null) {
                areaHighlighter.reset();
                invalidate();
                log("onSizeChanged finished");
            }
        }
    };
    private boolean ignoreSizeChanged = false;

    /**
     * All three constructors finish in init, which needs attrs only to read the CodeEditor
     * styleable.
     */
    public CodeEditText(Context context) {
        super(context);
        init(null);
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CodeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public Theme getTheme() {
        return theme;
    }

    /**
     * Only stores the theme; colours change on the next applyTheme or setHighlighter call.
     */
    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public Highlighter getHighlighter() {
        return highlighter;
    }

    /**
     * Re-applying the theme also re-tokenizes the text with the new highlighter when highlighting
     * is on.
     */
    public void setHighlighter(Highlighter highlighter) {
        this.highlighter = highlighter;
        applyTheme();
    }

    /**
     * Gutter colours are set after the text colour because, with highlighting off, they copy the
     * default text colour just set.
     */
    public void applyTheme() {
        applyBackgroundColor();
        applyTextColor();
        applyGutterTextColor();
        applyGutterLineColor();

        if (highlight) {
            doHighlight();
        }
    }

    /**
     * With highlighting off, the editor falls back to fixed white text on a black background.
     */
    private void applyTextColor() {
        setTextColor(highlight ? theme.getTextColor() : Color.WHITE);
    }

    private void applyBackgroundColor() {
        setBackgroundColor(highlight ? theme.getBackgroundColor() : Color.BLACK);
    }

    private void applyGutterLineColor() {
        // using default color if no highlight
        gutterLinePaint.setColor(highlight ? theme.getGutterLineColor() : getTextColors()
                .getDefaultColor());
    }

    private void applyGutterTextColor() {
        gutterTextPaint.setColor(highlight ? theme.getGutterTextColor() : getTextColors()
                .getDefaultColor());
    }

    /**
     * Fire highlight on text change event {@link #doHighlight()}.
     */
    public void setFireHighlightOnChange(boolean fireHighlightOnChange) {
        this.fireHighlightOnChange = fireHighlightOnChange;
    }

    /**
     * Draw line numbers on the left.
     */
    public void setDrawLineNumbers(boolean drawLineNumbers) {
        this.drawLineNumbers = drawLineNumbers;
        updatePadding();
    }

    public boolean isDrawGutter() {
        return drawGutter;
    }

    /**
     * Draw gutter line.
     */
    public void setDrawGutter(boolean drawGutter) {
        this.drawGutter = drawGutter;
    }

    /**
     * Suppresses the change and selection listeners for this one setText; onTextChanged still
     * updates the line map, runs the delete listener and may re-highlight.
     */
    private void setTextSkipEvents(String text) {
        fireOnTextChanged = false;
        fireOnSelectionChanged = false;
        setText(text);
        fireOnTextChanged = true;
        fireOnSelectionChanged = true;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;

        if (this.highlight) {
            doHighlight();
        } else {
            // Setting the text again from a plain String drops every span, which removes the old
            // colouring without firing listeners.
            setTextSkipEvents(getText().toString());
        }

        applyBackgroundColor();
        applyTextColor();
        applyGutterLineColor();
        applyGutterTextColor();
    }

    /**
     * Removes all {@link ForegroundColorSpan} and {@link BackgroundColorSpan} from text.
     */
    public void clearColorSpans() {
        Editable text = getText();

        ForegroundColorSpan[] foregroundSpans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        for (int j = 0; j < foregroundSpans.length; j++) {
            text.removeSpan(foregroundSpans[j]);
        }

        BackgroundColorSpan[] backgroundSpans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        for (int j = 0; j < backgroundSpans.length; j++) {
            text.removeSpan(backgroundSpans[j]);
        }
    }

    /**
     * Set highlighted token list to control and refresh highlighting.
     */
    public boolean setTokens(List<HighlightToken> tokens) {
        this.tokens = tokens;
        log("remember " + tokens.size() + " tokens");
        areaHighlighter.update();
        forceHighlight();
        invalidate();
        return true;
    }

    /**
     * Make highlighting with current highlighter.
     */
    public boolean doHighlight() {
        Editable text = getText();
        if (text == null || text.length() == 0) {
            log("doHightight() exiting as no text");
            return true;
        }

        log("doHighlight() no params");
        forceHighlight();
        List<HighlightToken> tokens = highlighter.tokenize(text);
        return setTokens(tokens);
    }

    public boolean hasMarkedSpans() {
        return spans.size() > 0;
    }

    /**
     * Colours only the first and last character, not the range between: markRange(10, 15) marks
     * offsets 10 and 14. start must be below end and within the text, or setSpan throws. The
     * colour is the theme colour for NUMBER tokens.
     */
    public void markRange(int start, int end) {
        boolean fireBefore = fireOnTextChanged;

        Object startSpan = createBackgroundSpan();
        setFireOnTextChanged(false);
        getText().setSpan(startSpan, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.add(startSpan);

        Object endSpan = createBackgroundSpan();
        getText().setSpan(endSpan, end - 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.add(endSpan);
        setFireOnTextChanged(fireBefore);
    }

    /**
     * Spans are not part of the restored text state, so the range is reset to make the next draw
     * recolour the visible lines.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        log("restoring state, force highlighting");
        forceHighlight();
    }

    /**
     * If the superclass fails while saving spans, colour spans are stripped and the save is tried
     * once more; a second failure propagates.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = null;
        try {
            state = super.onSaveInstanceState();
        } catch (IndexOutOfBoundsException e) {
            // in case of error try clearing all color spans first,
            // then save state
            log("saving state, clearing spans");
            clearColorSpans();
            state = super.onSaveInstanceState();
        }
        return state;
    }

    private Object createBackgroundSpan() {
        return new BackgroundColorSpan(theme.getTokenKindColor(HighlightTokenKind.NUMBER));
    }

    /**
     * Removes only the spans markRange recorded, then forgets them, so a repeat call does nothing.
     */
    public void clearMarkedSpans() {
        boolean fireBefore = fireOnTextChanged;
        setFireOnTextChanged(false);

        // remove old spans
        Editable text = getText();
        for (Object span : spans) {
            text.removeSpan(span);
        }
        spans.clear();

        setFireOnTextChanged(fireBefore);
    }

    public void clearText() {
        setTextSkipEvents("");
    }

    /**
     * Disabling sets TYPE_NULL so no keyboard input is taken; enabling restores the type captured
     * in init.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // not firing any events when changing input type
        boolean fireBefore = fireOnTextChanged;
        setFireOnTextChanged(false);
        int inputType = enabled ? savedInputType : InputType.TYPE_NULL;
        setInputType(inputType);
        setFireOnTextChanged(fireBefore);
    }

    /**
     * Inserts at the selection end without replacing the selection, then puts the cursor after the
     * inserted text. With indentString "\t", indentCount 1 and count 2, it inserts two tabs. A
     * count of 0, or an indentCount of 0, inserts nothing.
     */
    public void insertIndent(int count) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < count; j++) {
            for (int i = 0; i < indentCount; i++) {
                sb.append(indentString);
            }
        }
        int cursor = getSelectionEnd() + sb.length();
        getText().insert(getSelectionEnd(), sb.toString());
        setSelection(cursor);
    }

    public void setFireChangeListener(boolean fireChangeListener) {
        this.fireChangeListener = fireChangeListener;
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public SelectionChangeListener getSelChangeListener() {
        return selChangeListener;
    }

    public void setSelChangeListener(SelectionChangeListener selChangeListener) {
        this.selChangeListener = selChangeListener;
    }

    public void setAutoIndent(boolean autoIndent) {
        this.autoIndent = autoIndent;
    }

    public String getIndentString() {
        return indentString;
    }

    /**
     * Default is a single space.
     */
    public void setIndentString(String indentString) {
        this.indentString = indentString;
    }

    public int getIndentCount() {
        return indentCount;
    }

    /**
     * Number of {@link #setIndentString(String)} repeats per indent level.
     */
    public void setIndentCount(int quantity) {
        this.indentCount = quantity;
    }

    public void setDrawWrappedLineNumbers(boolean flag) {
        this.drawWrappedLineNumbers = flag;
        invalidate();
    }

    public List<Rule> getKeyCodes() {
        return keyCodeHandlers;
    }

    /**
     * Rules to handle when specific key event arrives.
     */
    public void setKeyCodes(List<Rule> keyCodes) {
        this.keyCodeHandlers = keyCodes;
    }

    /**
     * Runs only when the cursor is past offset 0 and the event is a key-down; the first matching
     * rule's onInput result is returned, and false means no rule matched.
     */
    private boolean handleKeyEvent(KeyEvent e) {
        if (getSelectionStart() > 0 && e.getAction() == KeyEvent.ACTION_DOWN) {
            Rule result = findKeyCodeHandler(e.getKeyCode());
            if (result != null) {
                return result.onInput(e.getKeyCode(), getText(), getSelectionStart());
            }
        }
        return false;
    }

    /**
     * Moves cursor to specified line number.
     * 
     * @return <code>true</code> if line position exists
     */
    public boolean moveToLine(int lineNumber) {
        Integer offset = lineNumberMode.getOffsetForLine(lineNumber);

        if (offset == null) {
            return false;
        } else {
            setSelection(offset);
            return true;
        }
    }

    /**
     * The end is clamped to at least the start, so a token whose end is before its start gets an
     * empty span. A token that falls outside the current text is logged and skipped instead of
     * stopping the loop.
     */
    private void applyHighlightSpans(List<HighlightToken> tokens) {
        Editable text = getText();
        for (HighlightToken t : tokens) {
            try {
                text.setSpan(
                        new ForegroundColorSpan(highlighter.getColor(t, theme, text)),
                        t.getStart(), Math.max(t.getStart(), t.getEnd()),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException e) {
                log(MessageFormat.format("token: {0}-{1}, actual [{2}]", t.getStart(), t.getEnd(),
                        text.length()));
            }
        }
    }

    public AreaHighlightMode getAreaHighlightMode() {
        return areaHighlightMode;
    }

    /**
     * Default is {@link AreaHighlightMode#AUTO}.
     */
    public void setAreaHighlightMode(AreaHighlightMode areaHighlightMode) {
        this.areaHighlightMode = areaHighlightMode;
        if (areaHighlightMode == AreaHighlightMode.ALL) {
            this.areaHighlighter = allHighlighter;
        } else
        if (areaHighlightMode == AreaHighlightMode.VISIBLE_ONLY) {
            this.areaHighlighter = visibleHighlighter;
        } else {
            this.areaHighlighter = thresholdHighlighter;
        }
    }

    /**
     * The order matters. Attributes are read first, then the area highlighter is set, then the
     * paints are created, because setHighlighter calls applyTheme. applyTheme colours both paints
     * and may call doHighlight, which needs an area highlighter.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            loadAttributes(attrs);
        }

        // loadAttributes never sets a strategy, so this always picks AUTO.
        if (areaHighlighter == null) {
            setAreaHighlightMode(AreaHighlightMode.AUTO);
        }

        gutterLinePaint = new Paint();

        gutterTextPaint = new Paint();
        gutterTextPaint.setAntiAlias(true);
        gutterTextPaint.setTextAlign(Paint.Align.RIGHT);
        // setTypeface and setTextSize keep this paint in step later; their null checks cover calls
        // made before this paint exists.
        gutterTextPaint.setTextSize(getTextSize());
        gutterFontMetrics = gutterTextPaint.getFontMetrics();

        updatePadding();

        fireOnTextChanged = true;

        // Replaces the RegexHighlighter field default and, via applyTheme, highlights any text
        // already set. At this point lineNumberMode is still null, which the visible strategy and
        // onTextChanged check for.
        setHighlighter(new DefaultHighlighter());

        // Defaults apply only when no indentString attribute was given; an attribute string with
        // no indentCount keeps a count of 0.
        if (indentString == null) {
            autoIndent = true;
            indentString = " ";
            indentCount = 4;
        }

        // With horizontal scrolling on, layout lines match the newline-separated lines. Otherwise
        // rows may wrap, so lines are numbered from a per-character map that gives wrapped rows
        // the same number.
        if (isHorizontalScrollBarEnabled()) {
            // means word wrap is disabled
            this.lineNumberMode = new LayoutLineNumberMode();
            setHorizontallyScrolling(true);
        } else {
            this.lineNumberMode = new OffsetLineNumberMode();
        }

        // Text set during superclass construction arrived before a line mode existed, so the map
        // is built once here.
        if (getText() != null) {
            lineNumberMode.update();
        }

        this.savedInputType = getInputType();
        setInputType(InputType.TYPE_NULL);

        // The event is passed to the view's own onTouchEvent first and then consumed; the keyboard
        // is hidden after each touch while showSoftInput is false.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                if (!showSoftInput) {
                    hideSoftInput(v);
                }
                return true;
            }
        });
        // Hides the keyboard on every focus gain or loss, whatever showSoftInput says.
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideSoftInput(v);
            }
        });
    }

    private void hideSoftInput(final View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard now, whichever value is passed.
     */
    public void setSoftInputShown(boolean flag) {
        this.showSoftInput = flag;
        hideSoftInput(this);
    }

    private Rule findKeyCodeHandler(int keyCode) {
        for (Rule rule : keyCodeHandlers) {
            if (rule.matches(keyCode, getText(), getSelectionStart())) {
                return rule;
            }
        }
        return null;
    }

    private int getGutterWidth() {
        return drawLineNumbers ? (int) gutterWidth : 0;
    }

    private void updatePadding() {
        super.setPadding(getGutterWidth(), (int) gutterPadding, (int) gutterPadding,
                (int) gutterPadding);
    }

    /**
     * Dimensions are truncated to whole pixels. autoIndent is forced on, and indentString stays
     * null when the attribute is missing, which lets init fill in its defaults.
     */
    private void loadAttributes(AttributeSet attrs) {
        TypedArray array = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CodeEditor,
                0, 0);

        try {
            drawLineNumbers = array.getBoolean(R.styleable.CodeEditor_drawLineNumbers, true);
            drawGutter = array.getBoolean(R.styleable.CodeEditor_drawGutter, true);
            gutterWidth = (int) array.getDimension(R.styleable.CodeEditor_gutterWidth,
                    getContext().getResources().getDimension(R.dimen.gutter_width));
            gutterPadding = (int) array.getDimension(R.styleable.CodeEditor_gutterPadding,
                    getContext().getResources().getDimension(R.dimen.gutter_padding));
            autoIndent = true;
            indentString = array.getString(R.styleable.CodeEditor_indentString);
            indentCount = array.getInt(R.styleable.CodeEditor_indentCount, 0);
            drawWrappedLineNumbers = array.getBoolean(R.styleable.CodeEditor_drawWrappedLineNumbers,
                    false);
        } finally {
            array.recycle();
        }
    }

    public boolean isFireOnTextChanged() {
        return fireOnTextChanged;
    }

    public void setFireOnTextChanged(boolean fireOnTextChanged) {
        this.fireOnTextChanged = fireOnTextChanged;
    }

    /**
     * Handles key events at {@link #onTextChanged(CharSequence, int, int, int)}.
     */
    public void setHandleKeyCodeEvent(boolean handleKeyCodeEvents) {
        this.handleKeyCodeEvents = handleKeyCodeEvents;
    }

    @SuppressWarnings("unused")
    private void log(String message) {
    }

    public DeleteListener getDeleteListener() {
        return deleteListener;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Also called during superclass construction, before init; that is why lineNumberMode is
     * null-checked. The line map is updated first so listeners and rules see current line numbers.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        log("onTextChanged()");
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        log("start linemode changed");
        if (lineNumberMode != null) {
            lineNumberMode.update();
        }
        log("stop linemode changed");

        log("start handle key code");

        // For an insertion the last inserted character is at start + lengthAfter - 1: typing "a"
        // at offset 5 gives start 5 and lengthAfter 1, so offset 5. That character's value is used
        // as the key code, so a newline arrives as 10. An edit that keeps the same length triggers
        // neither branch.
        if (lengthAfter > lengthBefore) {
            if (handleKeyCodeEvents) {
                handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, text
                        .charAt(start + lengthAfter - 1)));
            }
        } else
        if (lengthAfter < lengthBefore) {
            if (deleteListener != null) {
                deleteListener.onTextDeleted(text, start, lengthBefore, lengthAfter);
            }
        }

        log("stop handle key code");

        if (fireOnTextChanged) {
            if (changeListener != null) {
                log("firing changeListener from CodeEditText");
                changeListener.onChanged();
            }
        }

        // Re-tokenizes the whole text on every change while both flags are set.
        if (highlight && fireHighlightOnChange) {
            log("firing doHighlight in CodeEditText");
            doHighlight();
        }
    }

    /**
     * Only clears the strategy's remembered range; spans change on the next update or draw.
     */
    private void forceHighlight() {
        log("force highlighting");
        areaHighlighter.reset();
    }

    public void setFireOnSelectionChanged(boolean fireOnSelectionChanged) {
        this.fireOnSelectionChanged = fireOnSelectionChanged;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (selChangeListener != null && fireOnSelectionChanged) {
            selChangeListener.onSelectionChanged(selStart, selEnd);
        }
    }

    /**
     * Finds text from current cursor and sets selection to the first occurrence of text.
     * 
     * @see #getSelectionStart()
     */
    public void searchText(String text) {
        try {
            if (text.length() != 0) {
                String content = getText().toString();
                int offset = content.indexOf(text, getSelectionStart());
                if (offset != -1) {
                    setSelection(offset + text.length(), offset);
                }
                lastSearchQuery = new String(text);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "searchText " + e);
        }
    }

    /**
     * Line numbers are drawn first because that pass tells the area strategy which lines are
     * visible; the strategy then sets spans before super draws the text with them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawLineNumbers(canvas);
        areaHighlighter.draw(canvas);
        super.onDraw(canvas);
    }

    /**
     * Walks gutter rows from the top of the view until one falls below its height, finds the text
     * offset under each row and draws that row's line number right-aligned 10 px left of the
     * gutter edge.
     */
    private void drawLineNumbers(Canvas canvas) {
        int scrollXOffset = computeHorizontalScrollOffset();
        int gutterWidth = getGutterWidth();
        if (drawGutter) {
            drawGutterLine(gutterWidth - 4 + scrollXOffset, canvas);
        }

        int scrollY = getScrollY();
        int lineCount = getLineCount();

        Integer prevLine = null;

        for (int i = 0; i < lineCount; i++) {
            // x and y are view coordinates used to look up the offset; scrollXOffset keeps x on
            // the gutter after horizontal scrolling.
            int x = gutterWidth - 10 + scrollXOffset;
            float lineHeight = getLineHeight() - gutterTextPaint.getFontMetrics().leading;
            float y = getPaddingTop() + (i + 1) * lineHeight - scrollY % lineHeight
                    - gutterTextPaint.getFontMetrics().descent - gutterTextPaint.getFontMetrics().top
                    + gutterTextPaint.getFontMetrics().ascent;
            // The canvas is translated by the scroll, so the text is drawn at y plus scrollY.
            float textY = scrollY + y;

            if (y > getHeight()) {
                break;
            }

            int offset = getCachedOffset(x, y);
            int line = lineNumberMode.getLineForOffset(offset);

            // if we were just inside a wrapped line, move the line number
            // to the current one if we changed the line
            if (prevLine != null && line > prevLine + 1) {
                line = prevLine + 1;
            }

            // determining visible range as it had been scrolled
            if (i == 0) {
                areaHighlighter.setStart(Math.max(1, line - 1));
            }
            areaHighlighter.setEnd(line + 2);

            if (drawLineNumbers) {
                // draw wrapped lines only if drawWrappedLineNumbers flag is set
                if ((i == 0) || (prevLine == null) || (prevLine != line) || drawWrappedLineNumbers) {
                    canvas.drawText(String.valueOf(line), x, textY, gutterTextPaint);
                }
            }

            prevLine = Integer.valueOf(line);
        }

    }

    /**
     * Runs the full scrollable content height, plus the font's bottom, so the line stays
     * continuous while scrolling.
     */
    private void drawGutterLine(int x, Canvas canvas) {
        float scrollRange = computeVerticalScrollRange();
        canvas.drawLine(x, 0, x, scrollRange + gutterFontMetrics.bottom, gutterLinePaint);
    }

    /**
     * Cache keys are view-relative points, so after a scroll the same point sits over a different
     * offset.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        clearLineCache();
    }

    private void clearLineCache() {
        if (offsetCache != null) {
            offsetCache.clear();
        }
    }

    public void setIgnoreSizeChanged(boolean flag) {
        this.ignoreSizeChanged = flag;
    }

    /**
     * Repeated size changes within 100 ms collapse into one reset, because any pending run is
     * removed before a new one is posted.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!ignoreSizeChanged) {
            clearLineCache();
            // reset highlighting after a short delay
            handler.removeCallbacks(sizeChangedRunnable);
            handler.postDelayed(sizeChangedRunnable, 100);
        }
    }

    /**
     * Clamps y into the content area below the top padding and above the bottom padding, then adds
     * the scroll to get a layout coordinate.
     */
    private int getLineForY(float y) {
        log("y was " + y);
        y = Math.max(0, y - getTotalPaddingTop());

        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
        y = y + getScrollY();
        log("y became " + y);

        return getLayout().getLineForVertical((int) y);
    }

    /**
     * Like the vertical clamp, but for x within the left and right padding plus the horizontal
     * scroll.
     */
    private float clampX(float x) {
        x = Math.max(0, x - getTotalPaddingLeft());
        return Math.min(getWidth() - getTotalPaddingRight() - 1, x) + getScrollX();
    }

    private int getOffsetForX(int line, float x) {
        x = clampX(x);
        return getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Returns -1 before layout exists; otherwise it resolves the line from y and then the offset
     * within that line from x.
     */
    private int offsetForPoint(float x, float y) {
        if (getLayout() == null) {
            return -1;
        }

        return getOffsetForX(getLineForY(y), x);
    }

    /**
     * From Ice Cream Sandwich on, the framework's getOffsetForPosition is used; older versions use
     * offsetForPoint.
     */
    private int computeOffset(float x, float y) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? getOffsetForPosition(x, y) : offsetForPoint(x, y);
    }

    /**
     * While the scroll is unchanged, each frame asks about the same row points, so later frames
     * read the offsets from the map.
     */
    private int getCachedOffset(float x, float y) {
        if (offsetCache == null) {
            offsetCache = new HashMap<PointKey, Integer>();
        }

        int res;
        final PointKey key = new PointKey(x, y);
        Integer storedRes = offsetCache.get(key);
        if (storedRes != null) {
            res = storedRes;
        } else {
            res = computeOffset(x, y);
            offsetCache.put(key, res);
        }

        return res;
    }

    /**
     * Keys match only on exactly equal coordinates; the hash mixes both into one int, so equal
     * keys always hash alike.
     */
    private static class PointKey {

        float xPos;
        float yPos;

        public PointKey(float x, float y) {
            this.xPos = x;
            this.yPos = y;
        }

        @Override
        public int hashCode() {
            return (int) (xPos * 10000 + yPos);
        }

        @Override
        public boolean equals(Object o) {
            PointKey otherKey = (PointKey) o;
            return otherKey.xPos == xPos && otherKey.yPos == yPos;
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);

        if (gutterTextPaint != null) {
            gutterTextPaint.setTypeface(tf);
        }
    }

    /**
     * The size is converted to pixels, the unit Paint.setTextSize expects; 16 sp at a scale of 2
     * gives 32 px.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        int textSize = (int) TypedValue.applyDimension(unit, size, getContext().getResources()
                .getDisplayMetrics());

        if (gutterTextPaint != null) {
            gutterTextPaint.setTextSize(textSize);
        }
    }

    /**
     * Saves internal state.
     */
    public Bundle getState() {
        Bundle b = new Bundle();
        b.putBoolean("FIRE_INTERNAL_CHANGE_LISTENER", fireOnTextChanged);
        b.putBoolean("FIRE_CHANGE_LISTENER", fireChangeListener);
        b.putBoolean("TRIGGER_HIGHLIGHT_ON_CHANGE", fireHighlightOnChange);
        b.putBoolean("HANDLE_KEYCODE_EVENTS", handleKeyCodeEvents);
        b.putBoolean("HIGHLIGHT", highlight);
        b.putBoolean("DRAW_WRAPPED_LINE_NUMBERS", drawWrappedLineNumbers);
        b.putBoolean("DRAW_LINE_NUMBERS", drawLineNumbers);
        b.putBoolean("DRAW_GUTTER", drawGutter);

        b.putSerializable("TOKENS", (Serializable) tokens);
        log("saved " + (tokens != null ? Integer.valueOf(tokens.size()) : "null") + " tokens");

        b.putBoolean("AUTO_INDENT", autoIndent);
        b.putString("INDENT_STRING", indentString);
        b.putInt("INDENT_COUNT", indentCount);

        if (lastSearchQuery != null) {
            b.putString("LAST_SEARCH_QUERY", lastSearchQuery);
        }

        b.putBundle("LINE_NUMBERS_MODE", lineNumberMode.saveState());

        return b;
    }

    /**
     * Restores internal state saved by {@link #getState()} and triggers highlighting.
     */
    public void restoreState(Bundle b) {
        fireOnTextChanged = b.getBoolean("FIRE_INTERNAL_CHANGE_LISTENER");
        fireChangeListener = b.getBoolean("FIRE_CHANGE_LISTENER");
        fireHighlightOnChange = b.getBoolean("TRIGGER_HIGHLIGHT_ON_CHANGE");
        highlight = b.getBoolean("HIGHLIGHT");
        handleKeyCodeEvents = b.getBoolean("HANDLE_KEYCODE_EVENTS");
        drawGutter = b.getBoolean("DRAW_GUTTER");
        drawLineNumbers = b.getBoolean("DRAW_LINE_NUMBERS");
        drawWrappedLineNumbers = b.getBoolean("DRAW_WRAPPED_LINE_NUMBERS");
        autoIndent = b.getBoolean("AUTO_INDENT");
        indentString = b.getString("INDENT_STRING");
        indentCount = b.getInt("INDENT_COUNT");

        tokens = (List<HighlightToken>) b.getSerializable("TOKENS");
        log("restored " + (tokens != null ? Integer.valueOf(tokens.size()) : "null") + " tokens");

        if (b.containsKey("LAST_SEARCH_QUERY")) {
            lastSearchQuery = b.getString("LAST_SEARCH_QUERY");
        }

        lineNumberMode.restoreState(b.getBundle("LINE_NUMBERS_MODE"));

        forceHighlight();
    }

    /**
     * Current cursor X-Y coordinates. Does not include horizontal scroll shift. Adding result
     * from here to {@link #getScrollX()} gives actual pixel position.
     */
    public Point getCursorPositionXY() {
        int cursorPos = getSelectionStart();
        Layout layout = getLayout();
        int line = layout.getLineForOffset(cursorPos);
        int baseline = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);
        float x = layout.getPrimaryHorizontal(cursorPos);
        int offsetX = (int) ((isDrawGutter() ? getGutterWidth() : 0) + x);
        int offsetY = (int) (baseline + ascent + gutterPadding - getScrollY());
        return new Point(offsetX, offsetY);
    }

    /**
     * Pair (line, column).
     */
    public Point getCursorPosition() {
        log("start get cursor");
        Point res = lineNumberMode.getCursorPosition();
        log("stop get cursor");
        return res;
    }

    /**
     * Protocol: update after new tokens, setStart and setEnd from each gutter pass, draw just
     * before the text is drawn, and reset to force the next draw to reapply spans.
     */
    private interface AreaHighlighter {

        void update();

        void setStart(int line);

        void setEnd(int line);

        void draw(Canvas canvas);

        void reset();
    }

    /**
     * Draws all tokens.
     */
    private class AllTokensHighlighter implements AreaHighlighter {

        @Override
        public void update() {
            clearColorSpans();
            applyHighlightSpans(tokens);
        }

        @Override
        public void setStart(int line) {
            // ignore
        }

        @Override
        public void setEnd(int line) {
            // ignore
        }

        @Override
        public void draw(Canvas canvas) {
            // ignore
        }

        @Override
        public void reset() {
            // ignore
        }
    }

    /**
     * Draws visible tokens only.
     */
    private class VisibleTokensHighlighter implements AreaHighlighter {

        private Integer startLine;
        private Integer endLine;
        private Integer lastStartLine;
        private Integer lastEndLine;

        /**
         * Keeps tokens that overlap the half-open window [start, end). For window 100 to 200,
         * tokens 90-110, 150-250 and 50-300 are kept, while 80-100 and 200-210 are not.
         */
        private List<HighlightToken> tokensInRange(Integer start, Integer end) {
            List<HighlightToken> res = new ArrayList<HighlightToken>();
            for (HighlightToken t : tokens) {
                if ((t.getEnd() > start && t.getEnd() <= end)
                        || (t.getStart() >= start && t.getStart() < end)
                        || (t.getStart() <= start && t.getEnd() >= end)) {
                    res.add(t);
                }
            }
            return res;
        }

        @Override
        public void setStart(int line) {
            this.startLine = line;
        }

        @Override
        public void setEnd(int line) {
            this.endLine = line;
        }

        @Override
        public void update() {
            // ignore
        }

        private void applySpans() {
            if (tokens == null || tokens.size() == 0 || lineNumberMode == null) {
                clearColorSpans();
                return;
            }

            // Goes on only if a bound is set and differs from the last applied one; otherwise the
            // visible spans are already current.
            if (!(startLine != null && (lastStartLine == null || !lastStartLine
                    .equals(startLine)))
                    &&
                    !(endLine != null && (lastEndLine == null || !lastEndLine
                            .equals(endLine)))) {
                // desired range is not changed
                return;
            }

            // startLine and endLine hold 1-based line numbers that are converted to text
            // offsets here.
            Integer windowStart = lineNumberMode.getOffsetForLine(startLine);
            if (windowStart == null) {
                // error in desired range, skip
                return;
            }

            log("setting spans from " + tokens.size() + " " + startLine + "/" + windowStart
                    + " - " + endLine);

            Integer windowEnd = lineNumberMode.getOffsetForLine(endLine);
            // in case of unknown end, highlight all till the end
            if (windowEnd == null) {
                windowEnd = getText().length();
            }

            clearColorSpans();

            List<HighlightToken> visible = tokensInRange(windowStart, windowEnd);
            applyHighlightSpans(visible);

            lastStartLine = startLine;
            lastEndLine = endLine;
            // Invalidating starts another draw, which stops at the unchanged-range check, so this
            // does not loop.
            invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            // Any failure while applying spans is dropped, so text is still drawn with whatever
            // spans it already has.
            try {
                applySpans();
            } catch (Throwable e) {
                // ignore
            }
        }

        /**
         * Forgetting the last range makes the next draw reapply spans even when the visible lines
         * have not moved.
         */
        @Override
        public void reset() {
            lastStartLine = null;
            lastEndLine = null;
        }
    }

    /**
     * Suggests strategy dynamically (depending on amount of tokens).
     */
    private class ThresholdHighlighter implements AreaHighlighter {

        private int threshold;
        private AreaHighlighter allHighlighter;
        private AreaHighlighter visibleHighlighter;
        private AreaHighlighter current;

        public ThresholdHighlighter(int threshold, AreaHighlighter allHighlighter,
                AreaHighlighter visibleHighlighter) {
            this.threshold = threshold;
            this.allHighlighter = allHighlighter;
            this.visibleHighlighter = visibleHighlighter;
        }

        @Override
        public void draw(Canvas canvas) {
            if (current != null) {
                current.draw(canvas);
            }
        }

        @Override
        public void update() {
            // 99 tokens choose all-tokens and 100 choose visible-lines. The visible strategy's
            // update does nothing, which is why setTokens calls reset afterwards so the next draw
            // recolours.
            AreaHighlighter newMode = tokens.size() < threshold ? allHighlighter
                    : visibleHighlighter;
            AreaHighlighter prevMode = current;
            current = newMode;
            current.update();

            if (prevMode == null || current != prevMode) {
                log(current == allHighlighter ?
                        "All tokens mode is set" : "Visible tokens mode is set");
            }
        }

        @Override
        public void setStart(int line) {
            if (current != null) {
                current.setStart(line);
            }
        }

        @Override
        public void setEnd(int line) {
            if (current != null) {
                current.setEnd(line);
            }
        }

        @Override
        public void reset() {
            if (current != null) {
                current.reset();
            }
        }
    }

    /**
     * Maps between text offsets and line numbers.
     */
    private interface LineNumberMode {

        void update();

        /**
         * Line number (1-based) of the character at the specified offset.
         */
        int getLineForOffset(int offset);

        Integer getOffsetForLine(int lineNumber);

        void restoreState(Bundle b);

        Bundle saveState();

        /**
         * Pair (line, column).
         */
        Point getCursorPosition();
    }

    /**
     * Uses the text layout lines (for text without word wrap).
     */
    private class LayoutLineNumberMode implements LineNumberMode {

        @Override
        public void update() {
            // the offsets under the gutter rows change with the text
            clearLineCache();
        }

        @Override
        public int getLineForOffset(int offset) {
            return getLayout().getLineForOffset(offset) + 1;
        }

        /**
         * Returns the first offset of layout line lineNumber - 1, or null when that line does not
         * exist.
         */
        @Override
        public Integer getOffsetForLine(int lineNumber) {
            Integer res = null;
            try {
                res = getLayout().getLineStart(lineNumber - 1);
            } catch (IndexOutOfBoundsException e) {
                // skip
            }
            return res;
        }

        @Override
        public void restoreState(Bundle b) {
            // ignore
        }

        @Override
        public Bundle saveState() {
            return new Bundle();
        }

        @Override
        public Point getCursorPosition() {
            if (getLayout() == null) {
                return null;
            }

            int line = getLayout().getLineForOffset(getSelectionStart());
            int column = getSelectionStart() - getLayout().getLineStart(line);
            int lineNumber = line + 1;
            int columnNumber = column + 1;
            return new Point(lineNumber, columnNumber);
        }
    }

    /**
     * Using map between each character index and line number.
     */
    private class OffsetLineNumberMode implements LineNumberMode {

        private int[] offsetToLine;
        private int lineCount;

        private void recalculate() {
            log("start recalculate");

            Editable text = getText();

            clearLineCache();

            int lineNum = 1;
            if (text != null) {
                offsetToLine = new int[text.length()];
            }
            // For "ab\ncd" the map is [1, 1, 1, 2, 2] and lineCount is 2; for "ab\n" it is [1, 1,
            // 1] and lineCount is still 2, counting the empty last line.
            for (int i = 0; i < text.length(); i++) {
                offsetToLine[i] = lineNum;
                if (text.charAt(i) == '\n') {
                    lineNum++;
                }
            }
            lineCount = lineNum;
            log("stop recalculate");
        }

        @Override
        public int getLineForOffset(int offset) {
            if (offsetToLine == null || offsetToLine.length == 0 || offset < 0) {
                return 1;
            }

            // Offsets past the last character, such as the cursor at the end of the text, map to
            // lineCount.
            return (offset < offsetToLine.length) ? offsetToLine[offset] : lineCount;
        }

        @Override
        public Integer getOffsetForLine(int lineNumber) {
            if (offsetToLine == null || offsetToLine.length == 0) {
                return null;
            }

            Integer res = null;
            for (int i = 0; i < offsetToLine.length; i++) {
                if (offsetToLine[i] == lineNumber) {
                    res = i;
                    break;
                }
            }
            return res;
        }

        @Override
        public void update() {
            recalculate();
        }

        @Override
        public Bundle saveState() {
            Bundle lineMode = new Bundle();
            lineMode.putIntArray("OFFSET_TO_LINE_MAP", offsetToLine);
            return lineMode;
        }

        /**
         * Only the map is restored; lineCount keeps its current value until the next update.
         */
        @Override
        public void restoreState(Bundle lineMode) {
            offsetToLine = lineMode.getIntArray("OFFSET_TO_LINE_MAP");
        }

        /**
         * In "ab\ncd" with the cursor at 4, the line is 2 and its start is 3, so the column is 2;
         * the empty last line reports column 1.
         */
        @Override
        public Point getCursorPosition() {
            int line = getLineForOffset(getSelectionStart());
            int column;
            Integer lineStart = getOffsetForLine(line);
            if (lineStart != null) {
                column = getSelectionStart() - lineStart + 1;
            } else {
                column = 1;
            }

            return new Point(line, column);
        }
    }

    /**
     * Called from onTextChanged only while fireOnTextChanged is true.
     */
    public interface ChangeListener {

        void onChanged();
    }

    /**
     * Called only while fireOnSelectionChanged is true, so it is silent during setTextSkipEvents.
     */
    public interface SelectionChangeListener {

        void onSelectionChanged(int selStart, int selEnd);
    }
}
