package name.mivitec.clang.dto;

/**
 * As constants in libclang are integer, we need some class for their names
 */
public class TokenKinds {
	/**
	 * The array index is the token kind, so the order must match the kind values 0..4.
	 */
	public final static String[] names = { "Punctuation", "Keyword", "Identifier", "Literal", "Comment" };
}
