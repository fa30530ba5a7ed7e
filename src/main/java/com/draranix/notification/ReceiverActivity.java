/*
 * Acts as a short-lived activity that a notification tap opens. It posts an "opened" tracking
 * event, then starts either the activity class named in the android_launch_activity extra or the
 * app's launcher intent, and forwards the full payload as extras. It finishes straight away, so it
 * never stays on screen.
 */
package com.draranix.notification;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draranix.resource.DraranixConstants;
import com.draranix.utils.BasicUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverActivity extends Activity implements DraranixConstants {
    private static final String TAG = "Ns::ReceiverActivity";
    private GoogleCloudMessaging gcm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gcm = GoogleCloudMessaging.getInstance(this);

        // The extras are assumed to be present, since getString is called on them below without a
        // null check.
        Bundle message = getIntent().getExtras();
        Log.d(TAG, "Received message: " + message);

        // Send an event to Draranix
        sendNotificationOpenedEvent(message);

        boolean launchActivityConfigured = false;

        try {
            // The value must be a fully qualified class name; if Class.forName throws, the
            // exception skips the flag assignment, so the launcher fallback runs.
            if (BasicUtils.isNonEmpty(message.getString("android_launch_activity"))) {
                String androidLaunchActivity = message.getString("android_launch_activity");

                Intent nextActivity = new Intent(this, Class.forName(androidLaunchActivity));
                nextActivity.putExtras(message);

                launchActivityConfigured = true;

                // On API 16 and above, the parent chain declared in the manifest is built under
                // the target, so Back goes up through the app rather than leaving it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    nextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    TaskStackBuilder.create(this)
                            .addParentStack(Class.forName(androidLaunchActivity))
                            .addNextIntent(nextActivity)
                            .startActivities();
                }
                else {
                    startActivity(nextActivity);
                }
            }
        }
        catch (ClassNotFoundException e) {
            Log.e(TAG, "Unable to find launch activity, sending to application launch intent instead");
        }

        // Launch the normal app
        if ( ! launchActivityConfigured ) {
            // This relies on the package having a launcher activity, because
            // getLaunchIntentForPackage returns null otherwise.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launchIntent.putExtras(message);
            startActivity(launchIntent);
        }

        // Finishing at once keeps this activity out of the back stack behind whichever screen was
        // just started.
        finish();
    }

    private void broadcastDismissal(Bundle message) {
        Log.d(TAG, "Broadcasting dismissal to siblings");

        new AsyncTask<Bundle, Void, Void>() {
            @Override
            protected Void doInBackground(Bundle... messages) {
                try {
                    Bundle dismissData = new Bundle(messages[0]);

                    dismissData.putString("notification_type", "draranix::dismiss");

                    gcm.send(dismissData.getString("notification_key"),
                            Integer.toString(new AtomicInteger().incrementAndGet()),
                            dismissData);
                } catch (IOException e) {
                    Log.e(TAG, "Error while sending dismiss broadcast");
                }

                return null;
            }
        }.execute(message, null, null);
    }

    private void sendNotificationOpenedEvent(Bundle message) {
        Log.d(TAG, "Sending the message opened event");

        // This sends the same request as MessageProcessor's delivered event, except the event name
        // is "opened", so both events are tied to one message_uid.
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
                    payload.put("event", "opened");
                    // The timestamp is in whole seconds from integer division of the millisecond
                    // clock, matching the delivered event.
                    payload.put("timestamp", System.currentTimeMillis() / 1000);

                    BasicUtils.executePostRequest("https://track.pushservice.example/android/message_events", headers, payload);
                } catch (JSONException e) {
                    // Only JSON building errors are caught, and the activity has already finished
                    // by the time this task runs.
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(message, null, null);
    }
}
