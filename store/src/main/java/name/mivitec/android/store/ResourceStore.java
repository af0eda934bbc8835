/*
 * Minimal keyed store: add resources, test presence, look up by key.
 */
package name.mivitec.android.store;

public interface ResourceStore {
	void add(Resource resource);
	boolean contains(String key);
	Resource get(String key);
}
