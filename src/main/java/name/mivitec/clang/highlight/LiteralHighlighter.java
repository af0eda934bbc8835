/*
 * Token rule that gives the NUMBER highlight to tokens of kind 2 whose cursor kind is 7. A kind 2
 * token with any other cursor kind does not match.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class LiteralHighlighter implements TokenRule {
    @Override
    public boolean matches(Token[] tokens, int index) {
        Token token = tokens[index];
        return token.getKind() == 2 && token.getCursorKind() == 7;
    }

    @Override
    public HighlightTokenKind getHighlightKind(Token[] tokens, int index) {
        return HighlightTokenKind.NUMBER;
    }
}
