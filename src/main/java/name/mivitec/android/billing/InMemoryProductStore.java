/*
 * Keeps products in a HashMap keyed by their id, so adding a product whose id is already present
 * replaces the earlier one.
 */
package name.mivitec.android.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation to hold all the data in-memory
 */
public class InMemoryProductStore implements ProductStore {

    private Map<String, Product> products = new HashMap<String, Product>();

    @Override
    public void add(Product product) {
        products.put(product.getId(), product);
    }

    @Override
    public boolean contains(String sku) {
        return products != null && products.containsKey(sku);
    }

    @Override
    public Product get(String sku) {
        // Returns null for an unknown sku.
        return products.get(sku);
    }
}
