/*
 * Callback that receives a document and the highlight tokens computed for it.
 */
package name.mivitec.clang;

import java.util.List;

import name.mivitec.android.ui.editor.HighlightToken;

public interface HighlightListener {
    void onHighlight(Document source, List<HighlightToken> tokens);
}
