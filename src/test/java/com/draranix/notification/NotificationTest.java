/*
 * Robolectric tests that hand push payloads to MessageProcessor.onMessageReceived, then check the
 * notifications NotificationManager holds, the intents behind their tap and swipe, and what
 * ReceiverActivity starts on a tap. message builds a full payload that tests adjust per case,
 * deliver passes it in with a sender id, and tap runs ReceiverActivity on the saved click intent
 * and returns the activity it started. Most tests first sign in and start Inbox, so the SDK stores
 * the subscriber uid that incoming messages are matched against.
 */
package com.draranix.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.widget.EditText;
import android.widget.TextView;

import com.draranix.api.DraranixClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import conversation.Message;
import inbox.Inbox;
import messenger.draranix.com.draranix.Login;
import messenger.draranix.com.draranix.R;
import messenger.draranix.com.draranix.SplashScreen;
import testsupport.AppUnderTest;
import utils.DraranixUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to MessageProcessor, the notifications they show, and what a tap or a swipe does. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String DEMO = AppUnderTest.DEMO_EMAIL;

    @Rule
    public AppUnderTest app = new AppUnderTest();

    @Test
    public void newMessageForTheStoredSubscriberShowsANotificationThatDismissCancels() throws Exception {
        signedInAndStarted();
        // A message for another uid and one of a different notification type are both ignored, so
        // nothing is shown.
        deliver(message("draranix::new", "sam@messenger.test", "42"));
        deliver(message("campaign::new", DEMO, "42"));
        assertEquals(0, notifications().size());

        // The nudge id becomes the notification id, which is why this one is looked up as 42.
        deliver(message("draranix::new", DEMO, "42"));
        Notification shown = notifications().getNotification(42);
        assertEquals("Ana Souza", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Any news on my order?", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Any news on my order?", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // No small icon was set, so the app's launcher icon is used.
        assertEquals(context().getApplicationInfo().icon, shown.getSmallIcon().getResId());
        // A tap opens ReceiverActivity with the conversation key, and a swipe goes to
        // MessageReceiver.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ReceiverActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("1001::acc_demo", click.getStringExtra("conversation_key"));
        assertEquals(MessageReceiver.class.getName(), shadowOf(shown.deleteIntent).getSavedIntent().getComponent().getClassName());

        // A dismiss for the same uid and nudge id cancels the notification.
        deliver(message("draranix::dismiss", DEMO, "42"));
        assertEquals(0, notifications().size());
    }

    @Test
    @Config(shadows = StartActivitiesRecorded.class)
    public void tapOpensTheLaunchActivityWithTheExtrasElseTheLauncherAndSwipeIsTaken() throws Exception {
        signedInAndStarted();
        deliver(message("draranix::new", DEMO, "42"));
        // A newer notification for another conversation does not change what the older one's tap and swipe carry.
        Map<String, String> newer = message("draranix::new", DEMO, "44");
        newer.put("conversation_key", "1007::acc_demo");
        newer.put("notification_key", "group-9");
        deliver(newer);
        Notification shown = notifications().getNotification(42);
        // Swiping the older notification sends its delete intent. Idling the main looper lets
        // MessageReceiver run, and its log must name group-7, not the newer group-9.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Ns::MessageReceiver").stream()
                .anyMatch(log -> log.msg.equals("Sending dismissal to: group-7")));
        // The tap starts the payload's android_launch_activity, Login, instead of the launcher
        // activity.
        Intent login = tap(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class, login).setup();
        ((EditText) screen.get().findViewById(R.id.email)).setText(DEMO);
        ((EditText) screen.get().findViewById(R.id.password)).setText(AppUnderTest.DEMO_PASSWORD);
        screen.get().findViewById(R.id.login).performClick();
        // After sign-in, Login starts the conversation screen from the extras the tap carried; the
        // title check confirms the right conversation loaded.
        AppUnderTest.waitFor("the conversation to open", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        ActivityController<Message> conversation = AppUnderTest.follow(screen.get(), Message.class);
        AppUnderTest.waitFor("the conversation's customer", () -> "Ana Souza".equals(
                ((TextView) conversation.get().findViewById(R.id.toolbar_title)).getText().toString()));

        // A missing launch activity and a class that does not exist both fall back to
        // SplashScreen, still carrying the conversation key.
        for (String launch : new String[] {null, "messenger.NoSuchActivity"}) {
            Map<String, String> data = message("draranix::new", DEMO, "43");
            data.put("android_launch_activity", launch);
            deliver(data);
            Intent launcher = tap(shadowOf(notifications().getNotification(43).contentIntent).getSavedIntent());
            assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
            assertEquals("1001::acc_demo", launcher.getStringExtra("conversation_key"));
        }
    }

    @Test
    public void smallIconAndColourSettingsApplyToTheNextNotificationUntilCleared() throws Exception {
        signedInAndStarted();
        DraranixClient client = DraranixUtils.getInstance(context()).getDraranixClient();
        client.setNotificationSmallIcon(R.mipmap.draranix);
        client.setNotificationSmallIconColor(0xFF673AB7);
        // Setting colour 0 after a real colour keeps the earlier colour, as the first
        // notification's assertion shows.
        client.setNotificationSmallIconColor(0);
        deliver(message("draranix::new", DEMO, "1"));
        assertEquals(R.mipmap.draranix, notifications().getNotification(1).getSmallIcon().getResId());
        assertEquals(0xFF673AB7, notifications().getNotification(1).color);

        // After both are cleared, the next notification reverts to the app icon and the default
        // colour.
        client.clearNotificationSmallIcon();
        client.clearNotificationSmallIconColor();
        deliver(message("draranix::new", DEMO, "2"));
        assertEquals(context().getApplicationInfo().icon, notifications().getNotification(2).getSmallIcon().getResId());
        assertEquals(Notification.COLOR_DEFAULT, notifications().getNotification(2).color);
    }

    @Test
    public void withNoSubscriberTheVisitorsMessagesShowAndUidsMatchInAnyCase() throws Exception {
        // No sign-in here, so initialize(null) stores a visitor uid instead of a subscriber uid.
        DraranixUtils.getInstance(context()).getDraranixClient().initialize(null);
        AppUnderTest.waitFor("the visitor uid stored", () -> !stored("draranix::visitor_uid").isEmpty());
        String visitor = stored("draranix::visitor_uid");
        // The upper-case uid still matches, so the uid comparison ignores case.
        deliver(message("draranix::new", visitor.toUpperCase(), "5"));
        assertEquals(1, notifications().size());
        // An empty sender id is not shown even with a matching uid, so there is no notification 6.
        deliver("", message("draranix::new", visitor, "6"));
        assertNull(notifications().getNotification(6));
    }

    /** Robolectric drops what TaskStackBuilder starts (startActivitiesAsUser); this starts each so it is recorded. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class StartActivitiesRecorded extends ShadowContextImpl {
        /**
         * The real context being shadowed, used to call its own startActivity for each intent.
         */
        @RealObject
        private Context real;

        @Implementation
        protected void startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
            // Starting each intent separately lets getNextStartedActivity see it.
            for (Intent intent : intents) {
                real.startActivity(intent, options);
            }
        }
    }

    private void signedInAndStarted() throws Exception {
        app.signIn(DEMO, AppUnderTest.DEMO_PASSWORD);
        AppUnderTest.startAtSplash(Inbox.class);
        // Deliveries are matched against this stored subscriber uid, so tests wait until it holds
        // the demo uid.
        AppUnderTest.waitFor("the subscriber uid stored", () -> DEMO.equals(stored("draranix::subscriber_uid")));
    }

    /**
     * Carries every field a shown notification uses; the launch activity Login and the group key
     * group-7 are what the tap test relies on.
     */
    private static Map<String, String> message(String type, String uid, String nudgeId) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_type", type);
        data.put("subscriber_uid", uid);
        data.put("nudge_id", nudgeId);
        data.put("notification_title", "Ana Souza");
        data.put("notification_text", "Any news on my order?");
        data.put("notification_key", "group-7");
        data.put("android_launch_activity", Login.class.getName());
        data.put("conversation_key", "1001::acc_demo");
        return data;
    }

    /** The push system hands the message to the app's messaging service. */
    private static void deliver(String from, Map<String, String> data) {
        // Builds a fresh service instance for each delivery and passes the sender id as the
        // RemoteMessage's from.
        Robolectric.buildService(MessageProcessor.class).create().get().onMessageReceived(new RemoteMessage(from, data));
    }

    private static void deliver(Map<String, String> data) {
        // A non-empty sender id for every test that is not about the sender.
        deliver("100000000001", data);
    }

    /** Opens ReceiverActivity as a tap on the notification does; returns what it started. */
    private static Intent tap(Intent click) {
        ReceiverActivity receiver = Robolectric.buildActivity(ReceiverActivity.class, click).setup().get();
        // ReceiverActivity finishes itself as soon as it has forwarded the tap.
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity();
    }

    private static String stored(String key) {
        // The same preferences file the SDK stores its keys in; a missing key reads as an empty
        // string.
        return context().getSharedPreferences("com.draranix.gcmclient.prefs", Context.MODE_PRIVATE).getString(key, "");
    }

    private static ShadowNotificationManager notifications() {
        // Shadow of the real manager, so tests can read posted notifications by id.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
