/*
 * Stand-in for the in-app billing helper's checked exception (not served); the stand-in's
 * queries do not fail.
 */
package com.android.vending.billing.util;

public class IabException extends Exception {
}
