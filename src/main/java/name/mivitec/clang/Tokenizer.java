package name.mivitec.clang;

import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;

/**
 * Turns program text into tokens using the given translation unit.
 */
public interface Tokenizer {
    Token[] tokenize(TranslationUnit translationUnit, String program);
}
