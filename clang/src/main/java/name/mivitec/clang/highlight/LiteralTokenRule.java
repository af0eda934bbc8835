/*
 * Classifies a single token as NUMBER from its kind and cursor kind alone, ignoring the spelling
 * and neighbouring tokens.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

/**
 * Kind 2 with cursor kind 7. It is highlighted as NUMBER.
 */
public class LiteralTokenRule implements TokenRule {
    public boolean matches(Token[] tokens, int i) {
        Token token = tokens[i];
        // Both tests must hold; kind 2 alone is not enough.
        return token.getKind() == 2 && (
                (token.getCursorKind() == 7));
    }

    public HighlightTokenKind getHighlightKind(Token[] tokens, int i) {
        return HighlightTokenKind.NUMBER;
    }
}
