/*
 * Stand-in for Google Play services' call result (not served).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
