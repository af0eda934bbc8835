/*
 * Stand-in for the in-app billing helper (not served; it would bind the Play Store's billing
 * service). Setup succeeds; an inventory query answers with details made from each SKU asked for
 * and with no purchase; a purchase flow starts the store's purchase screen and, whatever that
 * screen returns, ends unpaid. Only code among the tests, in this package, may mark a SKU bought.
 * The code calls launchPurchaseFlow as a(...) and launchSubscriptionPurchaseFlow as b(...).
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The store's purchase screen, started for a result. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_ITEM_ID = "ITEM_ID";
    public static final String EXTRA_ITEM_TYPE = "ITEM_TYPE";

    /** SKUs that tests have marked bought; nothing in the app adds to it. */
    static final Set<String> boughtSkus = new HashSet<String>();

    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        for (String sku : boughtSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.addSkuDetails(new SkuDetails(sku));
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        try {
            Inventory inventory = queryInventory(querySkuDetails, null);
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        } catch (IabException e) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, e.getMessage()), null);
        }
    }

    public void a(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void b(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra(EXTRA_ITEM_ID, sku);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Ends the pending purchase flow when its result comes back. The stand-in store sells
     * nothing, so the flow ends unpaid whatever the screen returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
        return true;
    }
}
