package utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import messenger.draranix.com.draranix.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of the signed-in user's details, team members and counts. Email and token
 * persist in SharedPreferences; the rest lives only in memory.
 */
public class UserCredentialsUtil {

    private static UserCredentialsUtil util;
    private static final String TAG = "UserCredentialsUtil";
    private Context context;
    private JSONObject userDetails,countDetails;
    private LinkedHashMap<String, JSONObject> teamMembersMap;

    /**
     * The first Context passed is kept, and later arguments are ignored until
     * removeLoginCredentials clears the instance.
     */
    public static UserCredentialsUtil getInstance(Context context) {
        if (util == null)
            util = new UserCredentialsUtil(context);

        return util;
    }

    private UserCredentialsUtil(Context context) {
        this.context = context;
    }

    public void storeLoginValidation(String email,String token) {
        SharedPreferences prefs = Constants.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("X-User-Email",email);
        editor.putString("X-User-Token", token);
        // commit writes synchronously, so the credentials are stored before this returns.
        editor.commit();
    }

    public void removeLoginCredentials(){
        SharedPreferences prefs = Constants.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("X-User-Token");
        editor.remove("X-User-Email");
        editor.remove("countDetails");
        editor.commit();
        userDetails = null;
        if (teamMembersMap != null) {
            teamMembersMap.clear();
        }
        teamMembersMap = null;
        countDetails = null;
        // Dropping the instance makes the next getInstance start with empty in-memory state.
        util = null;
    }

    public String getStoredEmailId() {
        String emailId = Constants.getSharedPreferences(context).getString("X-User-Email", "");
        if (emailId.isEmpty()) {
            Log.d(TAG, "Visitor UID not found.");
        } else {
            Log.d(TAG, "Visitor UID found: " + emailId);
        }
        return emailId;
    }

    public String getStoredToken(){
        // Returns "" when no token is stored; the token itself is never logged.
        String token = Constants.getSharedPreferences(context).getString("X-User-Token", "");
        if (token.isEmpty()) {
            Log.d(TAG, "Visitor UID not found.");
        } else {
            Log.d(TAG, "Visitor UID found.");
        }
        return token;
    }

