/*
 * Token rule that maps every token of kind 1 to the KEYWORD highlight, looking only at the token
 * at the given index.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class KeywordHighlighter implements TokenRule {
    @Override
    public boolean matches(Token[] tokens, int index) {
        return tokens[index].getKind() == 1;
    }

    @Override
    public HighlightTokenKind getHighlightKind(Token[] tokens, int index) {
        return HighlightTokenKind.KEYWORD;
    }
}
