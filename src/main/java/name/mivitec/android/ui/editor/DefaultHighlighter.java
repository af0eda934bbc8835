package name.mivitec.android.ui.editor;

import android.text.Editable;

/**
 * Highlights C/C++ by regular expressions until a smarter highlighter is set, in the theme's
 * colours. A later pattern's span is applied over an earlier one, so comments come last.
 */
public class DefaultHighlighter extends RegexHighlighter {

    public DefaultHighlighter() {
        setPatterns(new TokenPattern[] {
                new TokenPattern("[-+*/%=<>!&|^~?:]+|[.,;]", HighlightTokenKind.OPERATOR),
                new TokenPattern("\\b\\d+(\\.\\d+)?\\w*\\b", HighlightTokenKind.NUMBER),
                new TokenPattern("\\b(auto|bool|char|double|float|int|long|short|signed|unsigned"
                        + "|void|size_t|wchar_t)\\b", HighlightTokenKind.TYPE),
                new TokenPattern("\\b(break|case|catch|class|const|continue|default|delete|do"
                        + "|else|enum|extern|false|for|goto|if|inline|namespace|new|nullptr"
                        + "|operator|private|protected|public|return|sizeof|static|struct|switch"
                        + "|template|this|throw|true|try|typedef|typename|union|using|virtual"
                        + "|volatile|while)\\b", HighlightTokenKind.KEYWORD),
                new TokenPattern("(?m)^\\s*#\\s*\\w+[^\\n]*", HighlightTokenKind.PREPROCESSOR),
                new TokenPattern("//[^\\n]*|/\\*(?s:.*?)\\*/", HighlightTokenKind.COMMENT),
        });
    }

    @Override
    public int getColor(HighlightToken token, Theme theme, Editable text) {
        return theme.getTokenKindColor(token.getKind());
    }
}
