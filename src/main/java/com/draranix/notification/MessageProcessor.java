/*
 * Turns Firebase data messages into local notifications, or removes them, when they carry a
 * "draranix::" notification_type. Both public overloads lead to the private process method, which
 * sends "draranix::new" to sendNotification and "draranix::dismiss" to cancelNotification. A new
 * notification is shown only when the payload's subscriber_uid matches the uid stored in the app's
 * private preferences. The numeric nudge_id is used as the notification id and as the request code
 * of the click and delete intents, so notify, cancel and both PendingIntents all refer to the same
 * entry. Shown notifications hand their payload on to ReceiverActivity when tapped and to
 * MessageReceiver when swiped away.
 */
package com.draranix.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draranix.resource.DraranixConstants;
import com.draranix.utils.BasicUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProcessor extends FirebaseMessagingService implements DraranixConstants {
    private static final String TAG = "Ns::MessageProcessor";

	@Override
	public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

		String from = message.getFrom();
		
		// The boolean result is ignored here, and every message reaching this service goes through
		// the same routing that outside callers use.
		processDraranixNotification(from, message, this);
	}

	/**
	 * The Bundle must be non-null, because process calls isEmpty and getString on it without a
	 * check.
	 */
	public static boolean processDraranixNotification(String from, Bundle message, Context mContext) {
        return process(from, message, mContext);
	}

	/**
	 * Only the data map is copied, each entry as a string extra, so both overloads share one path;
	 * a null message becomes an empty Bundle, which process rejects and returns false.
	 */
	public static boolean processDraranixNotification(String from, RemoteMessage message, Context mContext) {
        Bundle messageExtras = new Bundle();

        if ( message != null ) {
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                messageExtras.putString(entry.getKey(), entry.getValue());
            }
        }

        return process(from, messageExtras, mContext);
    }

    /**
     * Returns true for any type with the prefix, even one such as "draranix::other" that is
     * neither shown nor cancelled, so the caller can tell Draranix traffic from the rest.
     */
    private static boolean process(String from, Bundle message, Context mContext) {
        String messageType = message.getString("notification_type");
        boolean res = false;

        Log.d(TAG, "Received a message from: " + from);

        // The prefix check is case-sensitive while the two type comparisons below ignore case, so
        // "DRARANIX::new" fails here and is passed through as non-Draranix.
        if (! message.isEmpty() && BasicUtils.isNonEmpty(messageType) && messageType.startsWith("draranix::")) {
            Log.i(TAG, "Received: " + message.toString());

            if ("draranix::new".equalsIgnoreCase(messageType)) {
                sendNotification(from, message, mContext);
            }
            else if ("draranix::dismiss".equalsIgnoreCase(messageType)) {
                cancelNotification(message, mContext);
            }

            res = true;
        }
        else {
            Log.d(TAG, "Not a Draranix notification, sending it through.");
        }

        return res;
    }

	private static void sendNotification(String from, Bundle message, Context mContext) {
        String payloadSubscriberUid = message.getString("subscriber_uid");
        String currentSubscriberUid = getStoredSubscriberUid(mContext);

        // An empty string is the preferences default, meaning no subscriber uid was ever stored,
        // so the visitor uid is compared instead.
        if ( currentSubscriberUid.isEmpty() ) {
            currentSubscriberUid = getStoredVisitorUid(mContext);
        }

        // If any of the four values is empty or the uids differ, case aside, the message is
        // dropped silently: nothing is shown and no delivered event is sent.
        if ( BasicUtils.isNonEmpty(from) &&
                BasicUtils.isNonEmpty(payloadSubscriberUid) &&
                BasicUtils.isNonEmpty(currentSubscriberUid) &&
                payloadSubscriberUid.equalsIgnoreCase(currentSubscriberUid) ) {
            // The delivered event is queued before the notification is built, so it has already
            // been sent off even if a later step such as parsing nudge_id throws.
            sendNotificationDeliveredEvent(message);

            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationDefaults = Notification.DEFAULT_SOUND;

            notificationDefaults |= Notification.DEFAULT_LIGHTS;
            notificationDefaults |= Notification.DEFAULT_VIBRATE;

            // BigTextStyle shows the whole text when the notification is expanded; a successfully
            // downloaded big picture replaces this style below.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                    .setDefaults(notificationDefaults)
                    .setAutoCancel(true)
                    .setContentTitle(message.getString("notification_title"))
                    .setContentText(message.getString("notification_text"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getString("notification_text")));

            // Notification icon
            int notificationIconResourceId = getStoredNotificationIconResourceId(mContext);
            // Zero is the getInt default for an unset preference, and in that case the app's own
            // launcher icon is used.
            if (notificationIconResourceId != 0) {
                mBuilder.setSmallIcon(notificationIconResourceId);
            } else {
                mBuilder.setSmallIcon(mContext.getApplicationInfo().icon);
            }

            int notificationColor = getStoredNotificationColor(mContext);
            // Zero also means "unset" here, so a stored colour whose int value is 0 (fully
            // transparent black) is never applied.
            if (notificationColor != 0) {
                mBuilder.setColor(notificationColor);
            }

            if ( BasicUtils.isNonEmpty(message.getString("notification_icon")) ) {
                // The download blocks the calling thread, and a null result on any failure keeps
                // the default large icon.
                Bitmap logoBitmap = downloadNotificationImage(message.getString("notification_icon"));
                if ( logoBitmap != null ) {
                    mBuilder.setLargeIcon(logoBitmap);
                }
            }

            // Big picture
            if ( BasicUtils.isNonEmpty(message.getString("notification_image_url")) ) {
                Bitmap bigPictureBitmap = downloadNotificationImage(message.getString("notification_image_url"));

                if ( bigPictureBitmap != null ) {
                    // The title goes into the expanded view, and the body text moves to the
                    // summary line, since this style takes the place of BigTextStyle.
                    mBuilder = mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bigPictureBitmap)
                            .setBigContentTitle(message.getString("notification_title"))
                            .setSummaryText(message.getString("notification_text")));
                }
            }

            // The notification's id is also the request code of its click and delete intents
            int nudgeId = Integer.parseInt(message.getString("nudge_id"));

            // Add click action to the notification
            Intent clickAction = new Intent(mContext, ReceiverActivity.class);
            // The whole payload is copied, so ReceiverActivity gets keys such as message_uid and
            // android_launch_activity.
            clickAction.putExtras(new Bundle(message));

            // PendingIntents are matched on the intent, not its extras, so a distinct request code
            // keeps each nudge's extras apart; a repeated nudge_id with FLAG_UPDATE_CURRENT
            // overwrites the earlier extras.
            PendingIntent clickPendingIntent = PendingIntent.getActivity(mContext, nudgeId, clickAction, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(clickPendingIntent);

            // Add dismiss action to the notification
            Intent dismissAction = new Intent(mContext, MessageReceiver.class);
            Bundle dismissData = new Bundle(message);
            // The rewritten type makes MessageReceiver take its broadcast_dismissal branch when
            // the user swipes the notification away.
            dismissData.putString("notification_type", "draranix::broadcast_dismissal");
            // The key is copied under the prefixed name that MessageReceiver.broadcastDismissal
            // reads.
            dismissData.putString("draranix::notification_key", dismissData.getString("notification_key"));
            dismissAction.putExtras(dismissData);

            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(mContext, nudgeId, dismissAction, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setDeleteIntent(deletePendingIntent);

            // Posting with an id already in use replaces that notification; a later dismiss
            // message with the same nudge_id removes it.
            mNotificationManager.notify(nudgeId, mBuilder.build());
        }
    }

    private static void cancelNotification(Bundle message, Context mContext) {
        Log.d(TAG, "Dismissing the notification");

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // parseInt throws NumberFormatException when nudge_id is missing or not a number, and
        // nothing here catches it.
        mNotificationManager.cancel(Integer.parseInt(message.getString("nudge_id")));
    }

    private static void sendNotificationDeliveredEvent(Bundle message) {
        Log.d(TAG, "Sending the message delivered event");

        // The tracking POST runs on a background thread, and the Bundle is handed over as the
        // first execute argument.
        new AsyncTask<Bundle, Void, Void>() {
            @Override
            protected Void doInBackground(Bundle... messages) {
                try {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    headers.put("User-Agent", "Draranix::Android::RestClient");

                    JSONObject payload = new JSONObject();
                    payload.put("message_id",  messages[0].getString("message_uid"));
                    payload.put("event", "delivered");
                    // The timestamp is in whole seconds, for example 1,500,000,000,999 ms becomes
                    // 1,500,000,000 by integer division.
                    payload.put("timestamp", System.currentTimeMillis() / 1000);

                    BasicUtils.executePostRequest("https://track.pushservice.example/android/message_events", headers, payload);
                }
                catch (JSONException e) {
                    // Only JSON building errors are caught here; how network errors are handled
                    // rests with BasicUtils.executePostRequest.
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(message, null, null);
    }

    /**
     * All four getters read the same private preferences file, and their defaults ("" or 0) are
     * what the callers treat as unset.
     */
    private static String getStoredSubscriberUid(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(SHARED_PROP_SUBSCRIBER_UID, "");
    }

    private static String getStoredVisitorUid(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(SHARED_PROP_VISITOR_UID, "");
    }

    private static int getStoredNotificationIconResourceId(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(SHARED_PROP_NOTIFICATION_ICON_RESOURCE_ID, 0);
    }

    private static int getStoredNotificationColor(Context mContext) {
        SharedPreferences preferences = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(SHARED_PROP_NOTIFICATION_COLOR, 0);
    }

    /**
     * Returns null when the URL is malformed, the connection fails or the stream can't be decoded;
     * the connection is disconnected in every case.
     */
    private static Bitmap downloadNotificationImage(String imageUrl) {
        Bitmap notificationImage = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            notificationImage = BitmapFactory.decodeStream(input);
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to download notification image: " + e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return notificationImage;
    }
}
