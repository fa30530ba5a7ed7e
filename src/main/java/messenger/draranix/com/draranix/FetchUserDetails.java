/*
 * Runs a chain of GET requests in which each successful step sends the next from onDataReceived.
 * Each response is parsed, stored and announced. ServiceHandler calls onDataReceived only for a
 * 2xx status, so the step name returned in the result selects the branch. An error status or a
 * malformed body ends the chain at that step. fetchOnlyCountDetails enters the chain at its last
 * step.
 */
package messenger.draranix.com.draranix;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.UserCredentialsUtil;

/**
 * Fetches the signed-in user's details, then the team members, then the counts (each step needs
 * the one before it in UserCredentialsUtil), storing each and sending the local broadcasts
 * "userDetails", "teamMembers" and "countDetails"; any failure sends "userCredentialsFetchFail".
 * The "dataNeedBack" of each request names its step.
 */
public class FetchUserDetails implements ServiceDelegate {
    private static final String TAG = "FetchUserDetails";
    private static final String USER_DETAILS_URL = "https://api.messenger.example/inbox/users/me";
    private static final String TEAM_MEMBERS_URL = "https://api.messenger.example/inbox/users";
    private static final String COUNT_DETAILS_URL = "https://api.messenger.example/inbox/conversations/count";

    private static final String STEP_USER_DETAILS = "userDetails";
    private static final String STEP_TEAM_MEMBERS = "teamMembers";
    private static final String STEP_COUNT_DETAILS = "countDetails";

    private Context context;

    public FetchUserDetails(Context context) {
        this.context = context;
    }

    /**
     * User details, then team members, then counts.
     */
    public void fetchUserDetails() {
        // Starts the chain only; the team members and count requests are sent later, from
        // onDataReceived, once the step before them has been stored.
        ServiceCall.callGet(new ServiceHandler(this), USER_DETAILS_URL, context, STEP_USER_DETAILS, generateHttpHeaderRequest());
    }

    public void fetchOnlyCountDetails() {
        // The count response goes through the same branch as in the full chain, so it is stored
        // and broadcast but starts no further request.
        fetchCountDetails();
    }

    private void fetchTeamMembers() {
        ServiceCall.callGet(new ServiceHandler(this), TEAM_MEMBERS_URL, context, STEP_TEAM_MEMBERS, generateHttpHeaderRequest());
    }

    private void fetchCountDetails() {
        ServiceCall.callGet(new ServiceHandler(this), COUNT_DETAILS_URL, context, STEP_COUNT_DETAILS, generateHttpHeaderRequest());
    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived);
        // optString gives "" when the key is absent, so a result without a known step matches no
        // branch and sends no broadcast at all.
        String step = dataReceived.optString("dataNeedBack");
        String response = dataReceived.optString("response");
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
        try {
            if (step.equals(STEP_USER_DETAILS)) {
                // Parsed here first so a malformed body counts as a failure.
                new JSONObject(response);
                util.storeUserDetails(response);
                sendBroadcast(STEP_USER_DETAILS);
                fetchTeamMembers();
            } else if (step.equals(STEP_TEAM_MEMBERS)) {
                // The team members body must be a JSON array, unlike the other two bodies, which
                // must be objects.
                new JSONArray(response);
                util.storeTeamMembers(response);
                sendBroadcast(STEP_TEAM_MEMBERS);
                fetchCountDetails();
            } else if (step.equals(STEP_COUNT_DETAILS)) {
                new JSONObject(response);
                util.storeCountDetails(response);
                // The counts are kept twice, through both store methods, and the broadcast goes
                // out only after both have run.
                util.storeCountDetailsInSp(response);
                sendBroadcast(STEP_COUNT_DETAILS);
            }
        } catch (JSONException e) {
            // The chain stops here: later steps are never requested.
            e.printStackTrace();
            sendBroadcast("userCredentialsFetchFail");
        }
    }

    @Override
    public void onDataError(JSONObject dataReceived) {
        Constants.showLog(TAG, "data error - " + dataReceived);
        // Reached for a non-2xx status of any step, or when no connection was made; no further
        // step is requested.
        sendBroadcast("userCredentialsFetchFail");
    }

    private void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    @Override
    public Map<String, String> generateHttpHeaderRequest() {
        // A new map on each call, so adding the two user headers leaves the shared defaults
        // untouched.
        Map<String, String> header = Constants.getBasicHttpHeaders();
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email", util.getStoredEmailId());
        header.put("X-User-Token", util.getStoredToken());
        return header;
    }
}
