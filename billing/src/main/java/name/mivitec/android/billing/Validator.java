package name.mivitec.android.billing;

/**
 * Validation service. Tells whether a key is supported.
 */
public interface Validator {

    /**
     * Takes a sku or item string, the same kind of key Registry.contains checks.
     */
    boolean accepts(String skuOrItem);

}
