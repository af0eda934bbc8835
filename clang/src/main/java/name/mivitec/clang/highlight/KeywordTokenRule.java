/*
 * Highlighting rule that marks any token of kind 1 as a keyword, looking only at the token at
 * index i.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class KeywordTokenRule implements TokenRule {
    public boolean matches(Token[] tokens, int i) {
        return tokens[i].getKind() == 1;
    }

    public HighlightTokenKind getHighlightKind(Token[] tokens, int i) {
        return HighlightTokenKind.KEYWORD;
    }
}
