/*
 * Handles GCM broadcasts ahead of other receivers and splits them by the "draranix::"
 * notification_type extra. New and dismiss messages go through GcmReceiver's own handling, and the
 * ordered broadcast is then stopped so other receivers never see them.
 * "draranix::broadcast_dismissal" comes from the delete intent that MessageProcessor attaches.
 * Intents without the prefix pass through GcmReceiver untouched.
 */
package com.draranix.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draranix.utils.BasicUtils;

public class MessageReceiver extends GcmReceiver {
    private static final String TAG = "Ns::MessageReceiver";
    private GoogleCloudMessaging gcm = null;

	@Override
	public void onReceive(Context context, Intent intent) {
        gcm = GoogleCloudMessaging.getInstance(context);
        Bundle messageData = intent.getExtras();

        if ( isDraranixIntent(intent)) {
            String notificationType = messageData.getString("notification_type");

            Log.i(TAG, "Received notification " + notificationType);

            // New and dismiss notifications are handed to the GCM receiver and not passed on
            if ( "draranix::new".equalsIgnoreCase(notificationType) ||
                "draranix::dismiss".equalsIgnoreCase(notificationType) ) {
                super.onReceive(context, intent);

                // Along with abortBroadcast, this stops lower-priority receivers of the ordered
                // broadcast from also handling the message.
                setResultCode(Activity.RESULT_CANCELED);
                abortBroadcast();
            }
            // Notification was dismissed by the user
            else if ( "draranix::broadcast_dismissal".equalsIgnoreCase(notificationType) ) {
                broadcastDismissal(messageData);
            }
        }
        else {
            super.onReceive(context, intent);
        }
	}

    /**
     * A non-null intent must carry extras, because getExtras() is dereferenced directly; the
     * prefix test is case-sensitive.
     */
    public static boolean isDraranixIntent(Intent intent) {
        if ( intent != null ) {
            String messageType = intent.getExtras().getString("notification_type");
            return (BasicUtils.isNonEmpty(messageType) && messageType.startsWith("draranix::"));
        }

        return false;
    }

    /**
     * Takes a copy of the payload with the type set back to "draranix::dismiss", and reads the
     * target key that MessageProcessor stored under "draranix::notification_key".
     */
    private void broadcastDismissal(Bundle message) {
        Log.d(TAG, "Broadcasting dismissal to siblings");

        Bundle dismissData = new Bundle(message);
        dismissData.putString("notification_type", "draranix::dismiss");

        Log.i(TAG, "Dismiss payload:" + dismissData.toString());

        String to = dismissData.getString("draranix::notification_key");
        Log.i(TAG, "Sending dismissal to: " + to);
	}
}
