/*
 * Keeps one shared REST client that identifies a subscriber and an anonymous visitor against the
 * Draranix API, posts tracked activities, manages subscriber contacts and saves notification icon
 * settings. getClient builds the single instance, and its constructor derives every endpoint URL
 * from the base endpoint. initialize then links any visitor uid stored in SharedPreferences to the
 * subscriber, identifies the subscriber and reports the result to an InitializationListener.
 * Network calls run as AsyncTask background work through the BasicUtils request helpers, each
 * sending headers() and passing its URL through resolveUrl. Results are written back to the
 * subscriber, visitor and uid fields that the readiness checks read, so track and update act only
 * once identification has filled them.
 */
package com.draranix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.draranix.api.auth.DraranixCredentials;
import com.draranix.resource.DraranixActivity;
import com.draranix.resource.DraranixConstants;
import com.draranix.resource.DraranixSubscriber;
import com.draranix.resource.DraranixVisitor;
import com.draranix.utils.BasicUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client for the Draranix API
 */
public class SubscriberClient implements DraranixConstants {
    private static final String TAG = "Ns::RestClient";

    /**
     * The single shared instance. It is created by the first getClient call, and later calls
     * return it unchanged whatever credentials or endpoint they pass.
     */
    private static SubscriberClient client = null;

    /**
     * Held only so that preference reads and writes (visitor uid, notification icon and color) can
     * reach SharedPreferences.
     */
    private Context context = null;

    /**
     * The base URL that setUrls prefixes to every path and that resolveUrl substitutes into
     * server-supplied locations.
     */
    protected String endpoint = null;

    protected String configDataUrl = null;
    protected String subscriberCreateUrl = null;
    protected String visitorIdentifyUrl = null;
    protected String subscriberIdentifyUrl = null;
    protected String visitorCreateUrl = null;
    /**
     * Used as a String.format template, filled with the URL-encoded uid in getSubscriber.
     */
    protected String subscriberFindUrl = null;
    /**
     * Used as a String.format template, filled with the subscriber id in addContact.
     */
    protected String subscriberContactCreateUrl = null;
    protected String activityCreateUrl = null;

    protected String restUsername = null;
    protected String secretToken = null;
    protected String apiKey;
    /**
     * Kept in step with subscriber: both are set together by initialize and the identify
     * callbacks, and cleared together by clearSubscriber.
     */
    protected String subscriberUid = null;
    protected String visitorUid = null;

    protected DraranixSubscriber subscriber = null;
    protected DraranixVisitor visitor = null;

    /**
     * Set once in the constructor. Because restUsername is always "api", it depends only on
     * whether the secret token is non-empty.
     */
    protected boolean credentialsPresent = false;
    protected static ConfigData configData = null;

    /**
     * Written by identifySubscriber's callback: CONNECTED on success, REQUEST_TO_INITIALIZE on
     * failure. It stays null until the first identify call finishes.
     */
    protected InitializationListener.NsConnectionState connectionState;

    /**
     * Construct a REST client using the given credentials.
     * <p/>
     * User should be using {@link #getClient(DraranixCredentials, Context)} to get an instance of
     * this class
     */
    protected SubscriberClient(DraranixCredentials credentials, String endpoint, Context context) {
        this.apiKey = credentials.getApiKey();
        // The Basic auth user name is fixed, and only the token varies between clients; headers()
        // joins the two.
        this.restUsername = "api";
        this.secretToken = credentials.getSecretToken();
        this.context = context;
        if (BasicUtils.isNonEmpty(this.restUsername) && BasicUtils.isNonEmpty(this.secretToken)) {
            this.credentialsPresent = true;
        }
        this.endpoint = endpoint;
        // Must run after endpoint is assigned, since every URL field is built by appending a path
        // to it.
        setUrls();
    }

