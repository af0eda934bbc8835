/*
 * Token rule that gives the OPERATOR highlight to tokens of kind 0. Such a token matches if its
 * cursor kind is 112, 113, 114 or 115, or if its spelling is in a fixed operator list.
 */
package name.mivitec.clang.highlight;

import java.util.Arrays;
import java.util.List;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class OperatorHighlighter implements TokenRule {
    private static List<String> operators;

    static {
        operators = Arrays.asList(
            "=","+","-","*","/","++","--","+=","-=","*=","/=","&","&&","|","||",">",">=","<","<=","!",">>","<<");
    }

    @Override
    public boolean matches(Token[] tokens, int index) {
        Token token = tokens[index];
        return
            token.getKind() == 0
            && (
                token.getCursorKind() == 112
                || token.getCursorKind() == 114
                || token.getCursorKind() == 115
                || token.getCursorKind() == 113
                || isOperatorSpelling(token.getSpelling())
            );
    }

    /**
     * The lookup is an exact string match, so a spelling such as ">>=" or "==" is not found here
     * and matches only through the cursor kinds.
     */
    private boolean isOperatorSpelling(String s) {
        return operators.indexOf(s) > -1;
    }

    @Override
    public HighlightTokenKind getHighlightKind(Token[] tokens, int index) {
        return HighlightTokenKind.OPERATOR;
    }
}
