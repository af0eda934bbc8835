/*
 * Stand-in for Crashlytics crash reporting (not served): the kit that the app hands to Fabric;
 * logged exceptions go to the log only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logged", throwable);
    }
}
