/*
 * Turns realtime payloads about the open conversation into entries of its ConversationDataHolder
 * and tells the MessegeRecyclerUtil for the same key which row to redraw. addNewMessage drops
 * payloads for other conversations and then branches on the action. A customer message is rebuilt
 * on a background task and the conversation is marked read. An inbox message is added at once on
 * the calling thread. addNewEvent turns resolve, unresolve, assign and unassign actions into event
 * entries, and every path adds through addMessage(..., -1) and notifies the recycler only when the
 * returned position is not -1.
 */
package conversation.conversationUtils;

import android.content.Context;
import android.os.AsyncTask;

import conversation.ConversationDataHolder;

import inbox.FetchInbox;

import messenger.draranix.com.draranix.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import utils.UserCredentialsUtil;

public class MessageReceiveUtil {
    /**
     * Key of the conversation this instance serves; it selects the shared holder and recycler
     * helper, and payloads for any other key are ignored.
     */
    private String conversationKey;
    private Context context;
    /**
     * Conversation JSON whose subscriber object supplies the display_name and avatar_url given to
     * customer messages.
     */
    private JSONObject chosenConversation;

    public MessageReceiveUtil(Context context, String conversationKey, JSONObject chosenConversation) {
        this.context = context;
        this.conversationKey = conversationKey;
        this.chosenConversation = chosenConversation;
    }

