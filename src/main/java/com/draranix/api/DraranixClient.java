/*
 * Runs push-notification setup as one shared instance for either an anonymous visitor or a named
 * subscriber. Each initialization reports CONNECTING, and if the server config (sender id, topic,
 * identity pool) is not yet loaded it fetches it on a worker thread and then re-enters the same
 * initialize call. With config present, it reuses or fetches a Firebase token for the config's
 * sender id and stores it with the app's versionCode in shared preferences. It then polls until
 * the visitor or subscriber is ready before sending the token to the server. The instance fields
 * registrationId, configData, visitor and subscriber are shared between the main thread and these
 * background tasks.
 */
package com.draranix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.draranix.api.auth.DraranixCredentials;
import com.draranix.resource.DraranixSubscriber;
import com.draranix.resource.DraranixVisitor;
import com.draranix.utils.BasicUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide client. Initialization reads the server config data first, then registers a push
 * token for a visitor or a subscriber and sends it to the Draranix API.
 */
public class DraranixClient extends SubscriberClient {

    private static final String TAG = "Ns::DraranixClient";
    /**
     * Set by the first getClient call only, so later calls get the first instance whatever
     * credentials or base URL they pass; the token-refresh service below reads it and so needs
     * getClient to have run in this process.
     */
    private static DraranixClient client = null;
    /**
     * Token last read from preferences or fetched from Firebase; reset to null once an
     * unregistration task finishes.
     */
    private String registrationId = null;
    private Context context = null;

    private DraranixClient(DraranixCredentials draranixCredentials, Context context, String baseUrl) {
        super(draranixCredentials, baseUrl, context);
        this.context = context;
    }

    public static DraranixClient getClient(DraranixCredentials draranixCredentials, Context context) {


        return getClient(draranixCredentials, context, "https://api.vendor.example/201507");
    }

    public static DraranixClient getClient(DraranixCredentials draranixCredentials, Context context,
                                            String baseUrl) {
        if (client == null) {
            client = new DraranixClient(draranixCredentials, context, baseUrl);
        }
        return client;
    }

    /**
     * The versionCode is stored next to the token so an app update can be detected and the token
     * renewed; a missing own package is turned into an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Without credentials this does nothing and the listener hears nothing. When config must be
     * fetched first, the listener sees CONNECTING twice, once now and once when the fetch
     * re-enters this method.
     */
    public void initialize(final InitializationListener initializationListener) {
        if (credentialsPresent) {
            setNsConnectionState(InitializationListener.NsConnectionState.CONNECTING);
            if (checkForListener(initializationListener)) {
                initializationListener.nsInitializationStatus(InitializationListener.NsConnectionState.CONNECTING);
            }
            if (configData == null) {
                initializePostConfigFetch(null, 0, initializationListener);

            } else {
                DraranixVisitor visitor = new DraranixVisitor(createOrRetrieveVisitorUID());
                super.initialize(visitor);
                // CONNECTED is reported before the push token is fetched or sent, since
                // registration continues in background tasks.
                setNsConnectionState(InitializationListener.NsConnectionState.CONNECTED);
                if (checkForListener(initializationListener)) {
                    initializationListener.nsInitializationStatus(InitializationListener.NsConnectionState.CONNECTED);
                }
                registerVisitorForNotifications();
            }
        }
    }

    /**
     * A null id is only logged, so the listener gets no callback; a non-null id is trimmed before
     * it becomes the subscriber's uid.
     */
    @Override
    public void initialize(String userId, final InitializationListener initializationListener) {


        if (userId != null) {
            userId = userId.trim();
            DraranixSubscriber subscriber = new DraranixSubscriber(userId);
            initialize(subscriber, initializationListener);
        } else {
            Log.d(TAG, "Provided UId is null");
        }

    }

