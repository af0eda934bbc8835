package name.mivitec.android.billing;

/**
 * Registry of available plugins, looked up by plugin key.
 */
public interface Registry {

    void register(final Plugin plugin);
    /**
     * Lookup is by plugin key, so a sku must equal a registered key.
     */
    boolean contains(String skuOrItem);
    Plugin get(String sku);
}
