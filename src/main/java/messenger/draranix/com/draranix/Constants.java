package messenger.draranix.com.draranix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by the whole app: the private preferences file, network state, toasts and
 * logs, the basic REST headers, typefaces, drawables, random ids and conversation key parsing.
 */
public class Constants {

    private static final String PREFERENCES_NAME = "messenger.draranix.prefs";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The app's private preferences file (sign-in email, token and stored counts live here).
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLog(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * A new mutable map on each call, so callers can add their own headers.
     */
    public static Map<String, String> getBasicHttpHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return headers;
    }

    public static Typeface getMeLightRoboto(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getMeThinRoboto(Context context) {
        return Typeface.create("sans-serif-thin", Typeface.NORMAL);
    }

    public static Typeface getMeRegularRoboto(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Drawable getMeDrawable(int resId, Context context) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * That many random lower-case hex characters.
     */
    public static String getRandomHexString(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append(HEX_DIGITS[RANDOM.nextInt(16)]);
        }
        return builder.toString();
    }

    /**
     * The conversation id inside a key such as "id::api_key": the part before the first "::", or
     * the whole key when it has none (so an id comes back unchanged).
     */
    public static String parseForConversationKey(String key) {
        if (key == null) {
            return null;
        }
        int index = key.indexOf("::");
        return index >= 0 ? key.substring(0, index) : key;
    }
}
