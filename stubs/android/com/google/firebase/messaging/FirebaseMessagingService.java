// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that is handed each push message; subclasses override onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
