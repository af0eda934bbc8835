/*
 * Pairs a regex with the token kind its matches receive. The pattern is compiled once in the
 * constructor, so an invalid regex throws PatternSyntaxException there rather than during
 * tokenizing.
 */
package name.mivitec.android.ui.editor;

import java.util.regex.Pattern;

public class TokenPattern {
    private HighlightTokenKind kind;

    public HighlightTokenKind getKind() {
        return kind;
    }

    public TokenPattern(String regex, HighlightTokenKind kind) {
        this.regex = regex;
        this.kind = kind;
        compilePattern();
    }

    private void compilePattern() {
        pattern = Pattern.compile(regex);
    }

    public Pattern getPattern() {
        return pattern;
    }

    private Pattern pattern;
    private String regex;
}
