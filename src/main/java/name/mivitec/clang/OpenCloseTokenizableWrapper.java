/*
 * Wraps a Tokenizer and, after each tokenize call, builds an OpenCloseMap of matched open and
 * close symbols from the returned tokens. Only tokens of kind 0 whose spelling equals the open or
 * close string take part, and a stack pairs each close with the latest unmatched open. getLevel
 * and getOpenClosable answer from the map of the last tokenize call. The no-argument constructor
 * leaves the symbols and the map unset, so one of the other constructors is needed before
 * tokenize.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCloseTokenizableWrapper implements Serializable, Tokenizer {
    private transient Tokenizer tokenizable;

    public Tokenizer getTokenizable() {
        return tokenizable;
    }

    public void setTokenizable(Tokenizer tokenizable) {
        this.tokenizable = tokenizable;
    }

    private Logger logger = LoggerFactory.getLogger("SmartEngine");
    private Stack<Integer> stack = new Stack<>();

    private String open;
    private String close;

    private OpenCloseMap map;

    public OpenCloseTokenizableWrapper() {
    }

    public OpenCloseTokenizableWrapper(String openSymbol, String closeSymbol, boolean putZeroItem) {
        this();
        open = openSymbol;
        close = closeSymbol;
        map = new OpenCloseMap(putZeroItem);
    }

    public OpenCloseTokenizableWrapper(String openSymbol, String closeSymbol, boolean putZeroItem, Tokenizer tokenizable) {
        this(openSymbol, closeSymbol, putZeroItem);
        this.setTokenizable(tokenizable);
    }

    @Override
    public Token[] tokenize(TranslationUnit tu, String fileName) {
        Token[] tokens = tokenizable.tokenize(tu, fileName);
        extractSymbols(tokens);
        return tokens;
    }

    private void extractSymbols(Token[] tokens) {
        logger.debug("extractSymbols()");
        stack.clear();
        // Both are reset so that each call reflects only the latest tokens.
        map.clear();
        for (Token token : tokens) {
            if (token.getKind() == 0) {
                if (token.getSpelling().equals(open)) {
                    stack.push(token.getLocation().getOffset());
                } else if (token.getSpelling().equals(close)) {
                    // A close with no pending open is ignored.
                    if (stack.size() != 0) {
                        Integer openOffset = stack.pop();
                        // The range runs from the open token's offset to the close token's end:
                        // for "{ { } }" at offsets 0, 2, 4 and 6, the pairs are [2-5] and then
                        // [0-7].
                        map.push(new OpenCloseMap.OpenClosableImpl(openOffset, token.getLocation().getEnd()));
                    }
                }
            }
        }

        // Opens still on the stack become open-ended ranges, pushed in ascending offset order.
        if (stack.size() > 0) {
            List<Integer> incompleteLocations = new ArrayList<Integer>(stack);
            Collections.sort(incompleteLocations);
            for (Integer openOffset : incompleteLocations) {
                map.push(new OpenCloseMap.OpenClosableImpl(openOffset, null));
            }
        }

        logger.debug("extractSymbols() finished");
    }


    public int getLevel(int start) {
        return map.getLevel(start);
    }

    public OpenCloseMap.IOpenClosable getOpenClosable(int start) {
        return map.getOpenClosable(start);
    }
}