    /**
     * newContent is the raw JSON payload and action is the event name; an action other than the
     * two handled names does nothing, and malformed JSON is only logged.
     */
    public void addNewMessage(String newContent, String action) {
        JSONObject newMessage;
        try {
            newMessage = new JSONObject(newContent);
            String convoKey = newMessage.getString("conversation_key");
            // The key is compared only after Constants.parseForConversationKey, the same parsing
            // the customer task uses when it picks its holder.
            convoKey = Constants.parseForConversationKey(convoKey);

            if (convoKey.equals(conversationKey)) {
                if(action.equals("pusherEventMessageReceiveFromCustomer")){
                    // The rebuild runs on the shared thread pool rather than AsyncTask's default
                    // serial executor, so it does not queue behind event tasks; the read mark
                    // below is sent without waiting for it.
                    new UpdateDataWithNewReceivedMessageFromCustomer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newContent);
                    markConversationAsRead(newContent);
                }else if(action.equals("pusherEventMessageReceiveFromInbox")){
                    ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
                    String timestampKey = newMessage.getString("timestamp_key");
                    // Inbox payloads already carry the message fields; only timestamp_key is moved
                    // to id, the same id the customer path builds from timestamp_key.
                    newMessage.put("id",timestampKey);
                    newMessage.remove("timestamp_key");
                    // Unlike the customer path, this adds on the caller's thread, and the recycler
                    // is notified in the same call.
                    int addToPosition = holder.addMessage(newMessage, -1);
                    if (addToPosition != -1) {
                        //Update the recycler adapter with the new message
                        MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
                        messegeRecyclerUtil.notifyItemAdded(addToPosition);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the payload again for its timestamp_key and passes it with conversationKey to
     * FetchInbox.postConversationOpened; a payload without timestamp_key is only logged.
     */
    private void markConversationAsRead(String newContent) {
        try {
            JSONObject newMessage = new JSONObject(newContent);
            String key = newMessage.getString("timestamp_key");
            new FetchInbox(context).postConversationOpened(conversationKey, key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addNewEvent(String eventData, String action){
        // Runs on AsyncTask's default serial executor, with eventData first and action second, the
        // order doInBackground reads them.
        new UpdateDataWithNewEvent().execute(eventData, action);
    }

    /**
     * Converts a customer payload into the stored message shape: id and sent_at come from
     * timestamp_key, content from metadata, and the sender from sender_key plus the chosen
     * conversation's subscriber.
     */
    private class UpdateDataWithNewReceivedMessageFromCustomer extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Stays -1 when parsing fails, which onPostExecute treats as nothing added.
            int addedToPosition = -1;
            try {
                JSONObject newMessage = new JSONObject(params[0]);
                // getJSONObject throws when metadata is absent, so such payloads are dropped; the
                // other fields use opt* and fall back to empty strings.
                JSONObject metadata = newMessage.getJSONObject("metadata");
                JSONObject newMessageObj = new JSONObject();
                newMessageObj.put("id", newMessage.optString("timestamp_key"));
                newMessageObj.put("content", metadata.optString("content"));
                String timestampKey = newMessage.optString("timestamp_key");
                String sentAt = null;
                if (timestampKey.length() >= 13) {
                    // sent_at is the first 13 characters of timestamp_key; a shorter or missing
                    // key leaves it out.
                    sentAt = timestampKey.substring(0, 13);
                }
                newMessageObj.put("sent_at", sentAt);
                String conversationKey = newMessage.optString("conversation_key");
                newMessageObj.put("conversation_key", conversationKey);
                // is_message true separates this entry from the event entries, which are built
                // with is_message false.
                newMessageObj.put("is_message", true);
                newMessageObj.put("subscriber_interaction", null);
                newMessageObj.put("category", null);


                JSONObject newMessageSender = new JSONObject();
                JSONObject chosenConversationSender = chosenConversation.optJSONObject("subscriber");
                String senderKey = newMessage.optString("sender_key");
                String id = null;
                if (senderKey != null) {
                    int colonPosition = senderKey.indexOf("::");
                    // The sender id is everything before the first "::" in sender_key; for example
                    // "42::abc" gives "42". A key without "::" is the id itself.
                    id = colonPosition >= 0 ? senderKey.substring(0, colonPosition) : senderKey;
                }
                newMessageSender.put("id", id);
                newMessageSender.put("type", "subscriber");
                newMessageSender.put("display_name", chosenConversationSender.optString("display_name"));
                newMessageSender.put("avatar_url", chosenConversationSender.optString("avatar_url"));
                newMessageObj.put("sender", newMessageSender);

                //store new message to the conversation Object pushed from Pusher
                ConversationDataHolder holder = ConversationDataHolder.getInstance(context, Constants.parseForConversationKey(conversationKey));
                addedToPosition = holder.addMessage(newMessageObj, -1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return addedToPosition;
        }

        @Override
        protected void onPostExecute(Integer addedPosition) {
            super.onPostExecute(addedPosition);
            if (addedPosition != -1) {
                //Update the recycler adapter with the new message
                MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
                messegeRecyclerUtil.notifyItemAdded(addedPosition);
            }
        }
    }

    /**
     * Builds an event entry from a realtime event payload; params are eventData then action.
     */
    private class UpdateDataWithNewEvent extends AsyncTask<String, Void, Integer>{
        @Override
        protected Integer doInBackground(String... params) {
            int addedPosition = -1;
            String eventData = params[0];
            String action = params[1];
            JSONObject data;
            try {
                data = new JSONObject(eventData);
                // The result is not kept, but getJSONObject throws when the payload has no
                // conversation object, so such events are dropped before anything is added.
                data.getJSONObject("conversation");
                UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
                // Current user's id, compared with the ids in the payload to show "self" or "You"
                // instead of a name.
                String userId = util.getUserId();

                JSONObject event = new JSONObject();
                String id = "";
                String memberName = "";
                String assignedTo = "";
                // For actions other than these four, no event_type is set and no id is read from
                // the payload, yet the event is still built and added.
                if(action.equals("client-resolve-conversation")) {
                    event.put("event_type", "resolved");
                    event.put("assigned_to", null);
                    event.put("unassigned_from", null);
                    id = data.getString("resolved_by");
                }else if(action.equals("client-unresolve-conversation")){
                    event.put("event_type", "unresolved");
                    event.put("assigned_to", null);
                    event.put("unassigned_from", null);
                    id = data.getString("unresolved_by");
                }else if(action.equals("client-assign-conversation")) {
                    event.put("event_type", "assign");
                    assignedTo = data.getString("assign_to");
                    // An assignee equal to the current user is shown as "self"; anyone else is
                    // shown by team-member display name, or by id when not a known member.
                    if(assignedTo.equals(userId)){
                        event.put("assigned_to", "self");
                    }else {
                        JSONObject member = util.getTeamMemeber(assignedTo);
                        String assigneeName = member != null ? member.getString("display_name") : assignedTo;
                        event.put("assigned_to", assigneeName);
                    }
                    event.put("unassigned_from", null);
                    id = data.getString("assign_by");
                }else if(action.equals("client-unassign-conversation")) {
                    event.put("event_type", "unassign");
                    String unAssignedFrom = data.getString("unassigned_from");
                    event.put("assigned_to", null);
                    // Same rule as for the assignee: the current user becomes "self", and anyone
                    // else becomes a team-member display name or the raw id.
                    if(unAssignedFrom.equals(userId)){
                        event.put("unassigned_from", "self");
                    }else {
                        JSONObject member = util.getTeamMemeber(unAssignedFrom);
                        memberName = member != null ? member.getString("display_name") : unAssignedFrom;
                        event.put("unassigned_from", memberName);
                    }
                    id = data.getString("unassigned_by");
                }
                // Uses the device clock when the event arrives, not a time from the payload.
                event.put("sent_at", System.currentTimeMillis());
                // Example: when resolved_by equals the user's own id, upd_by is "You"; for another
                // id it is that member's display_name, or the id itself when getTeamMemeber
                // returns null.
                if(id.equals(userId)){
                    memberName = "You";
                }else {
                    JSONObject member = util.getTeamMemeber(id);
                    memberName = member != null ? member.getString("display_name") : id;
                }
                event.put("upd_by", memberName);
                event.put("is_message", false);
                ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
                addedPosition = holder.addMessage(event, -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return addedPosition;
        }

        @Override
        protected void onPostExecute(Integer addedPosition) {
            super.onPostExecute(addedPosition);
            // As in the message task, only a position other than -1 is announced to the recycler.
            if (addedPosition != -1) {
                //Update the recycler adapter with the new event
                MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
                messegeRecyclerUtil.notifyItemAdded(addedPosition);
            }
        }
    }
}