    public void storeUserDetails(String userDetails) {
        try {
            // Malformed JSON leaves the previous userDetails in place.
            this.userDetails = new JSONObject(userDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject getUserDetails(){
        return userDetails;
    }

    public void storeTeamMembers(String teamMembers) {
        if (teamMembers != null) {
            // The map is replaced before parsing, so a JSON error leaves it partly filled; a null
            // argument keeps the old map.
            teamMembersMap = new LinkedHashMap<>();
            try {
                // Needs storeUserDetails first; the current user is read from sender.id and left
                // out of the map.
                String myId = userDetails.getJSONObject("sender").getString("id");
                JSONArray membersArray = new JSONArray(teamMembers);
                // Sorting before insertion makes the LinkedHashMap iterate in display-name order.
                membersArray = sortTeamMembers(membersArray);
                for (int i = 0; i < membersArray.length(); i++) {
                    JSONObject membersObj = membersArray.getJSONObject(i);
                    String id = membersObj.getString("id");
                    if (!id.equals(myId))
                        teamMembersMap.put(id, membersObj);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONArray sortTeamMembers(JSONArray unsortedTeam) {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            for (int i=0; i<unsortedTeam.length(); i++)
                list.add(unsortedTeam.getJSONObject(i));

            class JSONComparator implements Comparator<JSONObject> {

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    // A member lacking display_name sorts as an empty name, so before the named
                    // members; the order stays consistent for Collections.sort.
                    int compare = 0;
                    try {
                        String valA = lhs.has("display_name") ? lhs.getString("display_name") : "";
                        String valB = rhs.has("display_name") ? rhs.getString("display_name") : "";
                        compare = valA.compareToIgnoreCase(valB);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return compare;
                }
            }

            Collections.sort(list,new JSONComparator());
        }catch (JSONException e){
            e.printStackTrace();
        }
        return new JSONArray(list);
    }

    public void storeCountDetails(String countDetailsObj) {
        // Requires userDetails and teamMembersMap: counts fetched before they arrive (an event
        // while the inbox first loads) are left to the counts fetched after them. A missing key
        // in the response aborts the method and leaves countDetails partly filled.
        if (countDetailsObj != null && userDetails != null && teamMembersMap != null){
            countDetails = new JSONObject();
            try {
                String apiKey = userDetails.getString("api_key");
                String myId = getUserId();
                JSONObject countObj = new JSONObject(countDetailsObj);

                for (Map.Entry<String, JSONObject> entry : teamMembersMap.entrySet())
                {
                    String id = entry.getKey();
                    // Key format example: member "7" with api key "k" reads "7::k:unreplied".
                    String countId = id+"::"+apiKey+":unreplied";
                    int count = countObj.getInt(countId);
                    countDetails.put(id,count);
                }

                String countId = "all::" + apiKey + ":unreplied";
                int count = countObj.getInt(countId);
                // Besides one entry per member, countDetails holds "open", "resolved" and "mine".
                countDetails.put("open",count);

                int resolvedCount = countObj.getInt("resolved");
                countDetails.put("resolved",resolvedCount);

                String myIdToGetCount = myId + "::" + apiKey + ":unreplied";
                int myCount = countObj.getInt(myIdToGetCount);

                countDetails.put("mine", myCount);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Keeps the raw count string apart from the in-memory countDetails; getStoredCountDetails
     * returns null when nothing was saved.
     */
    public void storeCountDetailsInSp(String countDetails) {
        SharedPreferences prefs = Constants.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("countDetails",countDetails);
        editor.commit();
    }

    public String getStoredCountDetails(){
        return Constants.getSharedPreferences(context).getString("countDetails", null);
    }

    //count details

    public void updateCountOnEvents(final JSONObject data, final String eventType) {
        // Mutates countDetails off the main thread, then broadcasts "countDetails" on it so
        // listeners can refresh. The broadcast is sent even if parsing failed.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    String assignedTo = data.getJSONObject("conversation").getString("assign_to");
                    // An unassigned conversation returns to the open pool.
                    if (assignedTo.equals("all") && eventType.equals("unassign")){
                        countDetails.put("open", countDetails.getInt("open") + 1);
                    } else if (assignedTo.equals("all")){
                        if (eventType.equals("resolved")) {
                            countDetails.put("open", countDetails.getInt("open") - 1);
                            countDetails.put("resolved",countDetails.getInt("resolved") + 1);
                        } else if (eventType.equals("unresolved")){
                            countDetails.put("open", countDetails.getInt("open") + 1);
                            countDetails.put("resolved",countDetails.getInt("resolved") - 1);
                        }
                    } else {
                        // Assigning to a member moves one count from open to that member, whose id
                        // must already be a key in countDetails.
                        countDetails.put("open",countDetails.getInt("open")-1);
                        countDetails.put(assignedTo,countDetails.getInt(assignedTo)+1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Intent intent = new Intent("countDetails");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }.execute();
    }

    public void updateCountDetailsOnPusherEvent (final JSONObject newData, final boolean lastMessageFromSubscriber) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    String assignedTo = newData.getString("assign_to");
                    // A first reply by the user (was_replied false) removes one from open. An
                    // unreplied conversation whose last message is not from the subscriber adds
                    // one.
                    if (newData.getBoolean("is_user_replied")){
                        if (newData.has("was_replied") && !newData.getBoolean("was_replied")) {
                            increaseOrDecreaseCount(false, assignedTo);
                        }
                    } else {
                        if (!lastMessageFromSubscriber) {
                            increaseOrDecreaseCount(true ,assignedTo);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Intent intent = new Intent("countDetails");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }.execute();
    }

    private void increaseOrDecreaseCount(boolean increase,String assignedTo) {
        try{
            // Substring match: only assign_to values containing "all" change the open count, and
            // member counts are never touched here.
            if (assignedTo.contains("all")){
                if (increase) {
                    countDetails.put("open", countDetails.getInt("open") + 1);
                } else {
                    countDetails.put("open", countDetails.getInt("open") - 1);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    // others

    public JSONObject getTeamMemeber(String id){
        return teamMembersMap.get(id);
    }

    public String getUserId(){
        String id = null;
        if (userDetails != null) {
            try {
                id = userDetails.getJSONObject("sender").getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    public String getUserName(){
        String name = "";
        try {
            // Throws NullPointerException instead of returning "" if no userDetails are stored.
            name = userDetails.getJSONObject("sender").getString("display_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    public LinkedHashMap<String, JSONObject> getTeamMembers(){
        return teamMembersMap;
    }

    public JSONArray getTeamMembersArray(){
        JSONArray teamMatesArray = new JSONArray();
        // The current user comes first, followed by the other members in display-name order.
        JSONObject self = userDetails.optJSONObject("sender");
        teamMatesArray.put(self);
        for (Map.Entry<String, JSONObject> entry : teamMembersMap.entrySet()) {
            JSONObject member = entry.getValue();
            teamMatesArray.put(member);
        }
        return teamMatesArray;
    }

    public JSONObject getCountDetails() {
        return countDetails;
    }

    public boolean isUserCredentialsPresent(){
        // Checks in-memory state only, so after a process restart this is false even while the
        // email and token remain in SharedPreferences.
        return userDetails != null && teamMembersMap != null && countDetails != null;
    }
}
