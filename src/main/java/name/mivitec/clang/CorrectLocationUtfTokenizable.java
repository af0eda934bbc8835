/*
 * Wraps a Tokenizer and turns token offsets counted in UTF-8 bytes back into char indexes of the
 * Java source string. setSource builds a table from byte offset to char index, and tokenize then
 * applies it to every token's offset and end. With no source, or a pure-ASCII one, no table is
 * built and tokens pass through unchanged. The ASCII encoder is one static instance shared by all
 * wrappers.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;

public class CorrectLocationUtfTokenizable implements Serializable, Tokenizer {
    private transient Tokenizer tokenizable;

    public Tokenizer getTokenizable() {
        return tokenizable;
    }

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
        checkCreateEncoder();
        calculateOffsets();
    }

    private void checkCreateEncoder() {
        // Static fields are not restored by deserialization, and the constructor does not run
        // then, so the encoder is created again here on demand.
        if (asciiEncoder == null)
            createEncoder();
    }

    /**
     * Synchronized on the class because the single CharsetEncoder keeps state while encoding; an
     * IllegalArgumentException from it yields false.
     */
    public static synchronized boolean isPureAscii(String v) {
        boolean result = false;
        try {
            result = asciiEncoder.canEncode(v);
        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * Each char index is stored under its byte offset. For "aéb", 'a' maps 0 to 0 and 'é' maps 1
     * to 1, then adds 1 to the shift since it takes 2 bytes. 'b' maps 3 to 2, and the end entry
     * maps 4 to 3.
     */
    private void calculateOffsets() {
        if (source != null && !isPureAscii(source)) {
            shifts = new HashMap<>();
            int currentShift = 0;
            for (int originalIndex = 0; originalIndex < source.length(); originalIndex++) {
                shifts.put(originalIndex + currentShift, originalIndex);
                char c = source.charAt(originalIndex);
                //if utf8
                if (!asciiEncoder.canEncode(c)) {
                    currentShift += getUtfLength(c) - 1;
                }
            }
            // The end entry lets a token that ends at the last char be mapped.
            shifts.put(source.length() + currentShift, source.length());
        } else {
            shifts = null;
        }
    }

    private static transient CharsetEncoder asciiEncoder;
    private Map<Integer, Integer> shifts;

    public void setTokenizable(Tokenizer tokenizable) {
        this.tokenizable = tokenizable;
    }

    public CorrectLocationUtfTokenizable() {
        createEncoder();
    }

    private void createEncoder() {
        asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    }


    @Override
    public Token[] tokenize(TranslationUnit tu, String fileName) {
        Token[] tokens = tokenizable.tokenize(tu, fileName);

        if (shifts != null) {
            correctTokens(tokens);
        }

        return tokens;
    }

    public static int getUtfLength(char c) {
        // A surrogate pair takes 4 bytes for its 2 chars: each half counts 2.
        return c <= 0x7f ? 1 : c <= 0x7ff ? 2 : Character.isSurrogate(c)
                ? 2
                : 3;
    }

    private void correctTokens(Token[] tokens) {
        for (Token t : tokens) {
            Integer offset = shifts.get(t.getLocation().getOffset());
            t.getLocation().setOffset(offset);
            Integer end = shifts.get(t.getLocation().getEnd());
            t.getLocation().setEnd(end);
        }
    }
}
