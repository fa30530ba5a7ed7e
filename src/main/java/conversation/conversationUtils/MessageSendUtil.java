/*
 * Sends the agent's own messages and conversation events and keeps the local list in step with the
 * results. A typed message is shown locally by UpdateDataWithNewSentMessage and then posted
 * through PostMessage. An event is shown by UpdateDataWithEvents and posted with the payload from
 * generateEventData. Results arrive as local broadcasts named postMessage and postMessageEvent,
 * plus their Failed forms, which the constructor subscribes to: success marks the message sent or
 * pushes the event over Pusher, and failure removes the pending entry and shows a toast.
 * chosenConversation is shared state read by the inbox broadcasts and the badge payload, and
 * unregisterReceiver ends the subscription.
 */
package conversation.conversationUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import conversation.ConversationDataHolder;
import conversation.PostMessage;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.MessengerApp;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PusherUtils;
import utils.UserCredentialsUtil;

public class MessageSendUtil {
    private static final String TAG = "MessageSendUtil";
    /**
     * Conversation JSON read for inbox broadcasts and the badge payload; a successful event
     * replaces it with the conversation from the request.
     */
    private JSONObject chosenConversation;
    private Context context;
    private String conversationKey;

    public MessageSendUtil(Context context, String conversationKey, JSONObject chosenConversation) {
        this.context = context;
        this.conversationKey = conversationKey;
        this.chosenConversation = chosenConversation;

        // messagePostReceiver is a field initializer, so it already exists when this constructor
        // body registers it, even though it is declared below.
        IntentFilter filter = new IntentFilter("postMessage");
        filter.addAction("postMessageEvent");
        filter.addAction("postMessageFailed");
        filter.addAction("postMessageEventFailed");
        LocalBroadcastManager.getInstance(context).registerReceiver(messagePostReceiver, filter);
    }

