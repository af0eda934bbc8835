/*
 * Stand-in for Fabric's SDK (not served): starting it with its kits does nothing visible.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
