/*
 * A serializable span of text tagged with a token kind. RegexHighlighter fills start and end from
 * Matcher offsets, so end is exclusive.
 */
package name.mivitec.android.ui.editor;

import java.io.Serializable;
import java.text.MessageFormat;

public class HighlightToken implements Serializable {
    private int start;
    private int end;
    private HighlightTokenKind kind;

    public HighlightToken()
    {
    }

    public HighlightToken(int start, int end, HighlightTokenKind kind)
    {
        this();

        this.start = start;
        this.end = end;
        this.kind = kind;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public HighlightTokenKind getKind() {
        return kind;
    }

    @Override
    public String toString(){
        // For example, this gives "[3-7] KEYWORD"; MessageFormat adds grouping, so 1234 prints as
        // "1,234" in English locales.
        return MessageFormat.format("[{0}-{1}] {2}", start, end, kind);
    }
}
