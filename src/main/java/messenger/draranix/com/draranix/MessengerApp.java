/*
 * Sets up the process at start: crash reporting, the tracking client, the cache and the settings
 * list. It then starts a repeating "online" PUT for the signed-in user every 300000 ms, which is
 * five minutes. Static label lists for the settings and profile screens are built lazily by the
 * initiate methods, and their getters return null until the matching method has run. onCreate also
 * fills the static context and serviceDelegate, which the timed runnable and generateHeader read
 * later.
 */
package messenger.draranix.com.draranix;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.LruCacheUtil;
import utils.DraranixUtils;
import utils.UserCredentialsUtil;

public class MessengerApp extends Application implements ServiceDelegate {
    private static UserCredentialsUtil util;
    private static ArrayList<String> visitorProfileList;
    private static ArrayList<String> settingsList;
    private static ArrayList<String> subscriberProfilePropertiesList;
    private static ArrayList<String> subscriberProfileAboutList;
    private static Handler onlineHandler;
    private static Context context;
    private static ServiceDelegate serviceDelegate;
    /**
     * Each run sends {"online":true} with the stored credentials in the headers, then schedules
     * itself again. When the network is down at a run, nothing is reposted, so pings stop until
     * callInformOnline is called again.
     */
    private static Runnable informOnline = new Runnable() {
        @Override
        public void run() {
            if(Constants.isNetworkAvailable(context)){
                // Responses go to this Application's empty delegate callbacks, so their contents
                // are not used. No PUT is sent while the signed-in user's id is unknown.
                String userId = UserCredentialsUtil.getInstance(context).getUserId();
                if(userId != null){
                    ServiceCall.callPut(new ServiceHandler(serviceDelegate), "https://api.backend.example/inbox/users/" + userId, context, null, gernerateRequest(), generateHeader());
                }
                // 300000 ms is 5 × 60 × 1000, so the pings are five minutes apart.
                onlineHandler.postDelayed(informOnline, 300000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics has to be set up before addUserToCrashlytics(null) below sets a user
        // identifier.
        Fabric.with(this, new Crashlytics());
        DraranixUtils.getInstance(getApplicationContext()).getDraranixClient(); // initialization
        // Must be assigned before addUserToCrashlytics(null), which reads this static field.
        util = UserCredentialsUtil.getInstance(this);
        addUserToCrashlytics(null);
        LruCacheUtil.getInstance(this).setUpCache();
        initiateSettingList();
        // Both statics are read by informOnline and generateHeader, so they are set before
        // callInformOnline schedules the first run.
        serviceDelegate = this;
        context = this;
        callInformOnline();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * With null, it falls back to the stored credentials and tags the stored email only when a
     * stored token is non-empty, meaning a sign-in happened earlier. With an email, as Login
     * passes after sign-in, it uses that email directly.
     */
    public static void addUserToCrashlytics(String email) {
        if(email == null){
            String storedToken = util.getStoredToken();
            if(!storedToken.isEmpty()){
                Crashlytics.setUserIdentifier(util.getStoredEmailId());
            }
        } else{
            Crashlytics.setUserIdentifier(email);
        }
    }

    /**
     * The single "Logout" row is what SettingsAdapter shows, and Settings treats a tap on any row
     * as logout.
     */
    private static void initiateSettingList() {
        if(settingsList == null){
            settingsList = new ArrayList<>();
            settingsList.add("Logout");
        }
    }

    public static ArrayList<String> getSettingList() {
        return settingsList;
    }

    /**
     * The null check keeps one shared list of 18 labels, so repeated calls add nothing;
     * getVisitorProfileList returns null until this has run.
     */
    public static void initiateVisitorProfileList(){
        if(visitorProfileList == null){
            visitorProfileList = new ArrayList<>();
            visitorProfileList.add("LAST HEARD FROM");
            visitorProfileList.add("LAST CONTACTED");
            visitorProfileList.add("CITY");
            visitorProfileList.add("REGION");
            visitorProfileList.add("COUNTRY");
            visitorProfileList.add("IP ADDRESS");
            visitorProfileList.add("TIME ZONE");
            visitorProfileList.add("DEVICE");
            visitorProfileList.add("OPERATION SYSTEM");
            visitorProfileList.add("BROWSER");
            visitorProfileList.add("BROWSER VERSION");
            visitorProfileList.add("LANGUAGE");
            visitorProfileList.add("REFERENCE");
            visitorProfileList.add("SOURCE");
            visitorProfileList.add("MEDIUM");
            visitorProfileList.add("TERM");
            visitorProfileList.add("CAMPAIGN");
            visitorProfileList.add("CONTENT");
        }
    }

    /**
     * Builds both subscriber lists, 22 "about" labels and 8 property labels, each only once.
     */
    public static void initiateSubscriberProfileList(){
        initiateSubscriberProfileAboutList();
        initiateSubscriberProfilePropertiesList();
    }

    private static void initiateSubscriberProfileAboutList() {
        if(subscriberProfileAboutList == null){
            subscriberProfileAboutList = new ArrayList<>();
            subscriberProfileAboutList.add("LAST SEEN");
            subscriberProfileAboutList.add("LAST CONTACT");
            subscriberProfileAboutList.add("LAST HEARD FROM");
            subscriberProfileAboutList.add("LAST OPENED");
            subscriberProfileAboutList.add("LAST CLICKED");
            subscriberProfileAboutList.add("USER ID");
            subscriberProfileAboutList.add("SIGNED UP AT");
            subscriberProfileAboutList.add("CREATED");
            subscriberProfileAboutList.add("LAST UPDATED");
            subscriberProfileAboutList.add("BROWSER");
            subscriberProfileAboutList.add("BROWSER VERSION");
            subscriberProfileAboutList.add("LANGUAGE");
            subscriberProfileAboutList.add("COUNTRY");
            subscriberProfileAboutList.add("CITY");
            subscriberProfileAboutList.add("IP ADDRESS");
            subscriberProfileAboutList.add("DEVICE TYPE");
            subscriberProfileAboutList.add("LATITUDE");
            subscriberProfileAboutList.add("LONGITUDE");
            subscriberProfileAboutList.add("OPERATING SYSTEM");
            subscriberProfileAboutList.add("REGION");
            subscriberProfileAboutList.add("TIME ZONE");
            subscriberProfileAboutList.add("REFERRER");
        }
    }


    private static void initiateSubscriberProfilePropertiesList() {
        if(subscriberProfilePropertiesList == null){
            subscriberProfilePropertiesList = new ArrayList<>();
            subscriberProfilePropertiesList.add("ACCOUNT");
            subscriberProfilePropertiesList.add("INTEGRATED SITE");
            subscriberProfilePropertiesList.add("INVITED BY");
            subscriberProfilePropertiesList.add("ID");
            subscriberProfilePropertiesList.add("OFFER");
            subscriberProfilePropertiesList.add("PLAN");
            subscriberProfilePropertiesList.add("SOURCE LIB");
            subscriberProfilePropertiesList.add("SUBSCRIBER COUNT");
        }
    }

    /**
     * Returns the shared list itself, not a copy, so a caller's change is seen by every other user
     * of it.
     */
    public static ArrayList<String> getVisitorProfileList() {
        return visitorProfileList;
    }

    public static ArrayList<String> getSubscriberProfileAboutList() {
        return subscriberProfileAboutList;
    }

    public static ArrayList<String> getSubscriberProfilePropertiesList() {
        return subscriberProfilePropertiesList;
    }

    /**
     * The Handler is created lazily on the calling thread's looper, which is the main thread when
     * called from onCreate. The first ping goes out 300000 ms after this call, not at once.
     */
    public static void callInformOnline() {
        if(onlineHandler == null){
            onlineHandler = new Handler();
        }
        onlineHandler.postDelayed(informOnline, 300000);
    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {

    }

    @Override
    public void onDataError(JSONObject dataReceived) {

    }

    /**
     * The body is always {"online":true}.
     */
    private static String gernerateRequest(){
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("online", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody.toString();
    }

    /**
     * Returns null because the online PUT passes its headers directly from generateHeader instead
     * of asking the delegate.
     */
    @Override
    public Map<String, String> generateHttpHeaderRequest() {
        return null;
    }

    /**
     * Reads the stored email and token on each call, so a sign-in made after start shows up in the
     * next ping.
     */
    private static Map<String, String> generateHeader() {
        Map<String, String> header = Constants.getBasicHttpHeaders();
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email", util.getStoredEmailId());
        header.put("X-User-Token", util.getStoredToken());
        return header;
    }
}
