/*
 * Keeps an in-memory inbox of conversation JSON rows, a paging key and a per-id map of
 * typing-status records, in two lazily created process-wide instances. Callers fill the list with
 * createInbox or the array form of updateInboxListOnNewMessage, then apply live events that move,
 * replace, insert or remove rows. After changes that shift rows, updateTypingStatusMapPosition
 * rewrites each record's "position" to its row's current index and drops rows whose id has no
 * record, so records must be added before that pass. Getters return shallow copies of the list and
 * map and a re-parsed copy of the key.
 */
package inbox;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import messenger.draranix.com.draranix.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxDataHolder {

    /**
     * Main instance; it keeps the Context from the first getInstance call.
     */
    private static InboxDataHolder instance;
    /**
     * Second instance with its own list, key and map, handled by getOtherInboxInstance and
     * clearOtherInboxDataHolder.
     */
    private static InboxDataHolder otherInboxInstance;
    private String TAG = "InboxDataHolder";

    private ArrayList<JSONObject> inboxList;
    private JSONObject inboxLastEvaluatedKey;

    private Context context;

    /**
     * Keyed by a row's "id"; each value is {"position": row index, "typingStatus": JSON array of
     * typing user ids}, with typingStatus absent when nobody types.
     */
    private HashMap<String, JSONObject> typingStatusMap;

    private InboxDataHolder(Context context) {
        this.context = context;
        inboxList = new ArrayList<>();
        typingStatusMap= new HashMap<>();
    }

    /**
     * Later calls ignore the context argument; after clearInboxDataHolder the next call builds a
     * new, empty holder.
     */
    public static InboxDataHolder getInstance(Context context) {
        if (instance == null) // create only once
            instance = new InboxDataHolder(context);

        return instance;
    }

    public static InboxDataHolder getOtherInboxInstance(Context context) {
        if (otherInboxInstance == null) // create only once
            otherInboxInstance = new InboxDataHolder(context);

        return otherInboxInstance;
    }

    /**
     * Only nulls the static reference; holders already obtained keep their data.
     */
    public void clearOtherInboxDataHolder() {
        otherInboxInstance=null;
    }

    public void clearInboxDataHolder() {
        instance = null;
    }

    /**
     * Stores a copy made by a string round-trip, so later edits to the caller's object don't reach
     * it; null clears the key, and a parse failure keeps the old key.
     */
    public void addLastEvaluatedKey(JSONObject lastEvaluatedKey) {
        if (lastEvaluatedKey != null) {
            try {
                inboxLastEvaluatedKey = new JSONObject(lastEvaluatedKey.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            inboxLastEvaluatedKey=null;
        }
    }

    /**
     * Position -1 or beyond the size appends; with 3 rows, position 5 lands at index 3. The typing
     * map is not touched here. Returns the new size.
     */
    public int addToInbox(JSONObject inboxData, int position) {
        if (position!=-1 && position<=inboxList.size())
            inboxList.add(position,inboxData);
        else
            inboxList.add(inboxData);

        return inboxList.size();
    }


    /**
     * Matches on conversation_key and returns a status object holding one of "removed" (old index,
     * row moved to the top), "updated" (index, replaced in place) or "added" (0). A subscriber
     * message at row 3 is removed, re-inserted at 0, rows 0 to 2 shift down, and the result is
     * {"removed":3}.
     */
    public JSONObject updateInboxListOnNewMessage(JSONObject updatedData) {

        JSONObject status= new JSONObject();

        try {
            String id=updatedData.getString("id");
            boolean presentAndUpdated=false;

            for(int i=0; i<inboxList.size(); i++){

                String presentCovoKey= inboxList.get(i).getString("conversation_key");
                String updatedConvoKey=updatedData.getString("conversation_key");
                // optString yields an empty string when the key is missing, so such messages fall
                // to the in-place branch.
                String senderType= updatedData.optString("pusher_sender_type");

                if(updatedConvoKey.equals(presentCovoKey)){
                    updatedData.remove("pusher_sender_type");

                    if (senderType.equals("subscriber") && i!=0)
                    {
                        inboxList.remove(i);
                        addToInbox(updatedData, 0);

                        status.put("removed",i);

                        // Removes user "0" from this row's typing ids if present; the returned
                        // position is ignored.
                        updateTypingStatus(id,0,"0");
                        // Rows 0 to i moved by one, so recorded positions are re-synced.
                        updateTypingStatusMapPosition();
                    }else{

                        inboxList.set(i,updatedData);

                        updateTypingStatus(id,0,"0");

                        status.put("updated",i);
                    }

                    presentAndUpdated=true;
                    break;
                }
            }

            if(!presentAndUpdated){

                // The record is added before the re-sync; without it that pass would find no
                // record for the new row and delete it.
                addToInbox(updatedData,0);
                addIntoTypingStatusMap(id, 0);
                updateTypingStatusMapPosition();

                status.put("added",0);

            }

        } catch (JSONException e) {
            // A row or message missing a key aborts the update, and whatever status was built so
            // far, possibly empty, is returned.
            e.printStackTrace();
        }

        return status;
    }


    /**
     * Appends each element at the end and records its index; a failing element is skipped without
     * advancing toBeAddedPos, keeping positions aligned.
     */
    public void updateInboxListOnNewMessage(JSONArray updatedData) {

        int toBeAddedPos= inboxList.size();

        for (int i = 0; i < updatedData.length(); i++) {
            JSONObject updatedDataObj= null;
            try {
                updatedDataObj = updatedData.getJSONObject(i);

                String id=updatedDataObj.optString("id");

                addIntoTypingStatusMap(id, toBeAddedPos);
                inboxList.add(updatedDataObj);

                toBeAddedPos++;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Edits the shared row objects in place: each row whose subscriber.id equals visitor_key gets
     * lead_key and a display_name set to the lead key. A row without "subscriber" throws and ends
     * the scan.
     */
    public void updateVisitorToLead(String message) {

        if (message!=null && inboxList!= null) {

            try {
                JSONObject messageObj= new JSONObject(message);
                String visitorKey= messageObj.getString("visitor_key");

                for (int i=0; i<inboxList.size(); i++){

                    JSONObject subscriber= inboxList.get(i).getJSONObject("subscriber");
                    String id=subscriber.getString("id");

                    if (id.equals(visitorKey)){
                        String leadKey= messageObj.getString("lead_key");
                        subscriber.put("lead_key",leadKey);
                        subscriber.put("display_name",leadKey);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first matching row is marked; removing and re-adding at the same index keeps the
     * order. Rows missing conversation_key are skipped.
     */
    public void updateWasRepliedStatus(String convoKey) {

        for (int i = 0; i < inboxList.size(); i++) {
            try {
                JSONObject data = inboxList.get(i) ;
                String presentCovoKey= data.getString("conversation_key");
                if(presentCovoKey.equals(convoKey)){

                    data.put("was_replied",true);
                    inboxList.remove(i);
                    inboxList.add(i,data);

                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // Returns the removed position, or -1 when no entry matched
    public int removeResolvedOrUnResolvedMessages(String id) {

        // Matches on "id", drops that typing record too, then re-syncs, so removing row 2 of 5
        // moves rows 3 and 4 to positions 2 and 3.
        int removedPosition;
        for (removedPosition = 0; removedPosition < inboxList.size(); removedPosition++) {
            try {
                JSONObject data = inboxList.get(removedPosition) ;
                String presentId= data.getString("id");

                if(presentId.equals(id)){
                    inboxList.remove(removedPosition);
                    typingStatusMap.remove(id);
                    updateTypingStatusMapPosition();
                    return removedPosition;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Inserts at the top without checking for an existing row; an already known id keeps its
     * record, and the re-sync sets its position to 0.
     */
    public int addResolvedOrUnresolvedMessages(JSONObject eventData) {

        inboxList.add(0,eventData);

        addIntoTypingStatusMap(eventData.optString("id"),0);
        updateTypingStatusMapPosition();

        return inboxList.size();
    }

    /**
     * Appends rather than replacing, so recorded position i equals the row index only when the
     * list starts empty.
     */
    public void createInbox(JSONArray inboxArray){

        if (inboxArray!=null){

            for (int i = 0; i < inboxArray.length(); i++) {
                JSONObject chatData= inboxArray.optJSONObject(i);

                String id=chatData.optString("id");

                addIntoTypingStatusMap(id,i);

                inboxList.add(chatData);
            }
        }
    }

    /**
     * Null ids are ignored and an existing record is left untouched, so re-adding an id neither
     * resets its typers nor its position. With org.json, putting null removes the key, which
     * isNull later reads as no typers.
     */
    public void addIntoTypingStatusMap(String id, int position) {

        if (id!=null){

            if (!typingStatusMap.containsKey(id)){
                JSONObject typingStatus= new JSONObject();
                try {
                    typingStatus.put("position",position);
                    typingStatus.put("typingStatus",null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                typingStatusMap.put(id,typingStatus);
            }
        }
    }

    /**
     * A row missing "id" throws and ends the pass, leaving later positions stale.
     */
    public void updateTypingStatusMapPosition() {
       try {
           for (int i = 0; i < inboxList.size(); i++) {

               String id = inboxList.get(i).getString("id");

               JSONObject status= typingStatusMap.get(id);

               if (status==null)
               {
                   // The next row moves into i, so i is looked at again.
                   inboxList.remove(i--);
               }else
               {
                   status.put("position",i);
               }
           }
       }catch (JSONException e){
           e.printStackTrace();
       }
    }

    /**
     * The map is keyed by row id, which the callers in this file pass here. Returns the stored
     * position, or -1 when there is no record, so a caller knows which row to refresh.
     */
    public int updateTypingStatus(String conversationKey, int typingOrNot, String userId) {

        JSONObject status= typingStatusMap.get(conversationKey);
        int updatedPosition=-1;

        if (status!=null){
            updatedPosition= status.optInt("position");
            try {
               JSONArray typingIds=null;

                if(!status.isNull("typingStatus")){
                    typingIds= status.getJSONArray("typingStatus");
                }

                if (typingIds!=null)
                {
                    String typingIdsInString =typingIds.toString();
                    // One typer: ["7"] with user "9" starting becomes ["7","9"]; user "7" stopping
                    // clears it to null.
                    if(typingIds.length()==1){

                        if(typingIds.getString(0).equals(userId)){
                            if(typingOrNot==0){
                                typingIds=null;

                            }
                        }else{
                            if(typingOrNot!=0){
                                typingIds.put(userId);

                            }
                        }
                    }else if(typingIds.length()>1 && typingIdsInString.contains("\"" + userId + "\"")){

                        if(typingOrNot==0){
                            JSONArray remainingIds=new JSONArray();

                            for (int i=0; i<typingIds.length(); i++){
                                // Entries stay strings, so the quoted test above matches whole
                                // ids only.
                                String tId=typingIds.getString(i);
                                if(!tId.equals(userId))
                                    remainingIds.put(tId);
                            }
                            typingIds=new JSONArray(remainingIds.toString());
                        }
                    }else{
                        // Reached with more than one typer not including this user, or an empty
                        // array; only a start appends.
                        if (typingOrNot!=0)
                            typingIds.put(userId);
                    }
                }else{
                    // No typers yet: a start creates a one-element array, a stop keeps none.
                    if(typingOrNot!=0){
                        typingIds= new JSONArray();
                        typingIds.put(userId);
                    }
                }

                Constants.showLog(TAG,"typing IDS -------- "+typingIds);
                status.put("typingStatus",typingIds);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updatedPosition;
    }

    /**
     * Map structure is copied but the JSON records are shared.
     */
    public HashMap<String, JSONObject> getTypingStatusMap() {

        return new HashMap<>(typingStatusMap);
    }

    /**
     * A fresh copy each call, or null when no key is stored.
     */
    public JSONObject getInboxLastEvaluatedKey() {

        JSONObject lastEvaluatedKey= null;

        try {
            if (inboxLastEvaluatedKey!=null){
                lastEvaluatedKey= new JSONObject(inboxLastEvaluatedKey.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lastEvaluatedKey;
    }

    public ArrayList<JSONObject> getInboxList() {
        // Row objects are shared, so a caller's edits to a row show in the holder.
        return new ArrayList<>(inboxList);
    }

    /**
     * Scans every row rather than stopping at the first match; a row missing either key throws and
     * ends the scan with the result so far.
     */
    public boolean isLastMessageFromSubscriber(String conversationKey) {

        boolean fromSubscriber= false;

        try {
            for (int i=0; i<inboxList.size(); i++){

                JSONObject message= inboxList.get(i);
                if (message.getString("conversation_key").equals(conversationKey)){

                    if (message.getString("sender_type").equals("subscriber"))
                    {
                        fromSubscriber=true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fromSubscriber;
    }

}
