/*
 * Holds five token kind names in a fixed order, so index 0 gives Punctuation and index 4 gives
 * Comment.
 */
package name.mivitec.clang.dto;

public class TokenKindNames {

	public final static String[] tokenKindNames = new String[] {
		"Punctuation",
		"Keyword",
		"Identifier",
		"Literal",
		"Comment",
	};
	
}
