/*
 * Holds a fix's message together with the start and end locations it spans, read through getters
 * and printed by toString.
 */
package name.mivitec.clang.dto.diag;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;
import name.mivitec.clang.dto.SourceLocation;

/**
 * Hint where change needs to be applied
 */
public class Fix implements Idto {

	private String message;
	private SourceLocation startLocation;
	private SourceLocation endLocation;
	
	public String getMessage() {
		return message;
	}
	
	public SourceLocation getStartLocation() {
		return startLocation;
	}
	
	public SourceLocation getEndLocation() {
		return endLocation;
	}
	
	@Override
	public String toString() {
		// Each location appears through its own toString; a null one prints as null.
		return MessageFormat.format(
				"\"{0}\" from={1} to={2}",
				message,
				startLocation,
				endLocation
		);
	}
}
