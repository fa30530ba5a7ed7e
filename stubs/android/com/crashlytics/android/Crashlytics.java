// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit; here the user identifier and the logged exceptions only go to the log.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier: " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