    /**
     * Get the shared instance of the SubscriberClient, creating it on first use.
     * <p/>
     *
     * @param credentials : Your draranix apiKey and secretToken.
     * @param context:    Application Context
     * @return the client instance
     */
    public static SubscriberClient getClient(DraranixCredentials credentials, Context context) {
        return getClient(credentials, "https://api.vendor.example/201507", context);
    }

    /**
     * Lazily creates the singleton. Once client is non-null, the credentials, endpoint and context
     * of every later call are ignored.
     */
    public static SubscriberClient getClient(DraranixCredentials credentials, String endpoint, Context context) {
        if (client == null) {
            client = new SubscriberClient(credentials, endpoint, context);
        }
        return client;
    }

    public void initialize(String uid, InitializationListener serverPushConfigListener) {
        // Wraps the plain uid in a new DraranixSubscriber that has no properties yet;
        // identifySubscriber fills in platform properties before sending it.
        initialize(new DraranixSubscriber(uid), serverPushConfigListener);
    }

    /**
     * Initialize the present user.
     * Expect the InitializationListener callback as the result.
     *
     * @param subscriber
     * @param serverPushConfigListener: Success/Error callback.
     */
    protected void initialize(DraranixSubscriber subscriber, InitializationListener serverPushConfigListener) {
        // A null subscriber does nothing at all, so the listener never receives a callback in that
        // case.
        if (subscriber != null) {
            // Starts the visitor link first, using the subscriber passed in. Both requests run in
            // the background, so their order of completion is not fixed.
            identifyVisitor(subscriber);
            this.subscriberUid = subscriber.getUid();
            this.subscriber = subscriber;
            // Requires subscriberUid to be set on the line above; identifySubscriber skips the
            // request when it is empty.
            identifySubscriber(serverPushConfigListener);
        }
    }

    /**
     * Initialize the Device User.
     *
     * @param visitor: The DraranixVisitor instance to use.
     */
    protected void initialize(DraranixVisitor visitor) {
        if (visitor != null) {
            this.visitorUid = visitor.getVisitorUid();
            this.visitor = visitor;
        }
    }

