package name.mivitec.clang;

import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;

/**
 * Simple interface for tokenization of file/code fragment 
 *
 */
public interface Tokenizable {

	/**
	 * Returns the tokens for the view text; wrappers chain to their delegate through this method.
	 */
	Token[] tokenize(TranslationUnit tu, String view);
	
}
