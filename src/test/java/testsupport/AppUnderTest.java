package testsupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import messenger.draranix.com.draranix.SplashScreen;
import org.json.JSONObject;
import standin.StandInServer;
import utils.PusherUtils;
import utils.UserCredentialsUtil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh stand-in server for each test, the app pointed at it by the server setting, and the app's
 * process-wide singletons forgotten afterwards (Robolectric keeps static state between tests).
 */
public class AppUnderTest extends ExternalResource {
    public static final String DEMO_EMAIL = "demo@messenger.test";
    public static final String DEMO_PASSWORD = "demo-password";
    private static final String[] SINGLETON_HOLDERS = {"com.draranix.api.DraranixClient", "com.draranix.api.SubscriberClient",
            "conversation.ConversationDataHolder", "conversation.conversationUtils.MessegeRecyclerUtil", "inbox.InboxDataHolder",
            "utils.UserCredentialsUtil", "utils.DraranixUtils", "utils.PusherUtils", "utils.LruCacheUtil",
            "messenger.draranix.com.draranix.BaseAppCompatActivity", "android.support.v4.content.LocalBroadcastManager"};
    public StandInServer server;

    @Override
    protected void before() {
        server = StandInServer.start();
        System.setProperty("messenger.server", server.httpBase());
        System.setProperty("messenger.realtime", server.realtimeBase());
        // The Application was made before this rule ran and built the SDK client for the last address.
        forgetSingletons();
    }

    @Override
    protected void after() {
        PusherUtils.getPusherInstance(RuntimeEnvironment.getApplication()).clearPusherUtils();
        server.stop();
        forgetSingletons();
    }

    private static void forgetSingletons() {
        try {
            for (String name : SINGLETON_HOLDERS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Robolectric drops final from LocalBroadcastManager's lock, an Object that must stay.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() != Object.class) {
                        field.setAccessible(true);
                        Class<?> type = field.getType();
                        field.set(null, type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Signs in at the stand-in and stores the credentials, as Login does on success. */
    public String signIn(String email, String password) throws Exception {
        JSONObject user = new JSONObject().put("email", email).put("password", password);
        JSONObject answer = new JSONObject(call("POST", "/201507/signin", new JSONObject().put("user", user).toString(), null, null));
        UserCredentialsUtil.getInstance(RuntimeEnvironment.getApplication())
                .storeLoginValidation(answer.getString("X-User-Email"), answer.getString("X-User-Token"));
        return answer.getString("X-User-Token");
    }

    /** An HTTP call to the stand-in, as a customer's widget or another team member would make it. */
    public String call(String method, String path, String body, String email, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpBase() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (email != null) {
            connection.setRequestProperty("X-User-Email", email);
            connection.setRequestProperty("X-User-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner scanner = new Scanner(connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Launches the app's start and follows it past the splash delay to the screen it opens. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startAtSplash(Class<T> expected) {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return follow(splash.get(), expected);
    }

    /** Builds and shows the activity that the given one started, which must be of the expected class. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent().getClassName() + " instead of " + expected.getName());
        }
        return Robolectric.buildActivity(expected, next).setup();
    }
}
