// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver of push intents; with no push system here it only logs what reaches it.
 */
public class GcmReceiver extends BroadcastReceiver {
    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received " + intent);
    }
}
