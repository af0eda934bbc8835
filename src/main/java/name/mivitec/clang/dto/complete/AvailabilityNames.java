/*
 * Holds four availability names in a fixed order, so index 0 gives Available and index 3 gives
 * NotAccessible.
 */
package name.mivitec.clang.dto.complete;

public class AvailabilityNames {

	public static final String[] names = new String[] {
		"Available",
		"Deprecated",
		"NotAvailable",
		"NotAccessible",
	};
	
}
