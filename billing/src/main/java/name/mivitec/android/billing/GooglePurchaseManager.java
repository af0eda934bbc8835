/*
 * Wraps an IabHelper billing session and serves as its own plugin host, registry and validator.
 * init builds the helper once and starts setup; the setup callback records billingSupported and,
 * if setup went through, asks for the inventory asynchronously. The first non-null inventory sets
 * initialized and sends onShown to every listener, while failed setups or queries send onHidden.
 * launch starts a purchase flow whose callback notifies listeners and queries the inventory again.
 * accepts checks products against the latest inventory, and get fills the delegate registry on
 * demand with SkuDetailsPlugin entries.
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

public class GooglePurchaseManager implements PluginHost, Registry, Validator {

    /**
     * Null until init runs, so launch and get need init first, while onActivityResult checks for
     * null.
     */
    private IabHelper billingHelper;
    private Activity activity;
    private Inventory inventory;

    /** Loading determined product details from marketplace */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult iabResult, Inventory i) {
            log("Query inventory finished.");
            // When c() is true, the inventory field is left as it was and listeners get onHidden.
            if (iabResult.c()) {
                log("Failed to query inventory: " + iabResult);
                for (Listener listener : callbacks) {
                    listener.onHidden();
                }
                return;
            }
            log("Query inventory was successful.");

            // Only the first change from no inventory to one fires onShown; later queries after
            // purchases just replace the inventory.
            boolean first = (inventory == null && i != null);
            inventory = i;
            if (first) {
                initialized = true;
                log("Initialized = " + initialized);
                for (Listener listener : callbacks) {
                    listener.onShown();
                }
            }
        }
    };

    private Registry productListener;

    // Called when purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log("Purchase finished: " + result + ", purchase: " + purchase);
            if (result.c()) {
                log("Error purchasing: " + result);
                return;
            }
            log("Purchase successful.");
            // onPurchaseChanged runs before the listeners; it does nothing in this class.
            onPurchaseChanged(purchase.b(), result.b());
            for (Listener listener : callbacks) {
                listener.onRequest(activity, purchase.b(), result.b());
            }

            // Querying again refreshes the inventory that accepts reads, so the new purchase is
            // seen there.
            queryInventory();
        }
    };

    private boolean loggingEnabled = false;

    private String publicKey;

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public GooglePurchaseManager(String publicKey, Registry productListener) {
        setPublicKey(publicKey);
        this.productListener = productListener;
    }

    @Override
    public Registry getRegistry() {
        return this;
    }

    @Override
    public Validator getValidator() {
        return this;
    }

    @Override
    public void launch(Activity host, String sku, boolean isApplicationUniqueProduct) {
        activity = host;
        if (isApplicationUniqueProduct) {
            // Both branches use request code 10001; onActivityResult hands results to the helper,
            // which handles them.
            billingHelper.b(host, sku, 10001, purchaseListener);
        } else {
            billingHelper.a(host, sku, 10001, purchaseListener);
        }
    }


    /**
     * A second call returns at once, so setup and its listener run only once per manager.
     */
    public void init(Context context) {
        if (billingHelper != null) {
            return;
        }
        billingHelper = new IabHelper(context, publicKey);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log("Billing setup finished.");
                billingSupported = result.b();
                if (!result.b()) {
                    log("Problem setting up in-app billing: " + result);
                    for (Listener listener : callbacks) {
                        listener.onHidden();
                    }
                    return;
                }
                log("Billing setup successful.");
                queryInventory();
            }
        });
    }

    private void queryInventory() {
        log("Querying inventory async.");
        billingHelper.queryInventoryAsync(inventoryListener);
    }

    private SkuDetails getSkuDetails(String sku) {
        List<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        try {
            // The exception is rethrown unchecked, so get fails instead of registering a plugin.
            return billingHelper.queryInventory(true, skuList).a(sku);
        } catch (IabException ex) {
            log("Get product details request error" + ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Plugin get(String product) {
        // A product is fetched and wrapped only on the first request, and later calls read it from
        // the delegate registry.
        if (!productListener.contains(product)) {
            SkuDetails skuDetails = getSkuDetails(product);
            productListener.register(new SkuDetailsPlugin(skuDetails));
        }
        return productListener.get(product);
    }

    @Override
    public boolean contains(String sku) {
        // Reports every sku as known, because get fetches missing products itself.
        return true;
    }

    @Override
    public void register(Plugin purchase) {
        productListener.register(purchase);
    }

    public void onPurchaseChanged(String sku, boolean active) {
    }

    private boolean initialized = false;

    @Override
    public boolean accepts(String product) {
        // Returns false until the first inventory query returns one.
        return inventory != null && inventory.b(product);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The && chain returns false without touching the helper before init or before the first
        // inventory, so early activity results stay with the caller.
        return billingHelper != null && initialized && billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void release() {
    }

    // Set when billing setup succeeds
    private boolean billingSupported = false;

    @Override
    public boolean isEnabled() {
        return billingSupported;
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    /**
     * Gets onShown and onHidden from the billing callbacks, and onRequest after a purchase.
     */
    private List<Listener> callbacks = new ArrayList<Listener>();

    @Override
    public void setListener(Listener listener) {
        // Adding the same listener twice keeps one entry, so it gets each event once.
        if(!callbacks.contains(listener)) callbacks.add(listener);
    }

    private void log(String message) {
        // loggingEnabled starts false and no setter for it is shown, so messages are only written
        // if that field is changed.
        if (loggingEnabled) Log.d("GooglePurchaseManager", message);
    }
}
