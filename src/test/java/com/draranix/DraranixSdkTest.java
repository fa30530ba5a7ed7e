/*
 * Robolectric tests of the com.draranix SDK as the app drives it, checking what reaches the vendor
 * endpoints recorded by app.server. They cover push-token registration and the "Returned" event at
 * start, token refresh and removal at logout, visitor registration and linking at sign-in, and an
 * identify that gets no reply. Each test signs in or starts a visitor, drives activities or SDK
 * calls, then polls with waitFor, because the SDK does its work in background tasks. tokens() and
 * events() read the demo subscriber's push-token contacts and tracked events from the server;
 * prefs() reads the SDK's stored keys.
 */
package com.draranix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.draranix.api.DraranixClient;
import com.draranix.api.InitializationListener.NsConnectionState;
import com.draranix.api.SubscriberClient;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import inbox.Inbox;
import messenger.draranix.com.draranix.Login;
import messenger.draranix.com.draranix.R;
import messenger.draranix.com.draranix.SplashScreen;
import testsupport.AppUnderTest;
import utils.DraranixUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The com.draranix SDK as the app drives it, against the stand-in's vendor API. */
@RunWith(RobolectricTestRunner.class)
public class DraranixSdkTest {
    private static final String DEMO = AppUnderTest.DEMO_EMAIL;
    /**
     * SharedPreferences key holding the SDK's current push token, which the tests compare with the
     * tokens on the server.
     */
    private static final String TOKEN_KEY = "draranix::registration_id";

    @Rule
    public AppUnderTest app = new AppUnderTest();

    @Test
    public void startWithStoredSignInIdentifiesRegistersTheTokenOnceAndTracksTheVisit() throws Exception {
        app.signIn(DEMO, AppUnderTest.DEMO_PASSWORD);
        AppUnderTest.startAtSplash(Inbox.class);
        // Polls until the server holds exactly one token contact and a "Returned" event for the
        // demo subscriber.
        waitFor("the token contact and the Returned activity",
                () -> tokens().size() == 1 && events().contains("Returned"));
        String token = prefs().getString(TOKEN_KEY, "");
        // The single token on the server is the same one the SDK stored locally.
        assertEquals(Collections.singletonList(token), tokens());

        // The next start finds the stored token on the subscriber and sends no other.
        AppUnderTest.startAtSplash(Inbox.class);
        // Two entries in events() mean each start tracked one "Returned" event; tokens() still
        // holding one entry shows no second token was registered.
        waitFor("the second Returned activity", () -> events().size() == 2);
        assertEquals(Collections.singletonList(token), tokens());
    }

    @Test
    public void tokenRefreshAddsTheFreshTokenAndLogoutRemovesItAndTheStoredKeys() throws Exception {
        app.signIn(DEMO, AppUnderTest.DEMO_PASSWORD);
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        waitFor("the first token on the stand-in", () -> tokens().size() == 1);
        String first = tokens().get(0);

        // The push system replaces the device's token and tells the app.
        FirebaseInstanceId.getInstance().deleteToken(SubscriberClient.getConfigData().getGcmSenderKey(), "GCM");
        // Calls onTokenRefresh directly on the SDK's listener service, as the push system would.
        Robolectric.buildService(DraranixClient.DraranixInstanceIDListenerService.class).create().get().onTokenRefresh();
        waitFor("the fresh token on the stand-in", () -> tokens().size() == 2);
        String fresh = prefs().getString(TOKEN_KEY, "");
        assertNotEquals(first, fresh);
        assertTrue(tokens().contains(fresh));
        // Drains queued SDK work from the refresh, so logout starts with none still pending.
        waitForQueuedTasks();

        LocalBroadcastManager.getInstance(inbox.get()).sendBroadcast(new Intent("logoutRequest"));
        waitFor("the fresh token removed", () -> !tokens().contains(fresh));
        // Only the fresh token is removed and the first stays on the server, while all four SDK
        // keys are gone from the preferences.
        assertEquals(Collections.singletonList(first), tokens());
        for (String key : new String[] {TOKEN_KEY, "draranix::app_version", "draranix::subscriber_uid", "draranix::registration_sent"}) {
            assertFalse(key, prefs().contains(key));
        }
    }