    @Override
    public void initialize(DraranixSubscriber subscriber, final InitializationListener initializationListener) {


        // Drops any visitor from an earlier visitor initialization before the subscriber flow
        // starts.
        this.visitor = null;
        if (credentialsPresent) {
            setNsConnectionState(InitializationListener.NsConnectionState.CONNECTING);
            if (checkForListener(initializationListener)) {
                initializationListener.nsInitializationStatus(InitializationListener.NsConnectionState.CONNECTING);
            }
            if (configData == null) {
                // Only the uid survives the config fetch: the retry goes through
                // initialize(String, ...), which builds a new subscriber from the trimmed uid, so
                // the passed subscriber must be non-null.
                initializePostConfigFetch(subscriber.getUid(), 1, initializationListener);
            } else {
                super.initialize(subscriber, initializationListener);
                registerForNotifications();
            }
        }
    }


    // Fetches the config data in the background, then retries the visitor (0) or subscriber (1) initialization
    private void initializePostConfigFetch(final String userId, final int visitorOrSubscriber,
                                           final InitializationListener initializationListener) {
        // doInBackground runs the network fetch off the main thread, and onPostExecute runs on the
        // main thread, so the retried initialize starts from there.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                fetchConfigData();
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (configData != null) {
                    if (visitorOrSubscriber == 0) {
                        initialize(initializationListener);
                    } else {
                        initialize(userId, initializationListener);
                    }
                } else {
                    Log.e(TAG, "FATAL error, unable to fetch config data");
                    // Resetting to REQUEST_TO_INITIALIZE lets the app call initialize again after
                    // this failure.
                    setNsConnectionState(InitializationListener.NsConnectionState.REQUEST_TO_INITIALIZE);
                    if (checkForListener(initializationListener)) {
                        initializationListener.nsInitializationFailed("FATAL error, unable to fetch config data");
                    }
                }
            }
        }.execute();
    }

    /**
     * An empty stored value means no visitor UID yet, so a new one is created.
     */
    private String createOrRetrieveVisitorUID() {
        String visitorUID = getStoredVisitorUid(this.context);
        if (visitorUID.isEmpty()) {
            visitorUID = createVisitorUUID();
        }
        return visitorUID;
    }

    private void fetchConfigData() {
        // Cleared first so any failure, such as an empty response or a missing key, leaves it
        // null, which the caller treats as a fatal fetch error.
        configData = null;
        String response = BasicUtils.executeGetRequest(configDataUrl, headers());
        Log.d("congigData", "data ---------- " + response);
        if (response != null && !response.trim().isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getString throws JSONException if a key is absent, so all three keys must be
                // present for configData to be set.
                String gcmSenderKey = jsonObject.getString("gcm_sender_id");
                String awsArn = jsonObject.getString("sns_anon_identification_topic");
                String identityPoolId = jsonObject.getString("identity_pool_id");
                configData = new ConfigData(gcmSenderKey, awsArn, identityPoolId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Use  this to check the connection state
     *
     * @return NsConnectionState
     */
    public InitializationListener.NsConnectionState getNsConnectionState() {
        return connectionState;
    }

    /**
     * Server unregistration runs in the background only when config is loaded, but the stored
     * preferences are wiped right away, before that task ends; the result is true in every case.
     */
    public boolean clearRegistration() {
        if (configData != null) {
            unregisterAndSendInBackground();
        } else {
            Log.e(TAG, "FATAL error, config data not available");
        }
        SharedPreferences prefs = getAppPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PROP_REGISTRATION_ID);
        editor.remove(SHARED_PROP_APP_VERSION);
        editor.remove(SHARED_PROP_SUBSCRIBER_UID);
        editor.remove(SHARED_PROP_REGISTRATION_SENT);
        editor.remove(SHARED_PROP_NOTIFICATION_ICON_RESOURCE_ID);
        editor.remove(SHARED_PROP_NOTIFICATION_COLOR);
        editor.commit();
        setNsConnectionState(InitializationListener.NsConnectionState.REQUEST_TO_INITIALIZE);
        Log.i(TAG, "Cleared all registration data on the application");
        return true;
    }

    /**
     * Returns false when Play Services is unavailable or no subscriber uid exists in memory or
     * storage. A differing uid forces a new token: with stored "alice" and current "bob",
     * registerAfresh becomes true and "bob" is stored, so the cached token is not reused. With no
     * current uid, the stored one is adopted.
     */
    private boolean registerForNotifications() {

        boolean ready = false;
        boolean registerAfresh = false;

        if (checkPlayServices()) {
            String subuid = getStoredSubscriberUid(this.context);
            if (BasicUtils.isNonEmpty(subscriberUid)) {
                if (!subscriberUid.equals(subuid)) {
                    registerAfresh = true;
                    storeSubscriberUid(this.context, subscriberUid);
                }
            } else {
                subscriberUid = subuid;
            }

            if (BasicUtils.isNonEmpty(subscriberUid)) {
                registrationId = getStoredRegistrationId(this.context);

                // An empty value means no token was saved or it belongs to an older app version.
                if (registrationId.isEmpty() || registerAfresh) {
                    registerAndSendInBackground();
                } else {
                    sendRegistrationInBackground();
                }
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Unlike the subscriber path, no uid change is checked here, so only a missing or outdated
     * token leads to a new fetch.
     */
    private boolean registerVisitorForNotifications() {

        boolean ready = false;

        if (checkPlayServices()) {
            if (BasicUtils.isNonEmpty(visitorUid)) {

                registrationId = getStoredRegistrationId(this.context);

                if (registrationId.isEmpty()) {
                    registerAndSendInBackground();
                } else {
                    sendRegistrationInBackground();
                }
                ready = true;
            }
        }
        return ready;
    }

    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        // Any result other than SUCCESS counts as unavailable, including ones the user could
        // resolve; no dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play Services is not supported on this device.");
            return false;
        }
        return true;
    }

    private String getStoredSubscriberUid(Context context) {
        final SharedPreferences prefs = getAppPreferences(context);

        String subuid = prefs.getString(SHARED_PROP_SUBSCRIBER_UID, "");
        if (subuid.isEmpty()) {
            Log.d(TAG, "Subscriber UID not found.");
            return subuid;
        }
        Log.d(TAG, "Subscriber UID found: " + subuid);


        return subuid;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getStoredRegistrationId(Context context) {
        String regid;
        final SharedPreferences prefs = getAppPreferences(context);

        // The token is valid only for the versionCode it was saved under. Stored 12 with current
        // 13 returns "" and forces a new registration, and the MIN_VALUE default makes a token
        // saved without a version count as outdated.
        regid = prefs.getString(SHARED_PROP_REGISTRATION_ID, "");
        if (regid.isEmpty()) {
            Log.d(TAG, "Registration not found.");
            return "";
        }
        Log.d(TAG, "Registration found: " + regid);
        int registeredVersion = prefs.getInt(SHARED_PROP_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, String.format("App version changed from %s to %s. Need to re-register", Integer.toString(registeredVersion), Integer.toString(currentVersion)));
            return "";
        }


        return regid;
    }

    /**
     * The token request blocks, so it runs in doInBackground; onPostExecute on the main thread
     * then starts the send task only if a token was obtained and stored.
     */
    private void registerAndSendInBackground() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean ready = false;
                if (configData != null) {
                    try {
                        String regid = FirebaseInstanceId.getInstance().getToken(configData.getGcmSenderKey(), "GCM");
                        storeRegistrationId(context, regid);
                        registrationId = regid;
                        Log.d(TAG, "Device registered, registration ID=" + registrationId);
                        ready = true;
                    } catch (IOException ex) {
                        Log.e(TAG, "Error :" + ex.getMessage(), ex);
                    }
                } else {
                    Log.e(TAG, "FATAL error, config data not available");
                }

                return ready;
            }

            @Override
            protected void onPostExecute(Boolean prepared) {
                if (prepared) {
                    sendRegistrationInBackground();
                }

            }
        }.execute();
    }

    /**
     * Runs the polling send on a worker; the result is unused. Because execute() uses the shared
     * serial executor, a long wait in the send delays AsyncTasks started later with execute(),
     * such as an unregistration.
     */
    private void sendRegistrationInBackground() {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                sendRegistrationToDraranix();
                return true;
            }

        }.execute();

    }

    /**
     * configData is dereferenced unchecked, which holds only because clearRegistration calls this
     * after its non-null check. A failed token deletion is logged and the server unregistration
     * still runs.
     */
    private void unregisterAndSendInBackground() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    FirebaseInstanceId.getInstance().deleteToken(configData.getGcmSenderKey(), "GCM");
                } catch (IOException ex) {
                    Log.e(TAG, "Error :" + ex.getMessage(), ex);
                }
                return sendUnregistrationToDraranix();
            }

            @Override
            protected void onPostExecute(Boolean unregistered) {
                // Runs on the main thread after the server call, clearing in-memory registration
                // state whether or not the unregistration succeeded.
                registrationId = null;
                clearSubscriber();
            }
        }.execute();
    }

    private void storeSubscriberUid(Context context, String subscriberUid) {
        final SharedPreferences prefs = getAppPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        // Trimmed on save, while the comparison in registerForNotifications uses subscriberUid as
        // it stands.
        editor.putString(SHARED_PROP_SUBSCRIBER_UID, subscriberUid.trim());
        editor.commit();
    }
    private boolean isRegistrationSent() {
        final SharedPreferences prefs = getAppPreferences(context);

        return prefs.getBoolean(SHARED_PROP_REGISTRATION_SENT, false);
    }
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saves the token with the current versionCode so getStoredRegistrationId can detect an
        // app update.
        final SharedPreferences prefs = getAppPreferences(context);

        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regid on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PROP_REGISTRATION_ID, regId);
        editor.putInt(SHARED_PROP_APP_VERSION, appVersion);
        editor.commit();
    }

    private void sendRegistrationToDraranix() {

        // The delay doubles before each sleep: 1000, 2000, 4000, 8000, 16000 and 32000 ms. The
        // loop then stops once delayMs reaches 32000, after about 63 s in total. An interrupt is
        // only logged, and the loop keeps waiting.
        int delayMs = 500;

        // Wait with doubling delays until the subscriber or visitor is ready
        while(!(isSubscriberReady() || isVisitorReady())){
            if(delayMs<32000){
                delayMs = delayMs * 2;

                try {
                    Log.d(TAG, "Sleeping for "+delayMs+" seconds");
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Log.d(TAG, "AsyncTask interrupted");
                }

            }else{
                break;
            }

        }

        // The sent flag is written whether the contact was added or already present; a matching
        // contact is not added twice.
        if (isSubscriber() && isSubscriberReady()) {
            if (!subscriber.hasContact(CONTACT_TYPE_ANDROID_REGISTRATION_ID, registrationId)) {
                subscriber = addContact(CONTACT_TYPE_ANDROID_REGISTRATION_ID, registrationId);
                Log.d(TAG, "Registration sent to Draranix: " + registrationId);
            } else {
                Log.d(TAG, "Registration already exists in Draranix: " + registrationId);

            }

            final SharedPreferences prefs = getAppPreferences(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(SHARED_PROP_REGISTRATION_SENT, true);
            editor.commit();
        }
     else if(isVisitorReady()) {
            // A visitor carries the token itself and is created on the server with it, rather than
            // gaining a contact entry.
            visitor.setRegistrationId(registrationId);
            createVisitorInDraranix();
        } else {
            // Reached when neither became ready before the wait gave up.
            Log.e(TAG, "Unable to send registration to Draranix as subscriber/visitor was not created successfully.");
        }

    }

    /**
     * Only a ready subscriber is unregistered on the server; a visitor leaves the result false.
     */
    private Boolean sendUnregistrationToDraranix() {

        boolean result = false;
        if (isSubscriberReady()) {
            subscriber = removeContact(CONTACT_TYPE_ANDROID_REGISTRATION_ID, registrationId);
            Log.d(TAG, "Un-Registration sent to Draranix: " + registrationId);
            result = true;
        }
        return result;
    }

    public static class DraranixInstanceIDListenerService extends FirebaseInstanceIdService {

        /**
         * Called when Firebase issues a new token; it fetches and sends it again, and stops after
         * logging if config data has not been loaded.
         */
        @Override
        public void onTokenRefresh() {
            client.registerAndSendInBackground();
        }
    }

}
