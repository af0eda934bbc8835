/*
 * Stand-in for the in-app billing helper's product details (not served). The stand-in store has
 * no catalogue, so the details are made from the SKU id.
 */
package com.android.vending.billing.util;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** Store titles carry the app's name in parentheses. */
    public String getTitle() {
        return sku + " (in-app)";
    }

    public String getDescription() {
        return "In-app item " + sku;
    }
}
