/*
 * Token rule that gives the PREPROCESSOR highlight to tokens of kind 0, 1 or 2 whose cursor kind
 * lies in 500 to 503 inclusive.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public class PreprocessorHighlighter implements TokenRule {
        @Override
        public boolean matches(Token[] tokens, int index) {
            Token token = tokens[index];
            // The parentheses make the range check apply to all three kinds, so kind 1 with cursor
            // kind 504 does not match.
            return (
                token.getKind() == 2
                || token.getKind() == 0
                || token.getKind() == 1) && token.getCursorKind() >= 500 && token.getCursorKind() <= 503;
        }

        @Override
        public HighlightTokenKind getHighlightKind(Token[] tokens, int index) {
            return HighlightTokenKind.PREPROCESSOR;
        }
    }
