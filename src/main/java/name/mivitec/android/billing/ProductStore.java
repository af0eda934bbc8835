/*
 * Product cache keyed by id: lookup, presence check and insert.
 */
package name.mivitec.android.billing;

public interface ProductStore {

    Product get(String productId);

    boolean contains(String productId);

    void add(Product product);
}
