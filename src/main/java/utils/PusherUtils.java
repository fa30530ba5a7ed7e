package utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpChannelAuthorizer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONObject;

import restservice.ServiceWrapper;

/**
 * The realtime connection (Pusher protocol, com.pusher:pusher-java-client). It subscribes the
 * account's private channel "private-<api_key>", re-sends every event it receives as a local
 * broadcast whose action is the event name (data text in the extra "message"), triggers the
 * user's client events, and tells the app when the connection comes back ("networkReconnected")
 * or is re-established on request ("PuserReEstablished").
 */
public class PusherUtils {

    private static final String TAG = "PusherUtils";
    private static final String AUTH_URL = "https://api.messenger.example/pusher/auth";

    /**
     * The events bound on the channel. Each name is both the event name on the wire and the action
     * of the local broadcast its receivers listen for.
     */
    private static final String[] EVENTS = {
            "pusherEventMessageReceiveFromCustomer",
            "pusherEventMessageReceiveFromInbox",
            "onTypingStatusChange",
            "pusherEventMessageStatusChange",
            "onVisitorEmailCaptured",
            "client-typing",
            "client-notTyping",
            "client-resolve-conversation",
            "client-unresolve-conversation",
            "client-assign-conversation",
            "client-unassign-conversation",
            "client-last-replied-badge"
    };

    private static PusherUtils pusherUtils;

    private Context context;
    private Handler mainHandler;
    private Pusher pusher;
    private PrivateChannel channel;

    // Touched on the main thread only (connection changes are posted there).
    private boolean connectedOnce;
    private boolean dropped;
    private boolean reEstablishRequested;

    public static PusherUtils getPusherInstance(Context context) {
        if (pusherUtils == null) {
            Context appContext = context.getApplicationContext();
            pusherUtils = new PusherUtils(appContext != null ? appContext : context);
        }
        return pusherUtils;
    }

    private PusherUtils(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Connects and subscribes the account channel. Does nothing while connected or connecting, and
     * before the user details (which hold the api_key) are stored. A connection that has given up
     * (DISCONNECTED) is connected again.
     */
    public synchronized void initializePusher() {
        if (pusher != null) {
            ConnectionState state = pusher.getConnection().getState();
            if (state == ConnectionState.DISCONNECTED || state == ConnectionState.DISCONNECTING) {
                pusher.connect();
            }
            return;
        }

        JSONObject userDetails = UserCredentialsUtil.getInstance(context).getUserDetails();
        String apiKey = userDetails != null ? userDetails.optString("api_key") : "";
        if (apiKey.isEmpty()) {
            Constants.showLog(TAG, "no user details yet, realtime not started");
            return;
        }

        HttpChannelAuthorizer authorizer = new HttpChannelAuthorizer(ServiceWrapper.applyServerSetting(AUTH_URL));
        Map<String, String> headers = new HashMap<>();
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
        headers.put("X-User-Email", util.getStoredEmailId());
        headers.put("X-User-Token", util.getStoredToken());
        authorizer.setHeaders(headers);

        PusherOptions options = new PusherOptions();
        options.setChannelAuthorizer(authorizer);
        String realtime = System.getProperty("messenger.realtime");
        if (realtime != null && !realtime.trim().isEmpty()) {
            URI uri = URI.create(realtime.trim());
            options.setHost(uri.getHost());
            options.setWsPort(uri.getPort() != -1 ? uri.getPort() : 80);
            options.setUseTLS(false);
        }

        final Pusher newPusher = new Pusher(context.getString(R.string.pusher_app_key), options);
        pusher = newPusher;
        connectedOnce = false;
        dropped = false;

        newPusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(final ConnectionStateChange change) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStateChange(newPusher, change.getCurrentState());
                    }
                });
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Constants.showLog(TAG, "connection error - " + message + " (" + code + ")");
            }
        }, ConnectionState.ALL);

        channel = newPusher.subscribePrivate("private-" + apiKey, new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Constants.showLog(TAG, "channel authentication failed - " + message);
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Constants.showLog(TAG, "subscribed - " + channelName);
            }

            @Override
            public void onEvent(final PusherEvent event) {
                // The library calls back on its own thread; receivers expect the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Constants.showLog(TAG, "event - " + event.getEventName());
                        Intent intent = new Intent(event.getEventName());
                        intent.putExtra("message", event.getData());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });
            }
        }, EVENTS);
    }

    private void onStateChange(Pusher source, ConnectionState state) {
        // Changes of a connection already cleared are ignored.
        if (source != pusher) {
            return;
        }
        Constants.showLog(TAG, "connection - " + state);
        if (state == ConnectionState.CONNECTED) {
            if (dropped) {
                dropped = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("networkReconnected"));
            }
            connectedOnce = true;
            if (reEstablishRequested) {
                reEstablishRequested = false;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PuserReEstablished"));
            }
        } else if (connectedOnce && (state == ConnectionState.DISCONNECTED || state == ConnectionState.RECONNECTING)) {
            dropped = true;
        }
    }

    /**
     * Disconnects and forgets the connection and its channel; the next initializePusher starts a
     * new one.
     */
    public synchronized void clearPusherUtils() {
        if (pusher != null) {
            pusher.disconnect();
        }
        pusher = null;
        channel = null;
        reEstablishRequested = false;
    }

    public synchronized boolean getPusherConnectionState() {
        return pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED;
    }

    /**
     * Connects again; "PuserReEstablished" is sent once connected (at once when already connected).
     */
    public synchronized void reEstablishPusher() {
        if (getPusherConnectionState()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PuserReEstablished"));
                }
            });
            return;
        }
        reEstablishRequested = true;
        initializePusher();
    }

    public void triggerUserTypingEvent(JSONObject data) {
        trigger("client-typing", data);
    }

    public void triggerUserNotTypingEvent(JSONObject data) {
        trigger("client-notTyping", data);
    }

    public void triggerResolvedEvent(JSONObject data) {
        trigger("client-resolve-conversation", data);
    }

    public void triggerUnResolvedEvent(JSONObject data) {
        trigger("client-unresolve-conversation", data);
    }

    public void triggerAssignEvent(JSONObject data) {
        trigger("client-assign-conversation", data);
    }

    public void triggerUnAssignEvent(JSONObject data) {
        trigger("client-unassign-conversation", data);
    }

    public void triggerClientLastRepliedBadge(JSONObject data) {
        trigger("client-last-replied-badge", data);
    }

    /**
     * Sends a client event on the account channel; nothing is sent until it is subscribed.
     */
    private synchronized void trigger(String eventName, JSONObject data) {
        if (data == null || channel == null || !channel.isSubscribed()) {
            Constants.showLog(TAG, "not subscribed, " + eventName + " not sent");
            return;
        }
        try {
            channel.trigger(eventName, data.toString());
        } catch (IllegalStateException e) {
            Constants.showLog(TAG, eventName + " not sent - " + e.getMessage());
        }
    }
}
