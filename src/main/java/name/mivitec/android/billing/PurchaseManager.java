package name.mivitec.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Manager is a container. It incorporates a store with a list of managed products and a purchases facade.
 */
public interface PurchaseManager {

    ProductStore getStore();

    void purchase(Activity activity, String sku, boolean subscription);

    /**
     * Must be called before purchase. Readiness and setup failure are reported through Listener.
     */
    void init(Context context);

    void addListener(Listener listener);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    PurchaseFacade getPurchases();

    void dispose();

    boolean isInitialized();

    boolean isBillingSupported();

    /**
     * Queries the purchases again once billing is set up.
     */
    void refresh();

    /**
     * Outcomes of setup, inventory loading and purchases. onReady fires once, when the first
     * inventory has loaded.
     */
    public interface Listener {
        void onReady();

        void onPurchased(Context context, String productId, boolean isSuccess);

        void onFailed();
    }
}