    /**
     * The registration made by the constructor lasts until this is called; until then
     * LocalBroadcastManager keeps a reference to the receiver and, through it, to this instance.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messagePostReceiver);

    }

    private BroadcastReceiver messagePostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("postMessage")) {
                String response = intent.getStringExtra("response");
                String dataNeedBack = intent.getStringExtra("dataNeedBack");
                String request = null;
                try {
                    JSONObject dataNeedBackObj = new JSONObject(dataNeedBack);
                    request = dataNeedBackObj.getString("postRequest");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MessengerApp.callInformOnline();
                updateAndPushNewMessage(request, response);
            } else if (intent.getAction().equals("postMessageEvent")) {
                String dataNeedBack = intent.getStringExtra("dataNeedBack");
                try {
                    JSONObject dataNeedBackObj = new JSONObject(dataNeedBack);
                    String request = dataNeedBackObj.getString("postRequest");
                    String eventType = dataNeedBackObj.getString("event_type");
                    // Order matters: the counts and the Pusher push use the request, and
                    // chosenConversation is replaced before broadcastEventToInbox, so the inbox
                    // gets the conversation as it was sent with the event.
                    UserCredentialsUtil.getInstance(context).updateCountOnEvents(new JSONObject(request), eventType);
                    // Pushed on the shared thread pool so the network trigger stays off the main
                    // thread, where LocalBroadcastManager delivers broadcasts.
                    new GenerateEventsAndPush().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, eventType);
                    MessengerApp.callInformOnline();
                    chosenConversation = new JSONObject(request).getJSONObject("conversation");
                    broadcastEventToInbox(eventType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("postMessageFailed")) {
                String response = intent.getStringExtra("response");
                String dataNeedBack = intent.getStringExtra("dataNeedBack");
                String request = null;
                try {
                    JSONObject dataNeedBackObj = new JSONObject(dataNeedBack);
                    request = dataNeedBackObj.getString("postRequest");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The pending entry is found by the request's timestamp_key, the same key
                // updateAndPushNewMessage uses on success.
                removeFailedMessage(request);
            } else if (intent.getAction().equals("postMessageEventFailed")) {
                String response = intent.getStringExtra("response");
                String dataNeedBack = intent.getStringExtra("dataNeedBack");
                String request = null;
                try {
                    JSONObject dataNeedBackObj = new JSONObject(dataNeedBack);
                    request = dataNeedBackObj.getString("postRequest");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Failed events are found by the conversation's sent_at instead, because locally
                // built events carry sent_at but no timestamp_key.
                removeFailedMessageEvent(request);
            }
        }
    };

    /**
     * Handles a successful post: the server's sent_at is stored on the entry whose id is the
     * request's timestamp_key, and the returned position is redrawn.
     */
    public void updateAndPushNewMessage(String request, String response) {
        int updatedPosition = 0;
        try {
            JSONObject responseObj = new JSONObject(response);
            JSONObject requestObj = new JSONObject(request);
            String sentAt = responseObj.getString("sent_at");
            String timestampKeyAsId = requestObj.getString("timestamp_key");
            ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
            updatedPosition = holder.updateMessageAsSent(sentAt, timestampKeyAsId);
            MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
            messegeRecyclerUtil.updateRecycler(updatedPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These steps sit outside the try, so the Pusher badge trigger and the inbox broadcast
        // still run when the local update fails to parse; generateSentMessageToTrigger then
        // returns whatever it had built.
        JSONObject messageToPush = generateSentMessageToTrigger(response, request);
        PusherUtils.getPusherInstance(context).triggerClientLastRepliedBadge(messageToPush);
        broadcastMessageToInbox();
    }

    /**
     * On a JSON failure nothing is removed and no toast is shown.
     */
    public void removeFailedMessage(String request) {
        JSONObject requestObj;
        int removedPosition;
        try {
            requestObj = new JSONObject(request);
            String timestampKeyAsId = requestObj.getString("timestamp_key");
            ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
            removedPosition = holder.removeFailedMessage(timestampKeyAsId);
            MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
            messegeRecyclerUtil.notifyItemRemoved(removedPosition);
            Constants.showToast(context, "Oops, message cannot be sent. Try again");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the local event by conversation.sent_at. generateEventData writes this value into
     * the conversation, and UpdateDataWithEvents gives the same value to the local event, so the
     * two must stay equal.
     */
    public void removeFailedMessageEvent(String request) {
        JSONObject requestObj;
        JSONObject conversationObj;
        int removedPosition;
        try {
            requestObj = new JSONObject(request);
            conversationObj = requestObj.getJSONObject("conversation");
            String sentAt = conversationObj.getString("sent_at");
            ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
            removedPosition = holder.removeFailedEvent(sentAt);
            MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
            messegeRecyclerUtil.notifyItemRemoved(removedPosition);
            Constants.showToast(context, "Oops, message cannot be sent. Try again");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * optBoolean yields false when chosenConversation has no is_user_replied.
     */
    public void broadcastMessageToInbox() {
        Intent localIntent = new Intent("inboxInAppMessageUpdate");
        localIntent.putExtra("is_user_replied", chosenConversation.optBoolean("is_user_replied"));
        localIntent.putExtra("conversation_key", conversationKey);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    public void broadcastEventToInbox(String eventType) {
        Intent intent = new Intent("inboxInAppEventUpdate");
        // Sent as a JSON string, and for events this happens after onReceive has already replaced
        // chosenConversation.
        intent.putExtra("chosenConversation", chosenConversation.toString());
        intent.putExtra("event_type", eventType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows a message the agent just typed and then posts it. params are the text and a timestamp
     * string. The entry's id is that timestamp followed by 12 random hex characters from
     * Constants.getRandomHexString, and the same id goes to PostMessage.
     */
    public class UpdateDataWithNewSentMessage extends AsyncTask<String, Void, Integer> {
        private String sentTimestamp;
        private String sentMessage;
        private String id;
        private JSONObject newMessageObj;

        public UpdateDataWithNewSentMessage() {
            super();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Only a placeholder; when the entry was built, onPostExecute replaces it with the
            // position that addMessage returns.
            int addedToPosition = 0;
            sentMessage = params[0];
            sentTimestamp = params[1];
            // This local shadows the field, and the field is set only after every put succeeds, so
            // a JSON failure leaves it null and onPostExecute adds nothing.
            JSONObject newMessageObj = null;
            try {
                newMessageObj = new JSONObject();
                // sent_at stays null until a successful post, when updateAndPushNewMessage stores
                // the server's value through updateMessageAsSent.
                newMessageObj.put("sent_at", null);
                id = sentTimestamp + Constants.getRandomHexString(12);
                newMessageObj.put("id", id);
                newMessageObj.put("content", sentMessage);
                newMessageObj.put("conversation_key", conversationKey);
                newMessageObj.put("is_message", true);

                JSONObject subscriberInteraction = new JSONObject();
                // A new outgoing message starts as neither delivered nor opened.
                subscriberInteraction.put("opened", false);
                subscriberInteraction.put("delivered", false);
                newMessageObj.put("subscriber_interaction", subscriberInteraction);
                newMessageObj.put("category", "null");

                JSONObject newMessageSender = new JSONObject();
                // Sender fields come from the stored user details; getJSONObject and getString
                // throw if any is missing, and then no entry is built.
                JSONObject sender = UserCredentialsUtil.getInstance(context).getUserDetails().getJSONObject("sender");
                newMessageSender.put("id", sender.getString("id"));
                newMessageSender.put("type", sender.getString("type"));
                newMessageSender.put("display_name", sender.getString("display_name"));
                newMessageSender.put("avatar_url", sender.getString("avatar_url"));
                newMessageObj.put("sender", newMessageSender);

                //the sent message is stored in the conversation data on the main thread, in onPostExecute
                this.newMessageObj = newMessageObj;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return addedToPosition;
        }

        @Override
        protected void onPostExecute(Integer addedPosition) {
            super.onPostExecute(addedPosition);
            if (newMessageObj != null) {
                addedPosition = ConversationDataHolder.getInstance(context, conversationKey).addMessage(newMessageObj, -1);
            }

            //Update the recycler adapter with the new message
            MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
            messegeRecyclerUtil.notifyItemAdded(addedPosition);

            PusherUtils pusherUtils = PusherUtils.getPusherInstance(context);
            PostMessage postMessage = new PostMessage(context, chosenConversation);
            // With Pusher connected, the post goes out now; otherwise it is handed to
            // postMessageAfterEstablishment and the connection is re-established.
            if (pusherUtils.getPusherConnectionState()) {
                postMessage.postMessage(sentMessage, id);
            } else {
                postMessage.postMessageAfterEstablishment(sentMessage, id);
                pusherUtils.reEstablishPusher();
            }
        }
    }

    /**
     * Shows an event the agent triggered and then posts it. Its chosenConversation is the
     * conversation as a JSON string and shadows the outer JSONObject field. assigneeName is
     * compared with the user's name, while assigneeId goes into the posted payload.
     */
    public class UpdateDataWithEvents extends AsyncTask<String, Void, String> {
        private String eventType;
        private String assigneeName;
        private String assigneeId;
        private String chosenConversation;
        private String sentAt;
        private JSONObject event;

        public UpdateDataWithEvents(String chosenConversation, String eventType, String assigneeName, String assigneeId) {
            this.chosenConversation = chosenConversation;
            this.eventType = eventType;
            this.assigneeName = assigneeName;
            this.assigneeId = assigneeId;
        }

        @Override
        protected String doInBackground(String... params) {
            // Milliseconds as a string. The same value goes on the local event and, through
            // generateEventData, on the posted conversation, which is how removeFailedMessageEvent
            // finds the event later.
            sentAt = String.valueOf(System.currentTimeMillis());
            String userName = UserCredentialsUtil.getInstance(context).getUserName();
            try {
                event = new JSONObject();
                event.put("event_type", eventType);
                if (eventType.equals("assign")) {
                    // "self" is chosen by comparing assigneeName with the user's name; for
                    // example, assigning to oneself stores assigned_to "self".
                    if (assigneeName.equals(userName)) {
                        event.put("assigned_to", "self");
                    } else {
                        event.put("assigned_to", assigneeName);
                    }
                } else {
                    event.put("assigned_to", null);
                }

                // assigneeName also fills unassigned_from, but only for unassign; every other type
                // stores null in both assigned_to and unassigned_from.
                if (eventType.equals("unassign")) {
                    if (assigneeName.equals(userName)) {
                        event.put("unassigned_from", "self");
                    } else {
                        event.put("unassigned_from", assigneeName);
                    }
                } else {
                    event.put("unassigned_from", null);
                }

                event.put("sent_at", sentAt);
                // Events started on this device always show the updater as "You".
                event.put("upd_by", "You");
                event.put("is_message", false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
            // Runs on the main thread, so the entry is added and the recycler notified before the
            // post starts.
            int addedPosition = holder.addMessage(event, -1);
            MessegeRecyclerUtil messegeRecyclerUtil = MessegeRecyclerUtil.getInstance(context, conversationKey);
            messegeRecyclerUtil.notifyItemAdded(addedPosition);

            // Uses the constructor's eventType and assigneeId plus the sentAt set in
            // doInBackground.
            JSONObject data = generateEventData(chosenConversation, sentAt, eventType, assigneeId);
            new PostMessage(context).postEventMessage(data.toString(), conversationKey, eventType);
        }
    }

    /**
     * Builds the payload posted for an event. It holds the acting user's sender id under a key
     * that depends on the event type, and a copy of the conversation with its new status or
     * assignment and sent_at. These keys are the ones UpdateDataWithNewEvent in MessageReceiveUtil
     * reads from incoming events.
     */
    public JSONObject generateEventData(String chosenConversation, String sentAt, String eventType, String assigneeId) {
        JSONObject data = new JSONObject();
        try {
            JSONObject userDetails = UserCredentialsUtil.getInstance(context).getUserDetails();
            // getInt needs a numeric sender id; otherwise the exception leaves data empty.
            int id = userDetails.getJSONObject("sender").getInt("id");
            JSONObject conversation = new JSONObject(chosenConversation);
            if (eventType.equals("resolved")) {
                conversation.put("status", "resolved");
                data.put("resolved_by", id);
            } else if (eventType.equals("unresolved")) {
                conversation.put("status", "open");
                data.put("unresolved_by", id);
            } else if (eventType.equals("assign")) {
                data.put("assign_to", assigneeId);
                conversation.put("assign_to", assigneeId);
                data.put("assign_by", id);
            } else if (eventType.equals("unassign")) {
                data.put("unassigned_from", assigneeId);
                data.put("unassigned_by", id);
                // Example: for a conversation with assign_to "7", unassign stores was_assigned_to
                // "7" and assign_to "all"; if assign_to is missing, getString throws and data is
                // returned without its conversation.
                conversation.put("was_assigned_to", conversation.getString("assign_to"));
                conversation.put("assign_to", "all");
            }
            conversation.put("sent_at", sentAt);
            data.put("conversation", conversation);
            Constants.showLog(TAG, "data to trigger event - " + data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Builds the Pusher payload for a sent message. It holds a partial conversation with the new
     * last_content and reply flags, and the message with the server's sent_at and the request's
     * timestamp_key. A JSON failure returns what was built so far.
     */
    public JSONObject generateSentMessageToTrigger(String response, String request) {
        JSONObject messageToPush = new JSONObject();
        try {
            JSONObject requestObj = new JSONObject(request);
            JSONObject responseObj = new JSONObject(response);
            JSONObject conversation = new JSONObject();
            String assignedTo = chosenConversation.optString("assign_to");
            // assign_to is sent only when its value is "all"; any other assignment is left out of
            // the conversation object.
            if (assignedTo.equals("all")) {
                conversation.put("assign_to", assignedTo);
            }
            String timestampKey = requestObj.getString("timestamp_key");
            String newMessage = requestObj.getString("message_content");
            String conversationId = requestObj.getString("conversation_id");
            // The request's conversation_id is parsed the same way the receive side parses keys
            // and is used for both id and conversation_key.
            String parsedConversationKey = Constants.parseForConversationKey(conversationId);
            conversation.put("id", parsedConversationKey);
            conversation.put("conversation_key", parsedConversationKey);
            conversation.put("last_content", newMessage);
            conversation.put("is_user_replied", 1);
            conversation.put("status", chosenConversation.optString("status"));
            messageToPush.put("conversation", conversation);

            JSONObject message = new JSONObject();
            message.put("category", "default");
            message.put("content", newMessage);
            message.put("is_message", true);
            JSONObject sender = new JSONObject();
            JSONObject senderDetails = UserCredentialsUtil.getInstance(context).getUserDetails().getJSONObject("sender");
            sender.put("avatar_url", senderDetails.getString("avatar_url"));
            sender.put("display_name", senderDetails.getString("display_name"));
            sender.put("type", senderDetails.getString("type"));
            message.put("sender", sender);
            String sentAt = responseObj.getString("sent_at");
            message.put("sent_at", sentAt);
            JSONObject subscriberInteraction = new JSONObject();
            subscriberInteraction.put("delivered", 0);
            subscriberInteraction.put("opened", 0);
            message.put("subscriber_interaction", subscriberInteraction);
            message.put("timestamp_key", timestampKey);
            // id equals timestamp_key, matching how MessageReceiveUtil turns an inbox payload's
            // timestamp_key into id.
            message.put("id", timestampKey);

            messageToPush.put("message", message);

            messageToPush.put("was_replied", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageToPush;
    }

    /**
     * Sends a confirmed event over Pusher off the main thread; params are the request JSON and the
     * event type, and an unknown type triggers nothing.
     */
    public class GenerateEventsAndPush extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String data = params[0];
            String eventType = params[1];
            JSONObject dataObj = null;
            try {
                dataObj = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (eventType.equals("resolved")) {
                PusherUtils.getPusherInstance(context).triggerResolvedEvent(dataObj);
            } else if (eventType.equals("unresolved")) {
                PusherUtils.getPusherInstance(context).triggerUnResolvedEvent(dataObj);
            } else if (eventType.equals("assign")) {
                PusherUtils.getPusherInstance(context).triggerAssignEvent(dataObj);
            } else if (eventType.equals("unassign")) {
                PusherUtils.getPusherInstance(context).triggerUnAssignEvent(dataObj);
            }
            return null;
        }
    }

}
