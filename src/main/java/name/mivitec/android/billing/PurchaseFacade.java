package name.mivitec.android.billing;

/**
 * Tells which products are purchased.
 */
public interface PurchaseFacade {

    boolean isPurchased(String productId);
}
