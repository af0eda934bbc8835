/*
 * Tags a token TYPE from its kind and cursor kind alone; the spelling and neighbouring tokens are
 * never read.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class TypeTokenRule implements TokenRule {

    /**
     * Matches kind 1 with one of six cursor kinds, or kind 2 with cursor kind 43.
     */
    public boolean matches(Token[] tokens, int i) {
        Token token = tokens[i];
        // Every kind-1 match here is also a KeywordTokenRule match, so the two rules overlap; for
        // kind 2 only cursor kind 43 qualifies, which never collides with LiteralTokenRule's 7.
        return (token.getKind() == 1 && (
                (token.getCursorKind() == 9) ||
                        (token.getCursorKind() == 3) ||
                        (token.getCursorKind() == 2) ||
                        (token.getCursorKind() == 4) ||
                        (token.getCursorKind() == 6) ||
                        (token.getCursorKind() == 8)))
                ||
                (token.getKind() == 2 && token.getCursorKind() == 43);
    }

    public HighlightTokenKind getHighlightKind(Token[] tokens, int i) {
        return HighlightTokenKind.TYPE;
    }
}