    /**
     * Identify anonymous/visitor user and associate them with a subscriber
     *
     * @param subscriber :The subscriber instance under which the visitor should be associated.
     */
    private void identifyVisitor(final DraranixSubscriber subscriber) {
        final String visitorUid = getStoredVisitorUid(this.context);
        // getStoredVisitorUid returns an empty string when nothing is stored, so a device with no
        // saved visitor sends no request.
        if(!visitorUid.isEmpty()) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    JSONObject message = new JSONObject();
                    try {
                        message.put(KEY_SUBSCRIBER_ID, subscriber.getUid());
                        message.put(KEY_VISITOR_ID, visitorUid);
                        message.put(KEY_API, apiKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sends subscriber id, visitor id and API key together so that the server can
                    // attach the visitor to the subscriber.
                    return BasicUtils.executePostRequest(resolveUrl(visitorIdentifyUrl), headers(), message);
                }

                @Override
                protected void onPostExecute(String response) {
                    super.onPostExecute(response);
                    try {
                        if (response != null) {
                            JSONObject responseObj = new JSONObject(response);
                            if (responseObj.has("success")) {
                                Log.d(TAG, "Visitor identified");
                            }
                        }
                        // Runs whether the response was null, lacked "success" or succeeded. The
                        // stored visitor uid is dropped after any completed attempt, though a JSON
                        // parse error skips it.
                        clearVisitor();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    public boolean isSubscriberReady() {
        // Ready means the server has returned a resource location, which is what later PUT and
        // contact requests address; a uid alone is not enough.
        return (this.subscriber != null && BasicUtils.isNonEmpty(this.subscriber.getResourceLocation()));
    }

    public boolean isVisitorReady() {
        // True only after initialize(DraranixVisitor) has set both the visitor and a non-empty
        // uid.
        return (this.visitor != null && BasicUtils.isNonEmpty(this.visitorUid));
    }

    public boolean isSubscriber() {
        // Unlike isSubscriberReady, this needs only a uid, so it is true straight after initialize
        // and before the server replies.
        return (this.subscriber != null && BasicUtils.isNonEmpty(this.subscriberUid));
    }

    public DraranixSubscriber getSubscriber() {
        return this.subscriber;
    }

    public DraranixVisitor getVisitor() {
        return this.visitor;
    }

    public void update(final DraranixSubscriber s) {
        // The argument must already carry a uid and a resource location. Otherwise the call is
        // dropped silently.
        if (BasicUtils.isNonEmpty(s.getUid()) && BasicUtils.isNonEmpty(s.getResourceLocation())) {
            new AsyncTask<DraranixSubscriber, Void, Void>() {
                @Override
                protected Void doInBackground(DraranixSubscriber... params) {
                    // Replaces the shared subscriber from the background thread. When
                    // updateSubscriber fails, the argument itself becomes the shared subscriber.
                    SubscriberClient.this.subscriber = updateSubscriber(params[0]);
                    return null;
                }
            }.execute(s);
        }
    }

    public void track(final DraranixActivity activity) {
        // Checked here to avoid starting a task, and checked again inside trackActivity in case
        // the state changes before the task runs.
        if (isSubscriberReady() || isVisitorReady()) {
            new AsyncTask<DraranixActivity, Void, Void>() {
                @Override
                protected Void doInBackground(DraranixActivity... params) {
                    trackActivity(params[0]);
                    return null;
                }
            }.execute(activity);
        }
    }

    protected void clearSubscriber() {
        this.subscriber = null;
        this.subscriberUid = null;
    }

    /**
     * Clears memory and the persisted uid together, so a later identifyVisitor finds nothing
     * stored and sends no second link.
     */
    protected void clearVisitor() {
        this.visitor = null;
        this.visitorUid = null;
        SharedPreferences prefs = getAppPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PROP_VISITOR_UID);
        // commit writes synchronously. This runs on the main thread because it is called from
        // onPostExecute.
        editor.commit();
    }

    protected void identifySubscriber(final InitializationListener serverPushConfigListener) {
        if (BasicUtils.isNonEmpty(this.subscriberUid)) {
            new AsyncTask<DraranixSubscriber, Void, DraranixSubscriber>() {
                @Override
                protected DraranixSubscriber doInBackground(DraranixSubscriber... params) {
                    DraranixSubscriber subscriber = params[0];
                    try {
                        // Platform keys are added to the caller's own properties object, so the
                        // passed subscriber is changed even when the request fails.
                        JSONObject props = subscriber.getProperties();
                        if (props == null) {
                            props = new JSONObject();
                            subscriber.setProperties(props);
                        }
                        // add platform info to properties
                        props.put(KEY_ANDROID_USER, "Y");
                        props.put(KEY_ANDROID_OS_VERSION, Build.VERSION.RELEASE);
                        props.put(KEY_DEVICE_MANUFACTURER, Build.MANUFACTURER);
                        props.put(KEY_DEVICE_MODEL, Build.MODEL);
                        JSONObject sjson = new JSONObject();
                        sjson.put(KEY_SUBSCRIBER, subscriber.toJSON());
                        // make POST request
                        String response = BasicUtils.executePostRequest(resolveUrl(subscriberIdentifyUrl), headers(), sjson);
                        Log.d(TAG, "Identify result - " + response);
                        // If a JSON error is thrown before this line, the locally built subscriber
                        // is returned instead, and onPostExecute reports CONNECTED for it. An empty
                        // or unparsable reply gives null, the failure path.
                        JSONObject json = parseResponseObject(response);
                        // The server's reply, not the locally built object, becomes the stored
                        // subscriber. This is what supplies the resource location that
                        // isSubscriberReady needs.
                        subscriber = json == null ? null : new DraranixSubscriber(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return subscriber;
                }

                @Override
                protected void onPostExecute(DraranixSubscriber draranixSubscriber) {
                    super.onPostExecute(draranixSubscriber);
                    if (draranixSubscriber != null) {
                        // Assigned in onPostExecute, so the shared fields change on the main
                        // thread before the listener is told.
                        SubscriberClient.this.subscriber = draranixSubscriber;
                        SubscriberClient.this.subscriberUid = draranixSubscriber.getUid();
                        setNsConnectionState(InitializationListener.NsConnectionState.CONNECTED);
                        if (checkForListener(serverPushConfigListener))
                            serverPushConfigListener.nsInitializationStatus(InitializationListener.NsConnectionState.CONNECTED);
                    } else {
                        Log.e(TAG, "Unable to retrieve subscriber");
                        // A failed identify puts the state back to REQUEST_TO_INITIALIZE, leaving
                        // the earlier subscriber and uid fields in place.
                        setNsConnectionState(InitializationListener.NsConnectionState.REQUEST_TO_INITIALIZE);
                        if (checkForListener(serverPushConfigListener))
                            serverPushConfigListener.nsInitializationFailed("Unable to retrieve subscriber");
                    }
                }
            }.execute(subscriber);
        }
    }

    /**
     * Returns false only for a null listener. It guards both callback paths in identifySubscriber.
     */
    protected boolean checkForListener(InitializationListener serverPushConfigListener) {
        if (serverPushConfigListener != null) {
            return true;
        } else {
            return false;
        }
    }

    protected void setNsConnectionState(InitializationListener.NsConnectionState nsConnectionState) {
        this.connectionState = nsConnectionState;
    }

    /**
     * Blocking POST meant for background threads. getOrCreateSubscriber calls it only after the
     * lookup has returned null.
     */
    protected DraranixSubscriber createSubscriber(DraranixSubscriber subscriber) {
        DraranixSubscriber createdSubscriber = null;
        try {
            JSONObject sjson = new JSONObject();
            sjson.put(KEY_SUBSCRIBER, subscriber.toJSON());
            String response = BasicUtils.executePostRequest(resolveUrl(subscriberCreateUrl), headers(), sjson);
            // An empty or unparsable reply yields null, which callers treat as failure.
            JSONObject json = parseResponseObject(response);
            if (json != null) {
                createdSubscriber = new DraranixSubscriber(json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error:" + e);
        }
        return createdSubscriber;
    }

    /**
     * Create new visitor uid.
     *
     * @return A random uid
     */
    protected String createVisitorUUID() {
        // Each call gives a new random version 4 UUID string. Nothing here stores it; storing
        // happens in createVisitorAndStore.
        return UUID.randomUUID().toString();
    }

    protected DraranixSubscriber updateSubscriber(DraranixSubscriber subscriber) {
        // Readiness is judged on this.subscriber, but the PUT goes to the argument's resource
        // location. The argument comes back unchanged when not ready, on an empty or unparsable
        // reply or on a JSON error.
        if (isSubscriberReady()) {
            try {
                JSONObject sjson = new JSONObject();
                sjson.put(KEY_SUBSCRIBER, subscriber.toJSON());
                // resolveUrl rewrites the server-supplied location onto the configured endpoint
                // before the PUT.
                String response = BasicUtils.executePutRequest(resolveUrl(subscriber.getResourceLocation()), headers(), sjson);
                JSONObject json = parseResponseObject(response);
                if (json != null) {
                    subscriber = new DraranixSubscriber(json);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON error:" + e);
            }
        } else {
            Log.e(TAG, "RestClient not ready: subscriber missing");
        }
        return subscriber;
    }


    /**
     * Blocking GET by uid. A reply that is not a JSON object raises JSONException and gives null,
     * and so does an object with no uid or no resource location.
     */
    protected DraranixSubscriber getSubscriber(String uid) {
        DraranixSubscriber subscriber = null;
        // With no uid (no subscriber initialized) there is nothing to look up.
        if (uid == null) {
            return null;
        }
        try {
            // The uid is URL-encoded before it fills the template, so for example "a b" is sent as
            // "a+b".
            String response = BasicUtils.executeGetRequest(resolveUrl(String.format(subscriberFindUrl, URLEncoder.encode(uid, "UTF-8"))), headers());
            if (BasicUtils.isNonEmpty(response)) {
                subscriber = new DraranixSubscriber(new JSONObject(response));
                if (BasicUtils.isEmpty(subscriber.getUid()) || BasicUtils.isEmpty(subscriber.getResourceLocation())) {
                    subscriber = null;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error:" + e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding error:" + e);
        }
        return subscriber;
    }

    protected DraranixSubscriber addContact(String type, String value) {
        if (isSubscriberReady()) {
            try {
                // The contact is added under the numeric subscriber id rather than the uid, with
                // status fixed to "active". The POST reply is not examined.
                BasicUtils.executePostRequest(resolveUrl(String.format(subscriberContactCreateUrl, this.subscriber.getId().toString())), headers(), this.subscriber.contactPayload(type, value, "active"));
            } catch (JSONException e) {
                Log.e(TAG, "JSON error:" + e);
            }
        }
        // Re-fetches by subscriberUid even when the subscriber was not ready and nothing was
        // posted, so callers always get the server's current view or null.
        return getSubscriber(subscriberUid);
    }

    protected DraranixSubscriber removeContact(String type, String value) {
        if (isSubscriberReady()) {
            // contactLocation gives null when the subscriber has no such contact, and then no
            // DELETE is sent.
            String url = this.subscriber.contactLocation(type, value);
            if (url != null) {
                BasicUtils.executeDeleteRequest(resolveUrl(url), headers());
            }
        }
        return getSubscriber(subscriberUid);
    }

    protected void trackActivity(DraranixActivity activity) {
        try {
            if (isSubscriberReady() || isVisitorReady()) {
                JSONObject client = new JSONObject();
                // getClientUid gives the subscriber uid first and falls back to the visitor uid,
                // so a signed-in subscriber's uid is always preferred.
                String clientId = getClientUid();
                // The JSON key follows whether a subscriber uid is set, which matches the uid
                // getClientUid just chose.
                if (isSubscriber()) {
                    client.put(KEY_SUBSCRIBER_ID, clientId);
                } else {
                    client.put(KEY_VISITOR_ID, clientId);
                }
                JSONObject props = activity.getProperties();
                if (props == null) {
                    props = new JSONObject();
                    activity.setProperties(props);
                }
                // Tags every activity with its source library, writing into the caller's
                // properties object.
                props.put(KEY_SOURCE_LIB, "android");
                JSONObject act = activity.toJSON();
                act.put(KEY_ACTIVITY_SUBSCRIBER, client);
                JSONObject root = new JSONObject();
                root.put(KEY_ACTIVITY, act);
                String response = BasicUtils.executePostRequest(resolveUrl(activityCreateUrl), headers(), root);
                // Only an empty reply counts as failure. Any non-empty reply is logged as posted
                // without being parsed.
                if (response.isEmpty())
                    Log.e(TAG, "Unable to post activity");
                else
                    Log.i(TAG, "Posted activity: " + activity.toString());
            } else {
                Log.e(TAG, "RestClient not ready: subscriber missing");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Error", e);
        }
    }

    /**
     * Returns null when neither object has a uid. trackActivity's readiness check keeps that case
     * from reaching the payload.
     */
    private String getClientUid() {
        String uid = null;
        if (this.subscriber != null && this.subscriber.getUid() != null) {
            uid = this.subscriber.getUid();
        } else if (this.visitor != null && this.visitor.getVisitorUid() != null) {
            uid = this.visitor.getVisitorUid();
        }
        return uid;
    }

    private void getOrCreateSubscriber() {
        if (BasicUtils.isNonEmpty(this.subscriberUid)) {
            new AsyncTask<DraranixSubscriber, Void, DraranixSubscriber>() {
                @Override
                protected DraranixSubscriber doInBackground(DraranixSubscriber... params) {
                    // Looks the subscriber up by uid first and creates one only when the lookup
                    // gives null, so a network or parse failure in the lookup also leads to a
                    // create attempt.
                    DraranixSubscriber subscriber = getSubscriber(params[0].getUid());
                    if (subscriber == null) {
                        subscriber = createSubscriber(params[0]);
                    }
                    return subscriber;
                }

                @Override
                protected void onPostExecute(DraranixSubscriber s) {
                    // A null result leaves the fields as they were and only logs, and no listener
                    // is told.
                    if (s != null) {
                        SubscriberClient.this.subscriber = s;
                        SubscriberClient.this.subscriberUid = s.getUid();
                    } else {
                        Log.e(TAG, "Unable to retrieve subscriber");
                    }
                }
            }.execute(subscriber);
        }
    }

    private void createVisitorAndStore() {
        try {
            JSONObject vjson = new JSONObject();
            vjson.put(KEY_VISITOR, visitor.toJSON());
            BasicUtils.executePostRequest(resolveUrl(visitorCreateUrl), headers(), vjson);
            // The uid is saved after the POST whatever the server replied. The next initialize
            // then tries to link it to a subscriber.
            storeVisitorUid(this.context, this.visitorUid);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error:" + e);
        }
    }

    protected void createVisitorInDraranix() {
        // visitorUid and visitor are only set together by initialize(DraranixVisitor), so
        // createVisitorAndStore can rely on visitor being non-null.
        if (BasicUtils.isNonEmpty(this.visitorUid)) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    createVisitorAndStore();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Sets the resourceId of the Small Icon shown in the push notification
     *
     * @param resourceId : resourceId of your drawable icon
     */
    public void setNotificationSmallIcon(int resourceId) {
        // A zero resource id is ignored, so the only way to remove a stored icon is
        // clearNotificationSmallIcon.
        if (resourceId != 0) {
            storeNotificationResourceId(context, resourceId);
        }
    }

    /**
     * Sets the color of the Small Icon background shown in the push notification.
     *
     * @param argb : Is the 32 bit "0xAARRGGBB" value of the ARGB color.
     *             To convert from a hex value like "#F75745" you can add "0xFF" into the beginning
     *             like "0xFFF75745"
     */
    public void setNotificationSmallIconColor(int argb) {
        // Zero is ignored. A fully transparent black color therefore cannot be stored, and
        // clearNotificationSmallIconColor is used to reset.
        if (argb != 0) {
            storeNotificationSmallIconColor(context, argb);
        }
    }

    /**
     * Clears the stored notification small icon color
     */
    public void clearNotificationSmallIconColor() {
        clearStoredNotificationSmallIconColor(context);
    }

    /**
     * Clears the stored notification resource id
     */
    public void clearNotificationSmallIcon() {
        clearNotificationResourceId(context);
    }

    private void storeNotificationResourceId(Context context, int resourceId) {
        final SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PROP_NOTIFICATION_ICON_RESOURCE_ID, resourceId);
        editor.commit();
    }

    private void storeNotificationSmallIconColor(Context context, int argb) {
        final SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PROP_NOTIFICATION_COLOR, argb);
        editor.commit();
    }

    private void clearNotificationResourceId(Context context) {
        final SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PROP_NOTIFICATION_ICON_RESOURCE_ID);
        editor.commit();
    }

    private void clearStoredNotificationSmallIconColor(Context context) {
        final SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SHARED_PROP_NOTIFICATION_COLOR);
        editor.commit();
    }

    private void storeVisitorUid(Context context, String vuid) {
        final SharedPreferences prefs = getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Trimmed before saving, so surrounding whitespace never reaches the identify request.
        editor.putString(SHARED_PROP_VISITOR_UID, vuid.trim());
        editor.commit();
    }

    protected String getStoredVisitorUid(Context context) {
        final SharedPreferences prefs = getAppPreferences(context);
        // Defaults to an empty string, so callers can test isEmpty without a null check.
        String visuid = prefs.getString(SHARED_PROP_VISITOR_UID, "");
        if (visuid.isEmpty()) {
            Log.d(TAG, "Visitor UID not found.");
        } else {
            Log.d(TAG, "Visitor UID found: " + visuid);
        }
        return visuid;
    }

    protected SharedPreferences getAppPreferences(Context context) {
        // All stored values share one private preferences file, named by SHARED_PREFS_NAME.
        return context.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Builds a new map on each call. Every request sends JSON content and accept types, a fixed
     * user agent and Basic auth.
     */
    protected Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        // Joins the fixed user name and the token and Base64-encodes them without line wrapping,
        // so the header value has no newline. For a token "t", "api:t" becomes "Basic YXBpOnQ=".
        String auth = "Basic " + Base64.encodeToString((this.restUsername + ":" + this.secretToken).getBytes(),
                Base64.NO_WRAP);
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "Draranix::Android::RestClient");
        headers.put("Authorization", auth);
        return headers;
    }

    private String resolveUrl(String url) {
        // Every occurrence of the fixed prefix is replaced with the configured endpoint. URLs
        // built by setUrls usually pass through unchanged, while server-supplied resource
        // locations carrying that prefix are rebased onto the endpoint.
        return url.replace("http://localhost:3000/201507", this.endpoint);
    }

    /**
     * Gives null for a null or empty reply and for text that is not a JSON object, logging the
     * parse error. Callers treat null as failure.
     */
    private JSONObject parseResponseObject(String response) {
        JSONObject json = null;
        if (BasicUtils.isNonEmpty(response)) {
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error:" + e);
            }
        }
        return json;
    }

    /**
     * Same contract as parseResponseObject, for replies that hold a JSON array.
     */
    private JSONArray parseResponseArray(String response) {
        JSONArray json = null;
        if (BasicUtils.isNonEmpty(response)) {
            try {
                json = new JSONArray(response);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error:" + e);
            }
        }
        return json;
    }

    /**
     * Each URL is the endpoint followed by a path constant from DraranixConstants. Changing
     * endpoint later would not rebuild these fields.
     */
    private void setUrls() {
        this.configDataUrl = this.endpoint + CONFIG_DATA_PATH;
        this.subscriberCreateUrl = this.endpoint + SUBSCRIBER_CREATE_PATH;
        this.subscriberIdentifyUrl = this.endpoint + SUBSCRIBER_IDENTIFY_PATH;
        this.visitorIdentifyUrl = this.endpoint + VISITOR_IDENTIFY_PATH;
        this.visitorCreateUrl = this.endpoint + VISITOR_CREATE_PATH;
        this.subscriberFindUrl = this.endpoint + SUBSCRIBER_FIND_PATH;
        this.subscriberContactCreateUrl = this.endpoint + SUBSCRIBER_CONTACT_CREATE_PATH;
        this.activityCreateUrl = this.endpoint + ACTIVITY_CREATE_PATH;
    }

    //-------------------------Getter and Setter methods

    public static ConfigData getConfigData() {
        // Reads the static field, so every client in the process sees the same value.
        return configData;
    }

    //------------------------- Inner Classes -----------------------------

    public class ConfigData {

        /**
         * An inner non-static class, so each instance is tied to an enclosing SubscriberClient. It
         * holds the push sender key, ARN and identity pool id as given, with getters only.
         */
        public ConfigData(String senderKey, String awsArn, String identityPoolId) {
            this.gcmSenderKey = senderKey;
            this.awsArn = awsArn;
            this.identityPoolId = identityPoolId;
        }

        private String gcmSenderKey;
        private String awsArn;
        private String identityPoolId;

        public String getGcmSenderKey() {
            return gcmSenderKey;
        }

        public String getAwsArn() {
            return awsArn;
        }

        public String getIdentityPoolId() {
            return identityPoolId;
        }
    }
}
