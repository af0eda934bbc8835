/*
 * Token rule that maps every token of kind 4 to the COMMENT highlight, ignoring its cursor kind
 * and the neighbouring tokens.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class CommentHighlighter implements TokenRule {
    @Override
    public boolean matches(Token[] tokens, int index) {
        return tokens[index].getKind() == 4;
    }

    @Override
    public HighlightTokenKind getHighlightKind(Token[] tokens, int index) {
        return HighlightTokenKind.COMMENT;
    }
}
