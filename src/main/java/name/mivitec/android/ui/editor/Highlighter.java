package name.mivitec.android.ui.editor;

import android.text.Editable;

import java.util.List;

public interface Highlighter {

    /**
     * The result need not be sorted by position and tokens may overlap.
     */
    public List<HighlightToken> tokenize(Editable text);

    /**
     * @return Color based on theme and token
     */
    public int getColor(HighlightToken token, Theme theme, Editable text);
}
