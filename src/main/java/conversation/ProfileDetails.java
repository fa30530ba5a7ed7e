/*
 * Activity that shows the profile of a conversation's subscriber. onCreate parses the conversation
 * JSON from the launching intent and picks one of three endpoints: lead lookup, visitor record or
 * subscriber properties. The choice depends on the subscriber's is_visitor flag and lead_key, and
 * the GET is then started with the stored user credentials. A reply whose body parses as a JSON
 * object hides the loading layout and hands the profile, conversation and flags to
 * ProfileDetailsAdapter. A failed call or an unparsable body shows an error message instead.
 */
package conversation;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import messenger.draranix.com.draranix.BaseAppCompatActivity;
import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.MessengerApp;
import messenger.draranix.com.draranix.R;
import messenger.draranix.com.draranix.ServiceCall;

import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.RecyclerVerticalSpaceDecoration;
import utils.ToolbarUtil;
import utils.UserCredentialsUtil;

public class ProfileDetails extends BaseAppCompatActivity implements ServiceDelegate {

    private static final String TAG = "ProfileDetails";
    /**
     * Parsed reply body; set only in onDataReceived and read when the adapter is built.
     */
    private JSONObject profileDetails;
    private JSONObject chosenConversation;
    private RecyclerView profileRecycler;
    private ToolbarUtil toolbarUtil;
    private RelativeLayout downloadLayout;
    /**
     * True only when a visitor has a non-null lead_key, meaning the profile was fetched by that
     * key.
     */
    private boolean isLead = false;
    /**
     * Static, so all instances of this activity share the value; onCreate sets it before the
     * request and the adapter receives it when built.
     */
    private static boolean isVisitor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        toolbarUtil = new ToolbarUtil(this);
        toolbarUtil.applyCustomToolBar();
        toolbarUtil.setTitle("Profile Details");
        toolbarUtil.setHomeAsUp();

        downloadLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
        downloadLayout.setVisibility(View.VISIBLE);
        profileRecycler = (RecyclerView) findViewById(R.id.profile_recycler);

        // Expected to be the conversation as a JSON string. If parsing or any required subscriber
        // field fails, the catch below logs it, no request is sent and the loading layout stays
        // visible.
        String conversation = getIntent().getStringExtra("chosenConversation");

        try {
            chosenConversation = new JSONObject(conversation);

            // org.json getBoolean also accepts the strings "true" and "false"; any other value, or
            // a missing key, throws.
            isVisitor = chosenConversation.getJSONObject("subscriber").getBoolean("is_visitor");

            JSONObject subscriber = chosenConversation.getJSONObject("subscriber");
            String id = subscriber.getString("id");
            String url;
            if(isVisitor) {
                //check if there is a lead key, if yes - fetch with lead key else - visitor key
                if(subscriber.has("lead_key") && !subscriber.isNull("lead_key")) {
                    id = subscriber.getString("lead_key");
                    url = "https://api.inbox-service.example/leads?lead_key=%s";
                    isLead = true;
                } else {
                    url = "https://api.inbox-service.example/visitors/%s";
                }

                MessengerApp.initiateVisitorProfileList();
            } else {
                url = "https://api.inbox-service.example/subscribers/%s/properties";
                MessengerApp.initiateSubscriberProfileList();
            }

            // Example: an id of "a b&c" becomes "a+b%26c", so characters such as & cannot split
            // the query. If encoding fails, the catch keeps the raw id.
            try {
                //the id is used inside the url, so it is encoded
                id = URLEncoder.encode(id, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // No dataNeedBack is passed, because the callbacks rely on this activity's own fields.
            ServiceCall.callGet(new ServiceHandler(this), String.format(url, id), ProfileDetails.this,
                    null, generateHttpHeaderRequest());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {
        Constants.showLog(TAG, "Profile details -- " + dataReceived);
        try {
            String details = dataReceived.optString("response");

            // The response must be a JSON object. Otherwise the error is shown as for a failed
            // request and no list is built.
            profileDetails = new JSONObject(details);

            downloadLayout.setVisibility(View.GONE);

            initializeRecycler();
        } catch (JSONException e) {
            e.printStackTrace();
            onDataError(dataReceived);
        }
    }

    /**
     * Shared by failed calls and unparsable replies: it hides the progress bar, shows a fixed
     * message and builds no list.
     */
    @Override
    public void onDataError(JSONObject dataReceived) {
        Constants.showLog(TAG, "Profile details -- " + dataReceived);
        TextView message = (TextView) findViewById(R.id.message);
        ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
        bar.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        message.setText("Oops, looks like an error. Let's try again");
    }

    /**
     * Vertical list with fixed size and 15-unit spacing. The adapter receives isVisitor and
     * isLead, which decide the heading title and the row count.
     */
    public void initializeRecycler() {

        profileRecycler.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        profileRecycler.setLayoutManager(linearLayoutManager);
        profileRecycler.addItemDecoration(new RecyclerVerticalSpaceDecoration(15));

        ProfileDetailsAdapter profileDetailsAdapter = new ProfileDetailsAdapter(this, profileDetails, chosenConversation, isVisitor, isLead);
        profileRecycler.setAdapter(profileDetailsAdapter);

    }

    @Override
    public Map<String, String> generateHttpHeaderRequest() {

        Map<String, String> header = Constants.getBasicHttpHeaders();

        UserCredentialsUtil userCredentialsUtil = UserCredentialsUtil.getInstance(ProfileDetails.this);
        header.put("X-User-Email", userCredentialsUtil.getStoredEmailId());
        header.put("X-User-Token", userCredentialsUtil.getStoredToken());

        return header;
    }

}
