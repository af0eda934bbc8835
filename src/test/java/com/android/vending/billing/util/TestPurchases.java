package com.android.vending.billing.util;

/**
 * Test-only access to the billing stand-in: marks SKUs bought, which nothing in the app can do.
 */
public class TestPurchases {

    public static void buy(String sku) {
        IabHelper.boughtSkus.add(sku);
    }

    public static void clear() {
        IabHelper.boughtSkus.clear();
    }
}
