/*
 * Keeps resources in a hash map keyed by their getKey() value.
 */
package name.mivitec.android.store;

import java.util.HashMap;
import java.util.Map;

public class ResourceMap implements ResourceStore {
	private Map<String, Resource> items = new HashMap<String, Resource>();
	
	public void add(Resource resource) {
		// A later resource with an equal key replaces the earlier one.
		items.put(resource.getKey(), resource);
	}

	public boolean contains(String key) {
		return items!=null && items.containsKey(key);
	}

	public Resource get(String key) {
		return items.get(key);
	}
}
