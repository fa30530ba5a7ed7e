// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Upstream messaging: send only logs the message, as there is no push system here.
 */
public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    private GoogleCloudMessaging() {
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.d(TAG, "send to " + to + " id " + msgId + ": " + data);
    }
}
