// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told when the device's push token changes; subclasses override onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
