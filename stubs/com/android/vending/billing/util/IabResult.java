/*
 * Stand-in for the in-app billing helper's result (not served): a response code and a message.
 * The code calls isSuccess as b() and isFailure as c().
 */
package com.android.vending.billing.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** Whether the request succeeded. */
    public boolean b() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    /** Whether the request failed. */
    public boolean c() {
        return !b();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
