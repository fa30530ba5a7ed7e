/*
 * Tests the sign-in screen. Each test types credentials into the form and clicks the login button
 * or presses Enter, then waits for a toast or for the screen to finish. The checks cover the order
 * of the local validation, the server's refusals, the credentials stored after a sign-in, and
 * which screen opens next, including the conversation carried in from a notification. The last
 * test drives the data and error callbacks directly.
 */
package messenger.draranix.com.draranix;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import conversation.Message;
import inbox.Inbox;
import testsupport.AppUnderTest;
import utils.UserCredentialsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String GENERIC_ERROR = "Oops, looks like an error. Let's try again";
    @Rule
    public AppUnderTest app = new AppUnderTest();

    private Login login;

    private void signInWith(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /**
     * Polls, because a toast for a server reply is shown only when the reply arrives.
     */
    private void waitForToast(String text) {
        AppUnderTest.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent waitForNextScreen() {
        // The screen finishes only after a sign-in succeeds. The intent it started is read
        // afterwards.
        AppUnderTest.waitFor("Login to finish", () -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void theEmptyCheckComesBeforeTheFormatCheckAndNothingIsSent() {
        login = AppUnderTest.startAtSplash(Login.class).get();
        // Empty fields and fields holding only spaces get the credentials message, even when the
        // email is also malformed. Only a filled, malformed email gets the format message.
        signInWith("", "");
        assertEquals("Please provide all credentials", ShadowToast.getTextOfLatestToast());
        signInWith("   ", "demo-password");
        assertEquals("Please provide all credentials", ShadowToast.getTextOfLatestToast());
        signInWith("not-an-email", "  ");
        assertEquals("Please provide all credentials", ShadowToast.getTextOfLatestToast());
        signInWith("not-an-email", "demo-password");
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        // Four toasts and no started screen show that none of these attempts left the screen.
        assertEquals(4, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordGetsTheLoginDetailsMessage() {
        login = AppUnderTest.startAtSplash(Login.class).get();
        signInWith(AppUnderTest.DEMO_EMAIL, "wrong-password");
        waitForToast("Check your login details and try again");
        assertFalse(login.isFinishing());
        // A refused password stores no token and keeps the screen open.
        assertTrue(UserCredentialsUtil.getInstance(login).getStoredToken().isEmpty());
    }

    @Test
    public void theClosedBetaAccountGetsTheBetaMessageAndIsTracked() {
        login = AppUnderTest.startAtSplash(Login.class).get();
        signInWith("beta@closed.test", "beta-password");
        waitForToast("This app is in beta, message us on our website if you want to give it a spin");
        AppUnderTest.waitFor("the refused sign-in at the vendor", () -> {
            try {
                // Polls the server's recorded vendor activities for a refused-beta event whose
                // subscriber uid is the refused email.
                JSONArray activities = app.server.vendorActivities();
                for (int i = 0; i < activities.length(); i++) {
                    JSONObject activity = activities.getJSONObject(i);
                    if (activity.getString("event").equals("Beta Access Refused")
                            && activity.getJSONObject("subscriber").optString("uid").equals("beta@closed.test")) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                // The polling lambda cannot throw checked exceptions, so JSON failures are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void theDemoAccountIsStoredAndInboxOpens() {
        login = AppUnderTest.startAtSplash(Login.class).get();
        signInWith(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        Intent next = waitForNextScreen();
        assertEquals(Inbox.class.getName(), next.getComponent().getClassName());
        UserCredentialsUtil credentials = UserCredentialsUtil.getInstance(login);
        assertEquals(AppUnderTest.DEMO_EMAIL, credentials.getStoredEmailId());
        assertFalse(credentials.getStoredToken().isEmpty());
    }

    @Test
    public void enterInThePasswordFieldSignsIn() {
        login = AppUnderTest.startAtSplash(Login.class).get();
        ((EditText) login.findViewById(R.id.email)).setText(AppUnderTest.DEMO_EMAIL);
        EditText password = (EditText) login.findViewById(R.id.password);
        password.setText(AppUnderTest.DEMO_PASSWORD);
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Inbox.class.getName(), waitForNextScreen().getComponent().getClassName());
    }

    @Test
    public void aSignInFromANotificationOpensItsConversation() {
        // ReceiverActivity starts the push's android_launch_activity with the push data as extras.
        Bundle push = new Bundle();
        push.putString("android_launch_activity", Login.class.getName());
        push.putString("message_uid", "push-1");
        push.putString("conversation_key", "501");
        // The push data rides as extras on the Login intent. After the sign-in they must reach
        // Message as its conversation key and message uid.
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtras(push);
        login = Robolectric.buildActivity(Login.class, opened).setup().get();
        signInWith(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        Intent next = waitForNextScreen();
        assertEquals(Message.class.getName(), next.getComponent().getClassName());
        assertEquals("501", next.getStringExtra("conversation_key"));
        assertEquals("push-1", next.getStringExtra("message_uid"));
    }

    @Test
    public void repliesWithoutA401Or403GetTheGenericMessage() throws Exception {
        login = AppUnderTest.startAtSplash(Login.class).get();
        // Pointing the server at port 1 on the loopback address makes the connection fail, which
        // must give the generic message.
        System.setProperty("messenger.server", "http://127.0.0.1:1");
        signInWith(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        waitForToast(GENERIC_ERROR);
        // A reply whose token is empty gets its own message rather than the generic one.
        login.onDataReceived(new JSONObject().put("response", "{\"X-User-Email\":\"a@b.c\",\"X-User-Token\":\"\"}"));
        assertEquals("Oops, a problem occurred. Please try again...", ShadowToast.getTextOfLatestToast());
        // Any error code other than 401 or 403, such as 500, gets the generic message, and the
        // screen stays open.
        login.onDataError(new JSONObject().put("responseCode", 500));
        assertEquals(GENERIC_ERROR, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
