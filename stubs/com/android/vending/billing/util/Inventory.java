/*
 * Stand-in for the in-app billing helper's inventory (not served): the product details and the
 * purchases that one query found. The code calls getSkuDetails as a(String) and hasPurchase as
 * b(String).
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /** Details of the SKU, or null when the query did not ask for it. */
    public SkuDetails a(String sku) {
        return skuMap.get(sku);
    }

    /** Whether the SKU is owned. */
    public boolean b(String sku) {
        return purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.b(), purchase);
    }
}
