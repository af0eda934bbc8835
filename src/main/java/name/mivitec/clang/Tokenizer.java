package name.mivitec.clang;

import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;

/**
 * Turns the named file of the given translation unit into tokens.
 */
public interface Tokenizer {
    Token[] tokenize(TranslationUnit translationUnit, String fileName);
}
