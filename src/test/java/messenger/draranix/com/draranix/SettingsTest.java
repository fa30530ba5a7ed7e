/*
 * Robolectric tests of logout from the Settings screen and of the periodic online ping. The logout
 * test signs in and starts the app at its splash until Inbox shows. It waits for the inbox list,
 * the Pusher connection and a registration contact on the vendor subscriber, then opens Settings
 * through the drawer and taps its first row. It then checks that the token, the data holders and
 * the realtime connection were reset and that Login was started. The ping test advances the main
 * looper clock in five-minute steps and checks that user 3 is marked online again after being set
 * offline.
 */
package messenger.draranix.com.draranix;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import conversation.ConversationDataHolder;
import inbox.Inbox;
import inbox.InboxDataHolder;
import testsupport.AppUnderTest;
import utils.PusherUtils;
import utils.UserCredentialsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppUnderTest app = new AppUnderTest();

    /**
     * Scans the demo subscriber's contacts for one whose contact_type is android_registration_id;
     * any lookup or JSON error counts as not registered, so waitFor polls again instead of the
     * test failing.
     */
    private boolean registeredAtTheVendor() {
        try {
            JSONArray contacts = app.server.vendorSubscriber(AppUnderTest.DEMO_EMAIL).getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                if (contacts.getJSONObject(i).getString("contact_type").equals("android_registration_id")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void logoutFromSettingsClearsTheSignInAndOpensLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        // All three must hold before Settings opens, so the later checks on a removed registration
        // and a dropped connection show a change made by logout.
        AppUnderTest.waitFor("the inbox, the realtime connection and the SDK registration", () ->
                !InboxDataHolder.getInstance(context).getInboxList().isEmpty()
                        && PusherUtils.getPusherInstance(context).getPusherConnectionState() && registeredAtTheVendor());
        // Kept so the assertNotSame checks below can prove logout put new holder instances in
        // place.
        InboxDataHolder inboxHolder = InboxDataHolder.getInstance(context);
        InboxDataHolder otherHolder = InboxDataHolder.getOtherInboxInstance(context);
        ConversationDataHolder conversationHolder = ConversationDataHolder.getInstance(context, null);

        ((NavigationView) inbox.get().findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.inbox_settings, 0);
        // Settings covers Inbox as on a device: Inbox pauses, Settings starts, Inbox stops.
        inbox.pause();
        ActivityController<Settings> settings = AppUnderTest.follow(inbox.get(), Settings.class);
        inbox.stop();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = (RecyclerView) settings.get().findViewById(R.id.settings_recycler);
        // Row 0 of the settings list is the one that logs out here; it is tapped through touch
        // dispatch so the list's own touch handling runs.
        tap(rows, rows.getChildAt(0));
        assertTrue(settings.get().isFinishing());
        settings.pause();

        // Removal at the vendor is polled, and the remaining checks run only after it has
        // happened.
        AppUnderTest.waitFor("the registration to be removed at the vendor", () -> !registeredAtTheVendor());
        // The Login intent is read from the Inbox activity, not from Settings, so Inbox is the one
        // that starts it.
        Intent next = shadowOf(inbox.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(inbox.get().isFinishing());
        assertTrue(UserCredentialsUtil.getInstance(context).getStoredToken().isEmpty());
        assertNotSame(inboxHolder, InboxDataHolder.getInstance(context));
        assertNotSame(otherHolder, InboxDataHolder.getOtherInboxInstance(context));
        assertNotSame(conversationHolder, ConversationDataHolder.getInstance(context, null));
        assertFalse(PusherUtils.getPusherInstance(context).getPusherConnectionState());
    }

    /**
     * Sends DOWN and then UP 50 ms later at the row's centre, in the list's coordinates because
     * getX and getY are relative to the parent; a row at y 0 with height 96 is tapped at y 48.
     */
    private static void tap(View list, View row) {
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theAppMarksTheSignedInUserOnlineEveryFiveMinutesWhileTheNetworkIsUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Signs in as user 3 and keeps the token for the PUT below.
        String token = app.signIn("sam@messenger.test", "sam-password");
        AppUnderTest.startAtSplash(Inbox.class);
        // The clock is advanced only once the user id is stored, since the ping is checked for
        // that id.
        AppUnderTest.waitFor("the user's details", () -> "3".equals(UserCredentialsUtil.getInstance(context).getUserId()));
        // Moves the paused main looper clock on five minutes so work posted with that delay runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AppUnderTest.waitFor("the first online ping", () -> app.server.isUserOnline("3"));
        // Only the signed-in user is marked; user 2 stays offline.
        assertFalse(app.server.isUserOnline("2"));
        // Marks user 3 offline through the API so the next ping can be seen setting it back to
        // online.
        app.call("PUT", "/inbox/users/3", "{\"online\":false}", "sam@messenger.test", token);
        assertFalse(app.server.isUserOnline("3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AppUnderTest.waitFor("the next online ping", () -> app.server.isUserOnline("3"));
    }
}
