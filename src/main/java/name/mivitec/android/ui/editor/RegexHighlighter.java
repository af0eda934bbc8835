/*
 * Tokenizes by running each configured TokenPattern over the whole text and recording every match
 * as a token of that pattern's kind. Tokens come out grouped by pattern order, not by position,
 * and matches from different patterns can overlap. getColor ignores its arguments and returns
 * black.
 */
package name.mivitec.android.ui.editor;

import android.graphics.Color;
import android.text.Editable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class RegexHighlighter implements Highlighter {

    private TokenPattern[] patterns;

    public void setPatterns(TokenPattern[] patterns) {
        this.patterns = patterns;
    }

    @Override
    public List<HighlightToken> tokenize(Editable text) {
        List<HighlightToken> tokens = new ArrayList<HighlightToken>();
        Matcher matcher;
        // setPatterns must be called first, because patterns stays null until then and this loop
        // would throw.
        for (TokenPattern pattern : patterns) {
            matcher = pattern.getPattern().matcher(text);
            while (matcher.find()) {
                tokens.add(new HighlightToken(matcher.start(), matcher.end(), pattern.getKind()));
            }
        }
        return tokens;
    }

    @Override
    public int getColor(HighlightToken token, Theme theme, Editable text) {
        return Color.BLACK;
    }
}
