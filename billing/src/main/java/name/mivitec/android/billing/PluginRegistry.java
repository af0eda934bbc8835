/*
 * Keeps plugins in a hash map keyed by getKey(), so a SKU lookup finds a plugin only when its key
 * equals that SKU.
 */
package name.mivitec.android.billing;

import java.util.HashMap;
import java.util.Map;

public class PluginRegistry implements Registry {

    private Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    @Override
    public void register(Plugin plugin) {
        // Registering a second plugin with the same key replaces the first one.
        plugins.put(plugin.getKey(), plugin);
    }

    @Override
    public boolean contains(String skuOrItem) {
        return plugins != null && plugins.containsKey(skuOrItem);
    }

    @Override
    public Plugin get(String sku) {
        return plugins.get(sku);
    }
}
