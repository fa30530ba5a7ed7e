package utils;

import android.content.Context;

import com.draranix.api.DraranixClient;
import com.draranix.api.InitializationListener;
import com.draranix.api.auth.DraranixCredentials;
import com.draranix.resource.DraranixActivity;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

/**
 * Process-wide access to the Draranix SDK client: builds it with the app's credentials (and the
 * server setting's endpoint when set), identifies the signed-in user as its subscriber, tracks one
 * activity (a sign-in, a return visit or a refused beta sign-in) once the client reports CONNECTED,
 * and clears the registration on logout.
 */
public class DraranixUtils {

    private static final String TAG = "DraranixUtils";
    private static DraranixUtils draranixUtils;

    private Context context;

    // The activity waiting for the client to report CONNECTED; null when nothing waits.
    private String pendingEvent;

    private InitializationListener initializationListener = new InitializationListener() {
        @Override
        public void nsInitializationFailed(String message) {
            Constants.showLog(TAG, "initialization failed - " + message);
        }

        @Override
        public void nsInitializationStatus(NsConnectionState state) {
            Constants.showLog(TAG, "initialization status - " + state);
            if (state == NsConnectionState.CONNECTED && pendingEvent != null) {
                String event = pendingEvent;
                pendingEvent = null;
                track(event);
            }
        }
    };

    /**
     * Keeps the application context, so the instance outlives the activity that asked first.
     */
    public static DraranixUtils getInstance(Context context) {
        if (draranixUtils == null) {
            Context appContext = context.getApplicationContext();
            draranixUtils = new DraranixUtils(appContext != null ? appContext : context);
        }
        return draranixUtils;
    }

    private DraranixUtils(Context context) {
        this.context = context;
    }

    /**
     * The SDK keeps the first client it builds, so the credentials and endpoint of the first call
     * stand for the whole process.
     */
    public DraranixClient getDraranixClient() {
        DraranixCredentials credentials = new DraranixCredentials(context.getString(R.string.draranix_api_key),
                context.getString(R.string.draranix_secret_token));
        String server = System.getProperty("messenger.server");
        if (server != null && !server.trim().isEmpty()) {
            server = server.trim();
            if (server.endsWith("/")) {
                server = server.substring(0, server.length() - 1);
            }
            return DraranixClient.getClient(credentials, context, server + "/201507");
        }
        return DraranixClient.getClient(credentials, context);
    }

    public void initializeSubscriber(String uid) {
        getDraranixClient().initialize(uid, initializationListener);
    }

    /**
     * afterSignIn: a sign-in ("Signed In", or "Beta Access Refused" when betaRefused), otherwise a
     * return visit with a stored sign-in ("Returned"). Tracked at once when the client is already
     * connected, else when the listener next reports CONNECTED. A later call replaces a waiting one.
     */
    public void trackWhenReady(boolean afterSignIn, boolean betaRefused) {
        String event;
        if (afterSignIn) {
            event = betaRefused ? "Beta Access Refused" : "Signed In";
        } else {
            event = "Returned";
        }
        if (getDraranixClient().getNsConnectionState() == InitializationListener.NsConnectionState.CONNECTED) {
            pendingEvent = null;
            track(event);
        } else {
            pendingEvent = event;
        }
    }

    public void clearSubscriberRegistration() {
        pendingEvent = null;
        getDraranixClient().clearRegistration();
    }

    private void track(String event) {
        Constants.showLog(TAG, "tracking - " + event);
        getDraranixClient().track(new DraranixActivity(event));
    }
}