    @Test
    public void visitorIsRegisteredWithItsTokenThenLinkedAndForgottenAtSignIn() throws Exception {
        // With no subscriber signed in, initialize(null) registers an anonymous visitor on the
        // server and stores its uid.
        DraranixUtils.getInstance(context()).getDraranixClient().initialize(null);
        waitFor("the visitor stored", () -> app.server.vendorVisitors().length() == 1
                && !prefs().getString("draranix::visitor_uid", "").isEmpty());
        JSONObject visitor = app.server.vendorVisitors().getJSONObject(0);
        String anonId = visitor.getString("anon_id");
        assertEquals(anonId, prefs().getString("draranix::visitor_uid", ""));
        // The default "-" makes the comparison fail when no token was stored, instead of matching
        // an empty value.
        assertEquals(prefs().getString(TOKEN_KEY, "-"), visitor.getJSONObject("device_info").getString("android_registration_id"));

        // Signs in through the Login screen, not app.signIn, so the sign-in happens after the
        // visitor already exists.
        ActivityController<Login> login = AppUnderTest.startAtSplash(Login.class);
        ((EditText) login.get().findViewById(R.id.email)).setText(DEMO);
        ((EditText) login.get().findViewById(R.id.password)).setText(AppUnderTest.DEMO_PASSWORD);
        login.get().findViewById(R.id.login).performClick();
        // The visitor record now carries the demo uid, the local visitor key is gone, and "Signed
        // In" was tracked; the next line checks that the anon id is listed on the subscriber.
        waitFor("the visitor linked and forgotten", () -> DEMO.equals(app.server.vendorVisitors().getJSONObject(0).optString("uid"))
                && !prefs().contains("draranix::visitor_uid") && events().contains("Signed In"));
        assertEquals(anonId, app.server.vendorSubscriber(DEMO).getJSONArray("anon_ids").getString(0));
    }

    @Test
    public void anIdentifyThatGetsNoReplyIsReportedAsAFailureAndKeepsTheSubscriber() throws Exception {
        app.signIn(DEMO, AppUnderTest.DEMO_PASSWORD);
        DraranixClient client = DraranixUtils.getInstance(context()).getDraranixClient();
        // A first start with the server up, giving a stored token and one identify.
        Robolectric.buildActivity(SplashScreen.class).setup();
        waitFor("the token contact and the Returned activity", () -> tokens().size() == 1 && events().contains("Returned"));
        // Drains the first start's queued tasks so they cannot overlap the second start.
        waitForQueuedTasks();

        // The device goes offline, and the next start's identify gets no reply.
        app.server.stop();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The state and uid are captured as soon as the identify leaves CONNECTING, before the
        // calls below can change them.
        waitFor("the identify to finish", () -> client.getNsConnectionState() != NsConnectionState.CONNECTING);
        String outcome = client.getNsConnectionState() + " " + client.getSubscriber().getUid();

        // The token task waits for a ready subscriber or visitor; a visitor start lets it end.
        client.initialize(null);
        waitForQueuedTasks();
        // The second drain covers tasks queued while the first drain's marker was waiting.
        waitForQueuedTasks();
        // REQUEST_TO_INITIALIZE with the demo uid still set: the failure is reported and the
        // subscriber is kept.
        assertEquals(NsConnectionState.REQUEST_TO_INITIALIZE + " " + DEMO, outcome);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The SDK's own preferences file, holding the token, subscriber and visitor keys the tests
        // check.
        return context().getSharedPreferences("com.draranix.gcmclient.prefs", Context.MODE_PRIVATE);
    }

    /** The demo subscriber's push tokens on the stand-in. */
    private List<String> tokens() throws Exception {
        List<String> out = new ArrayList<>();
        // A subscriber unknown to the server yields an empty list instead of an error.
        JSONObject subscriber = app.server.vendorSubscriber(DEMO);
        JSONArray contacts = subscriber == null ? new JSONArray() : subscriber.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            // Keeps only push-token contacts and skips every other contact type.
            if ("android_registration_id".equals(contacts.getJSONObject(i).getString("contact_type"))) {
                out.add(contacts.getJSONObject(i).getString("contact_value"));
            }
        }
        return out;
    }

    /** The events the stand-in received for the demo subscriber. */
    private List<String> events() throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray activities = app.server.vendorActivities();
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.getJSONObject(i);
            if (DEMO.equals(activity.getJSONObject("subscriber").optString("uid"))) {
                // Each event for the demo subscriber must also report source_lib "android", so any
                // other value fails the calling test.
                assertEquals("android", activity.getJSONObject("properties").getString("source_lib"));
                out.add(activity.getString("event"));
            }
        }
        return out;
    }

    /** Lets the SDK's queued background work (AsyncTask's serial executor) finish. */
    private static void waitForQueuedTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in submission order, so this marker runs only after
        // everything queued before it; waitFor polls until it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        AppUnderTest.waitFor("the queued background tasks", done::get);
    }

    private static void waitFor(String what, Callable<Boolean> condition) {
        // Rethrows checked exceptions from the condition, such as JSONException, as unchecked ones
        // so they fit AppUnderTest.waitFor's predicate.
        AppUnderTest.waitFor(what, () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
