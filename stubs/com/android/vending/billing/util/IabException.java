/*
 * Stand-in for the in-app billing helper's checked exception (not served).
 */
package com.android.vending.billing.util;

public class IabException extends Exception {

    public IabException(String message) {
        super(message);
    }
}
