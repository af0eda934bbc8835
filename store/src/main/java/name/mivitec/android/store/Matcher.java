package name.mivitec.android.store;

/**
 * Tests if message satisfies filter
 */
public interface Matcher {
	/**
	 * AppController.getFilter() returns a Matcher; true means srcString passes the filter.
	 */
	boolean matches(String srcString);
}
