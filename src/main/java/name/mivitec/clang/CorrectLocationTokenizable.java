/*
 * Delegates tokenizing to a wrapped Tokenizer and rewrites the locations of the returned tokens in
 * place, so callers see positions moved by lineDelta and offsetDelta. The deltas survive
 * serialization but the delegate does not, so setTokenizable must run again before tokenize once
 * an instance is deserialized.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.clang.dto.SourceLocation;
import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;

/**
 * Wraps another Tokenizer, shifting token locations by fixed deltas and dropping tokens that would
 * land on a non-positive line.
 */
public class CorrectLocationTokenizable implements Serializable, Tokenizer {
    private transient Tokenizer tokenizable;

    public Tokenizer getTokenizable() {
        return tokenizable;
    }

    public void setTokenizable(Tokenizer tokenizable) {
        this.tokenizable = tokenizable;
    }

    private int lineDelta;
    private int offsetDelta;


    public CorrectLocationTokenizable() {
    }

    public CorrectLocationTokenizable(int lineDelta, int offsetDelta) {
        this();
        setLineDelta(lineDelta);
        setOffsetDelta(offsetDelta);
    }

    public int getLineDelta() {
        return lineDelta;
    }

    public void setLineDelta(int lineDelta) {
        this.lineDelta = lineDelta;
    }

    public int getOffsetDelta() {
        return offsetDelta;
    }

    public void setOffsetDelta(int offsetDelta) {
        this.offsetDelta = offsetDelta;
    }

    /**
     * Mutates the delegate's SourceLocation objects directly. Offset and end move by the same
     * delta, so each token keeps its length.
     */
    private void correctLocation(SourceLocation location) {
        location.setLine(location.getLine() + lineDelta);
        location.setOffset(location.getOffset() + offsetDelta);
        location.setEnd(location.getEnd() + offsetDelta);
    }

    @Override
    public Token[] tokenize(TranslationUnit tu, String fileName) {
        // Neither constructor sets the delegate, so setTokenizable must be called first.
        Token[] tokens = tokenizable.tokenize(tu, fileName);
        List<Token> filtered = new ArrayList<Token>();

        // A null result from the delegate becomes an empty array. Zero deltas return the
        // delegate's own array as is.
        if (tokens != null) {
            if (offsetDelta == 0 && lineDelta == 0) {
                return tokens;
            }

            for (int i = 0; i < tokens.length; i++) {
                if (tokens[i].getLocation().getLine() > -lineDelta) {
                    correctLocation(tokens[i].getLocation());
                    filtered.add(tokens[i]);
                }
            }
        }

        // Kept tokens stay in the delegate's order.
        return filtered.toArray(new Token[filtered.size()]);
    }


}
