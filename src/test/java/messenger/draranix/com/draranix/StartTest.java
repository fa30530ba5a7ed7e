/*
 * Robolectric tests of what the splash screen does once its 3000 ms delay has passed on the main
 * looper clock. With no stored token it starts Login. With stored credentials it starts Inbox, and
 * the server records a Returned activity for the demo subscriber. With credentials but no active
 * network it stays on screen, shows a connectivity message and starts nothing.
 */
package messenger.draranix.com.draranix;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import inbox.Inbox;
import testsupport.AppUnderTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public AppUnderTest app = new AppUnderTest();

    @Test
    public void withNoStoredTokenLoginOpensAfterTheSplashDelay() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Advances the looper clock by the splash delay so the delayed start runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Building Login from the captured intent checks that it can be created and set up as it
        // was launched.
        Robolectric.buildActivity(Login.class, next).setup();
    }

    @Test
    public void withAStoredTokenTheSubscriberIsIdentifiedTrackedAndInboxOpens() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        AppUnderTest.startAtSplash(Inbox.class);
        // Polls the vendor activity list for an event named Returned whose subscriber uid is the
        // demo email; JSON errors are rethrown so a malformed answer fails at once instead of
        // waiting out the timeout.
        AppUnderTest.waitFor("a Returned activity of the signed-in subscriber", () -> {
            try {
                JSONArray activities = app.server.vendorActivities();
                for (int i = 0; i < activities.length(); i++) {
                    if (activities.getJSONObject(i).getString("event").equals("Returned")
                            && activities.getJSONObject(i).getJSONObject("subscriber").optString("uid").equals(AppUnderTest.DEMO_EMAIL)) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The subscriber must exist as well, so it was identified and not only tracked.
        assertNotNull(app.server.vendorSubscriber(AppUnderTest.DEMO_EMAIL));
    }

    @Test
    public void withAStoredTokenAndNoNetworkTheSplashShowsItsConnectivityMessage() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash treats the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TextView message = (TextView) splash.get().findViewById(R.id.splashMessage);
        assertEquals("Oops! Messenger couldn't connect. Check your internet connection and try again.", message.getText().toString());
        // Nothing is started and the splash is not finishing, so the message stays on screen.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(splash.get().isFinishing());
    }
}
