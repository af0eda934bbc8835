/*
 * Wraps the in-app billing helper so the app can buy products, check which ones are owned and look
 * up product details. It serves as the store, the purchase manager and the purchase facade at
 * once. init creates the helper and starts setup. A good setup starts an asynchronous inventory
 * query, and its listener stores the inventory, marks the manager initialized on the first
 * non-null inventory and calls onReady on each listener. The branches that log a setup or query
 * problem call onFailed instead. Each finished purchase re-queries the inventory, and product
 * details are fetched on first request and cached in the wrapped ProductStore.
 */
package name.mivitec.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class GooglePurchaseManager implements ProductStore, PurchaseManager, PurchaseFacade {

    /**
     * Cache filled on demand by get; the manager's own contains never consults it.
     */
    private ProductStore store;

    /**
     * Created only in init, so purchase, get and the inventory queries need init to have run
     * first; onActivityResult checks it for null.
     */
    private IabHelper billingHelper;
    /**
     * Remembered by purchase so purchaseListener can hand it to each listener's onPurchased as the
     * context.
     */
    private Activity activity;

    /**
     * Inventory from the last successful query; while it is null, isPurchased answers false for
     * every product.
     */
    private Inventory inventory;

    /**
     * Read only when init builds the helper, so changing it after init does not affect the
     * existing helper.
     */
    private String publicKey;

    /**
     * Shared by every inventory query: the one after setup, the one after each purchase, and those
     * from refresh.
     */
    private IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log("Query inventory finished.");
            if (result.c()) {
                log("Failed to query inventory: " + result);
                for (Listener listener : listeners) {
                    listener.onFailed();
                }
            } else {
                log("Query inventory was successful.");
                // True only when the first non-null inventory arrives. Example: after setup the
                // field is null, so onReady fires; a later refresh finds the field set and only
                // swaps the inventory.
                boolean isInitializing = inventory != null && GooglePurchaseManager.this.inventory == null;
                GooglePurchaseManager.this.inventory = inventory;
                if (isInitializing) {
                    initialized = true;
                    log("Initialized = " + initialized);
                    for (Listener listener : listeners) {
                        listener.onReady();
                    }
                }
            }
        }
    };

    /**
     * Receives results of both subscription and one-time purchase flows started in purchase.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.c()) {
                log("Error purchasing: " + result);
            } else {
                log("Purchase successful.");
                // Runs before the listeners are told, with the same two values they receive.
                updatePurchase(purchase.b(), result.b());
                for (Listener listener : listeners) {
                    listener.onPurchased(activity, purchase.b(), result.b());
                }
                // Refreshes the stored inventory after a purchase, since isPurchased reads only
                // that inventory.
                queryInventory();
            }
        }
    };

    /**
     * Kept in registration order; addListener skips listeners already present by equals.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    private boolean loggingEnabled = false;

    /**
     * Set only by queryListener; onActivityResult forwards nothing to the helper until it is true.
     */
    private boolean initialized = false;
    /**
     * Copied from the setup result; refresh sends no query while it is false.
     */
    private boolean billingSupported = false;

    /**
     * @param publicKey public key used for in-app billing
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * productStore receives the SkuProduct entries that get builds from fetched details.
     */
    public GooglePurchaseManager(String publicKey, ProductStore productStore) {
        setPublicKey(publicKey);
        this.store = productStore;
    }

    @Override
    public ProductStore getStore() {
        // Returns this rather than the wrapped store, so every lookup goes through get and can
        // fetch missing details.
        return this;
    }

    @Override
    public PurchaseFacade getPurchases() {
        return this;
    }

    @Override
    public void purchase(Activity activity, String productId, boolean subscription) {
        this.activity = activity;
        if (subscription) {
            // Both branches pass the same 10001 and purchaseListener; only the helper call chosen
            // by the subscription flag differs.
            this.billingHelper.b(activity, productId, 10001, purchaseListener);
        } else {
            this.billingHelper.a(activity, productId, 10001, purchaseListener);
        }
    }

    @Override
    public void init(Context context) {
        // Makes init idempotent: later calls neither build a second helper nor restart setup,
        // whatever context they pass.
        if (billingHelper == null) {
            billingHelper = new IabHelper(context, publicKey);
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    log("Billing setup finished.");
                    // Stored before branching, so a failed setup leaves billingSupported false and
                    // later refresh calls do nothing.
                    billingSupported = result.b();
                    if (!result.b()) {
                        log("Problem setting up in-app billing: " + result);
                        for (Listener listener : listeners) {
                            listener.onFailed();
                        }
                        return;
                    } else {
                        log("Billing setup successful.");
                        queryInventory();
                    }
                }
            });
        }
    }

    private void queryInventory() {
        log("Querying inventory async.");
        // Results arrive in queryListener, not as a return value.
        billingHelper.queryInventoryAsync(false, queryListener);
    }

    /**
     * Runs a query for this single id and takes its entry from the returned inventory with a().
     * The helper returns the inventory directly instead of through a listener, so the caller
     * waits. IabException is rethrown as an unchecked RuntimeException, so get fails loudly
     * instead of caching nothing.
     */
    private SkuDetails getSkuDetails(String productId) {
        List<String> skus = new ArrayList<String>();
        skus.add(productId);
        try {
            Inventory inventory = billingHelper.queryInventory(true, skus);
            return inventory.a(productId);
        } catch (IabException e) {
            log("Get product details request error" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first request for an id queries billing. Example: get("x") twice makes one query,
     * adds one SkuProduct, and both calls return store.get("x").
     */
    @Override
    public Product get(String productId) {
        if (!store.contains(productId)) {
            SkuDetails details = getSkuDetails(productId);
            store.add(new SkuProduct(details));
        }

        return store.get(productId);
    }

    @Override
    public boolean contains(String productId) {
        // Reports every id as present, since get fetches any product the wrapped store lacks.
        return true;
    }

    @Override
    public void add(Product product) {
        store.add(product);
    }

    public void updatePurchase(String productId, boolean billingSupported) {
    }

    @Override
    public boolean isPurchased(String productId) {
        // False until the first inventory arrives; after that the answer comes from the
        // inventory's b().
        return inventory != null && inventory.b(productId);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only once the helper exists and the first inventory has arrived;
        // otherwise false tells the caller to handle the result itself.
        if (billingHelper != null && initialized && billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void refresh() {
        // Skipped when setup failed or has not finished, because billingSupported is false then.
        if (billingSupported) {
            queryInventory();
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public void addListener(Listener listener) {
        // A listener added twice still gets each callback once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void log(String what) {
        if (loggingEnabled) {
            Log.d("GooglePurchaseManager", what);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isBillingSupported() {
        return billingSupported;
    }
}
