/*
 * Stand-in for the in-app billing helper's purchase record (not served). The code calls getSku
 * as b().
 */
package com.android.vending.billing.util;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    /** The purchased SKU. */
    public String b() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
