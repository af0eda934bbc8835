/*
 * Token rule that gives the NUMBER highlight to tokens of kind 3. Such a token matches if it has
 * cursor kind 106, 107 or 110, or if its spelling can be read as a Java int.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class NumericTokenHighlighter implements TokenRule {
    public boolean isNumericToken(Token token) {
        // The spelling tests run only after the cursor checks fail. "42" passes Integer.valueOf,
        // and "0x1F" fails it but passes Integer.decode. "1.5" and "3000000000", which is beyond
        // int range, fail both.
        return token.getKind() == 3 && (
            token.getCursorKind() == 106
            || token.getCursorKind() == 107
            || token.getCursorKind() == 110

            || canParseInt(token.getSpelling())
            || canDecode(token.getSpelling())
        );
    }

    @Override
    public boolean matches(Token[] tokens, int index) {
        return isNumericToken(tokens[index]);
    }

    private boolean canDecode(String s) {
        boolean result = false;
        try {
            Integer.decode(s);
            result = true;
        } catch (Exception ignore) {
        }
        return result;
    }

    private boolean canParseInt(String s) {
        boolean result = false;
        try {
            Integer.valueOf(s);
            result = true;
        } catch (Exception ignore) {
        }
        return result;
    }

    @Override
    public HighlightTokenKind getHighlightKind(Token[] tokens, int index) {
        return HighlightTokenKind.NUMBER;
    }
}
