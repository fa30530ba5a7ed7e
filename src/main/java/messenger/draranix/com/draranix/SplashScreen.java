/*
 * Picks the first screen after a 3000 ms delay. With no stored token it opens Login. With a token
 * and a network it first sets up the subscriber with the stored email and starts tracking, then
 * opens Inbox. With a token but no network it shows a message and opens nothing.
 */
package messenger.draranix.com.draranix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import inbox.Inbox;

import utils.DraranixUtils;
import utils.UserCredentialsUtil;

public class SplashScreen extends AppCompatActivity {
    /**
     * One handler owns both posted runnables, so onDestroy can remove whichever is pending in a
     * single call.
     */
    private Handler handler = new Handler();

    /**
     * finish() keeps Back from returning to the splash screen.
     */
    public Runnable showLogin = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashScreen.this, Login.class);
            startActivity(intent);
            finish();
        }
    };

    public Runnable showInbox = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashScreen.this, Inbox.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // An empty stored token is the test for "not signed in", the same test MessengerApp uses
        // when tagging crash reports.
        if(UserCredentialsUtil.getInstance(SplashScreen.this).getStoredToken().isEmpty()){
            handler.postDelayed(showLogin, 3000L);
        } else{
            if(Constants.isNetworkAvailable(SplashScreen.this)){
                DraranixUtils draranixUtils = DraranixUtils.getInstance(SplashScreen.this);
                draranixUtils.initializeSubscriber(UserCredentialsUtil.getInstance(SplashScreen.this).getStoredEmailId());
                // These are the same calls Login makes after sign-in, except that the first flag
                // is false here.
                draranixUtils.trackWhenReady(false, false);
                handler.postDelayed(showInbox, 3000L);
            } else{
                // No runnable is posted on this path, so the screen stays until the user leaves.
                TextView splashMessage = (TextView) findViewById(R.id.splashMessage);
                 splashMessage.setText("Oops! Messenger couldn't connect. Check your internet connection and try again.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving within the delay starts no screen and frees this one.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
