/*
 * Marks kind 0 tokens as operators when their cursor kind is 112, 113, 114 or 115, or when their
 * spelling is one of a fixed list of operator strings.
 */
package name.mivitec.clang.highlight;

import java.util.Arrays;
import java.util.List;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class OperatorTokenRule implements TokenRule {

    /**
     * Exact-match list: forms such as ">>=" or "%" are absent, so such tokens match only through
     * the cursor kind checks.
     */
    private static List<String> OPERATORS = Arrays.asList("=", "+", "-", "*", "/", "++", "--", "+=", "-=", "*=", "/=", "&", "&&", "|", "||", ">", ">=", "<", "<=", "!", ">>", "<<");

    public boolean matches(Token[] tokens, int i) {
        Token token = tokens[i];
        return token.getKind() == 0 && (
                (token.getCursorKind() == 112) ||
                        (token.getCursorKind() == 114) ||
                        (token.getCursorKind() == 115) ||
                        (token.getCursorKind() == 113) ||
                        isOperator(token.getSpelling()));
    }

    private boolean isOperator(String spelling) {
        // Linear search comparing with equals, so the spelling must match an entry character for
        // character.
        return OPERATORS.indexOf(spelling) > -1;
    }

    public HighlightTokenKind getHighlightKind(Token[] tokens, int i) {
        return HighlightTokenKind.OPERATOR;
    }
}
