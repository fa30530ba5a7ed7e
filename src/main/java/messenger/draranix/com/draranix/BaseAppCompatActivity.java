package messenger.draranix.com.draranix;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's signed-in screens. It counts its started activities, so isAnyActivityVisible
 * tells whether any of them is on screen, and it sends the local broadcast "dataRefreshOnResume"
 * when one of them starts after the app had been in the background.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    private static final String TAG = "BaseAppCompatActivity";

    /** True while at least one of these activities is started. */
    protected static boolean isAnyActivityVisible;

    private static int startedActivities;
    private static boolean wentToBackground;

    @Override
    protected void onStart() {
        startedActivities++;
        isAnyActivityVisible = true;
        super.onStart();
        // The first start of the app sends nothing: the screen loads its data itself.
        if (startedActivities == 1 && wentToBackground) {
            wentToBackground = false;
            Constants.showLog(TAG, "app back in the foreground, asking for a refresh");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("dataRefreshOnResume"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startedActivities > 0) {
            startedActivities--;
        }
        isAnyActivityVisible = startedActivities > 0;
        // A screen rotating stops and starts again at once; that is not leaving the app.
        if (!isAnyActivityVisible && !isChangingConfigurations()) {
            wentToBackground = true;
        }
    }
}
