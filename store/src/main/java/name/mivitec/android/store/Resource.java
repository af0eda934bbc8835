/*
 * Read-only view of a stored item: key, URL and title.
 */
package name.mivitec.android.store;

public interface Resource {
	String getKey();
	String getUrl();
	String getTitle();
}
