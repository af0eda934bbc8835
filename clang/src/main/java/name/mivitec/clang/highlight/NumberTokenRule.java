/*
 * Marks kind 3 tokens as numbers when their cursor kind is 106, 107 or 110, or when their spelling
 * parses as a Java int, either in decode form or as plain decimal.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class NumberTokenRule implements TokenRule {

    public boolean isNumber(Token token) {
        return token.getKind() == 3 && (
                (token.getCursorKind() == 106) ||
                        (token.getCursorKind() == 107) ||
                        (token.getCursorKind() == 110) ||
                        isDecimalNumber(token.getSpelling()) ||
                        isHexNumber(token.getSpelling())
        );
    }

    public boolean matches(Token[] tokens, int i) {
        return isNumber(tokens[i]);
    }

    private boolean isHexNumber(String spelling) {
        try {
            // Integer.decode accepts an optional sign with 0x, 0X or # hex, leading-0 octal, or
            // decimal, so "0x1F" and "017" match; suffixes such as "10u", fractions such as "1.5"
            // or values beyond int range throw and give false.
            Integer.decode(spelling);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Catches leading-zero decimals that decode reads as invalid octal: "08" fails decode but
     * parses here as 8.
     */
    private boolean isDecimalNumber(String spelling) {
        try {
            Integer.valueOf(spelling);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public HighlightTokenKind getHighlightKind(Token[] tokens, int i) {
        return HighlightTokenKind.NUMBER;
    }
}
