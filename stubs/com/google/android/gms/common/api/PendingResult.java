/*
 * Stand-in for Google Play services' pending result (not served). The stand-in does its work when
 * the call is made, so await hands back the finished result.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
