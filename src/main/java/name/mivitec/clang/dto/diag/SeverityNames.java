/*
 * Holds five severity names in a fixed order, so index 0 gives Ignored and index 4 gives Fatal.
 */
package name.mivitec.clang.dto.diag;

public class SeverityNames {

	public final static String[] names = new String[] {
		"Ignored",
		"Note",
		"Warning",
		"Error",
		"Fatal"
	};
	
}
