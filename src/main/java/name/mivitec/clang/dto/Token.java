/*
 * Holds one lexical token's kind, cursor kind, location and spelling, exposed through getters and
 * formatted with readable names for display.
 */
package name.mivitec.clang.dto;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;

/**
 * Abstraction of the token.
 */
public class Token implements Idto {

	private int kind;
	private int cursorKind;
	private SourceLocation location;
	private String spelling;
	
	public int getKind() {
		return kind;
	}
	
	/**
	 * Cursor kind corresponding to the token.
	 */
	public int getCursorKind() {
		return cursorKind;
	}
	
	public SourceLocation getLocation() {
		return location;
	}
	
	public String getSpelling() {
		return spelling;
	}
	
	@Override
	public String toString() {
		// kind indexes TokenKinds.names, so any value outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException; an unmapped cursorKind prints as null.
		return MessageFormat.format(
				"spelling=\"{0}\", kind={1} ({2}), cursorKind={3} ({4}), location={5}",
				spelling, kind, TokenKinds.names[kind], 
				cursorKind, CursorKindNames.getKindName(cursorKind),
				location);
	}
}
