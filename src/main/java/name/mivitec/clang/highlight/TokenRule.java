/*
 * Contract for highlight rules: test the token at index i, then supply its highlight kind.
 */
package name.mivitec.clang.highlight;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.Token;

public interface TokenRule {
    boolean matches(Token [] tokens, int i);
    HighlightTokenKind getHighlightKind(Token [] tokens, int i);
}
