// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits; here it only logs their names.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "kit started: " + kit.getClass().getSimpleName());
        }
    }
}
