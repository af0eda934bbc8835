/*
 * Tags a token PREPROCESSOR from its kind and cursor kind alone, ignoring spelling and neighbours.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class PreprocessorTokenRule implements TokenRule {
    /**
     * Matches kinds 0, 1 or 2 with a cursor kind from 500 to 503 inclusive.
     */
    public boolean matches(Token[] tokens, int i) {
        Token token = tokens[i];
        // Bounds 500 and 503 both match, 499 and 504 do not; kind 1 in this range also satisfies
        // KeywordTokenRule.
        return (token.getKind() == 2 || token.getKind() == 0 || token.getKind() == 1) &&
                (token.getCursorKind() >= 500 && (token.getCursorKind() <= 503));
    }

    public HighlightTokenKind getHighlightKind(Token[] tokens, int i) {
        return HighlightTokenKind.PREPROCESSOR;
    }
}
