/*
 * Sends GET and POST requests for inbox lists, single conversations and read markers, and handles
 * their replies. Each request carries a JSON "dataNeedBack" whose "inboxFetchType" code, and for
 * some types an action or event details, comes back inside the reply and picks its handling in
 * onDataReceived. Type "0" rebuilds the main InboxDataHolder, types "1", "2" and "3" rebuild the
 * other-inbox holder, "4" merges one updated conversation and "5" forwards one conversation.
 * Results are announced as LocalBroadcastManager intents, and each request sends email and token
 * headers from UserCredentialsUtil.
 */
package inbox;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.CustomProgressDialog;
import messenger.draranix.com.draranix.ServiceCall;

import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.UserCredentialsUtil;

public class FetchInbox implements ServiceDelegate {
    private Context context;
    private String TAG = "FetchInbox";
    /**
     * Optional progress dialog, shared by every request made through this object and dismissed
     * after each reply or error.
     */
    private CustomProgressDialog dialog;

    public FetchInbox(Context context) {
        this.context = context;
    }

    /**
     * When built with a dialog, it is dismissed after every response, even one that fails to
     * parse, and after an error. With the other constructor the dialog stays null and dismissing
     * does nothing.
     */
    public FetchInbox(Context context, CustomProgressDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    /**
     * Uses type "0" for the main inbox. The echoed action picks the broadcast once the reply
     * arrives: a non-empty action gives "dataRefresh", an empty one gives "inboxFetchComplete".
     */
    public void fetchInbox(String action) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "0");
            dataNeedBack.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callGet(new ServiceHandler(this), "https://api.messenger.example/inbox/conversations",
                context, dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    /**
     * Uses type "2", with userId placed into the conversation_type query parameter as given. Its
     * reply refills the other-inbox holder, just as the replies to types "1" and "3" do, so the
     * reply that arrives last decides what that holder contains.
     */
    public void fetchTeamMateInbox(String userId, String action) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "2");
            dataNeedBack.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callGet(new ServiceHandler(this), String.format("https://api.messenger.example/inbox/conversations?conversation_type=%s",
                        userId), context,
                dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    /**
     * Uses type "1" and the user_conversations endpoint. Its reply is handled by the same
     * other-inbox branch as types "2" and "3".
     */
    public void fetchMyInbox(String action) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "1");
            dataNeedBack.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callGet(new ServiceHandler(this), "https://api.messenger.example/inbox/conversations/user_conversations",
                context, dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    /**
     * Uses type "3" and the fixed conversation_type=resolved filter, and it fills the other-inbox
     * holder.
     */
    public void fetchResolvedInbox(String action) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "3");
            dataNeedBack.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callGet(new ServiceHandler(this), "https://api.messenger.example/inbox/conversations?conversation_type=resolved",
                context, dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    /**
     * Uses type "5" and puts no action in dataNeedBack. The reply changes no holder and is
     * broadcast whole as "chosenConversation" on an intent whose action is "5".
     */
    public void fetchSingleConversation(String conversationKey) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callGet(new ServiceHandler(this), "https://api.messenger.example/inbox/conversations/"
                        + conversationKey, context,
                dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    /**
     * Calls the same single-conversation URL as fetchSingleConversation but sets type "4". It
     * echoes the event type, the replied flag and the inbox type so that onDataReceived can tag
     * the sender and choose which holder receives the conversation.
     */
    public void updateInbox(String parsedConversationKey, String pusherEventType, boolean wasReplied, String inboxType) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "4");
            dataNeedBack.put("inboxPusherEventType", pusherEventType);
            dataNeedBack.put("was_replied", wasReplied);
            dataNeedBack.put("inboxType", inboxType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callGet(new ServiceHandler(this), "https://api.messenger.example/inbox/conversations/"
                        + parsedConversationKey, context,
                dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    /**
     * Posts {"timestamp_key": timestampKey} to mark_as_read. The "postOpened" type makes
     * onDataReceived skip all holder work, so for this request its reply only dismisses the
     * dialog.
     */
    public void postConversationOpened(String conversationKey, String timestampKey) {
        JSONObject dataNeedBack = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            dataNeedBack.put("inboxFetchType", "postOpened");
            request.put("timestamp_key", timestampKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServiceCall.callPost(new ServiceHandler(this), String.format("https://api.messenger.example/inbox/conversations/%s/messages/mark_as_read"
        , conversationKey), context, dataNeedBack.toString(), request.toString(), this.generateHttpHeaderRequest());

    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismissDialog();
        }
    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived);
        try {
            // Both dataNeedBack and response arrive as strings and are parsed again here. If
            // either key is missing, optString gives "", and new JSONObject("") throws
            // JSONException, which the catch below absorbs.
            JSONObject dataNeedBack = new JSONObject(dataReceived.optString("dataNeedBack"));
            String inboxFetchType = dataNeedBack.getString("inboxFetchType");
            // optString yields "" when no action was sent, as with types "4" and "5". An empty
            // action selects the first-load branches below.
            String action = dataNeedBack.optString("action");
            JSONObject response = new JSONObject(dataReceived.optString("response"));
            Constants.showLog(TAG,"reponse from inbox refresh - "+ response);
            if (inboxFetchType.equals("0")) {
                InboxDataHolder holder = InboxDataHolder.getInstance(context);
                // A non-empty action means a full refresh, an empty one the first load of a new
                // screen. Both clear, then rebuild, as the holder outlives the screen.
                if (action != null && !action.equals("")) {
                    holder.clearInboxDataHolder();
                    // The holder is taken from getInstance again after the clear, instead of
                    // reusing the reference obtained before it.
                    holder = InboxDataHolder.getInstance(context);
                    holder.createInbox(response.getJSONArray("results"));
                    // isNull is true when the key is absent or set to JSON null. In either case no
                    // last evaluated key is stored.
                    if (!response.isNull("last_evaluated_key")) {
                        holder.addLastEvaluatedKey(response.getJSONObject("last_evaluated_key"));
                    }
                    Intent intent = new Intent("dataRefresh");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    holder.clearInboxDataHolder();
                    holder = InboxDataHolder.getInstance(context);
                    holder.createInbox(response.getJSONArray("results"));
                    if (!response.isNull("last_evaluated_key")) {
                        holder.addLastEvaluatedKey(response.getJSONObject("last_evaluated_key"));
                    }
                    Intent intent = new Intent("inboxFetchComplete");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else if (inboxFetchType.equals("4")) {
                String inboxType = dataNeedBack.getString("inboxType");
                // Only this event type marks the sender as "user" and copies was_replied onto the
                // response. Any other value marks the sender as "subscriber" and leaves
                // was_replied unset.
                if (dataNeedBack.getString("inboxPusherEventType").equals("pusherEventMessageReceiveFromInbox")) {
                    response.put("pusher_sender_type", "user");
                    response.put("was_replied", dataNeedBack.getBoolean("was_replied"));
                } else {
                    response.put("pusher_sender_type", "subscriber");
                }
                Intent intent = new Intent("inboxUpdate");
                InboxDataHolder holder = null;
                // getString throws if assign_to is missing, which ends the update with no
                // broadcast.
                String assignedTo = response.getString("assign_to");
                // Picks the holder that receives the conversation. With inboxType "open", only
                // assign_to "all" selects the main holder. With "resolved", the other holder is
                // always used. For any other inboxType, such as "7", the other holder is used only
                // when assign_to is also "7". Every other combination leaves the holder null, and
                // nothing is broadcast.
                if (inboxType.equals("open")) {
                    if (assignedTo.equals("all")) {
                        holder = InboxDataHolder.getInstance(context);
                    }
                } else if (inboxType.equals("resolved")) {
                    holder = InboxDataHolder.getOtherInboxInstance(context);
                } else {
                    if (response.optString("assign_to").equals(inboxType)) {
                        holder = InboxDataHolder.getOtherInboxInstance(context);
                    }
                }
                if (holder != null) {
                    // The last-sender check runs before updateInboxListOnNewMessage changes the
                    // list. It is passed together with the response to the count update.
                    boolean lastMessageFromSubscriber = holder.isLastMessageFromSubscriber(response.getString("conversation_key"));
                    UserCredentialsUtil.getInstance(context).updateCountDetailsOnPusherEvent(response, lastMessageFromSubscriber);
                    // Whatever updateInboxListOnNewMessage returns is sent to listeners as a
                    // string in the "status" extra.
                    intent.putExtra("status", holder.updateInboxListOnNewMessage(response).toString());
                    Constants.showLog(TAG, "broadcasting updating inbox....");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else if (inboxFetchType.equals("5")) {
                Intent intent = new Intent("5");
                intent.putExtra("chosenConversation", response.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (!inboxFetchType.equals("postOpened")) {
                // "postOpened" responses need no handling; all other types fill the other inbox
                InboxDataHolder holder = InboxDataHolder.getOtherInboxInstance(context);
                // Handles "1", "2", "3" and any other code not matched above. A non-empty action
                // broadcasts "dataRefresh", and an empty one broadcasts "other".
                if (action != null && !action.equals("")) {
                    holder.clearOtherInboxDataHolder();
                    holder = InboxDataHolder.getOtherInboxInstance(context);
                    holder.createInbox(response.getJSONArray("results"));
                    if (!response.isNull("last_evaluated_key")) {
                        holder.addLastEvaluatedKey(response.getJSONObject("last_evaluated_key"));
                    }
                    Intent intent = new Intent("dataRefresh");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    holder.clearOtherInboxDataHolder();
                    holder = InboxDataHolder.getOtherInboxInstance(context);
                    holder.createInbox(response.getJSONArray("results"));
                    if (!response.isNull("last_evaluated_key")) {
                        holder.addLastEvaluatedKey(response.getJSONObject("last_evaluated_key"));
                    }
                    Intent intent = new Intent("other");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the dialog is dismissed after a JSONException as well as after
        // success.
        dismissDialog();
    }

    @Override
    public void onDataError(JSONObject dataReceived) {
        // Logs the error and shows a toast, but changes no holder and sends no broadcast.
        // Listeners waiting for "inboxFetchComplete" or "other" therefore receive nothing.
        Constants.showLog(TAG, "data error - " + dataReceived.toString());
        Constants.showToast(context, "Oops, looks like an error. Let's try again");
        dismissDialog();
    }

    @Override
    public Map<String, String> generateHttpHeaderRequest() {
        // Starts from the basic headers and adds the stored email and token. Each request calls
        // this method and reads the credentials again, so new stored values take effect on the
        // next call.
        Map<String, String> header = Constants.getBasicHttpHeaders();
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email", util.getStoredEmailId());
        header.put("X-User-Token", util.getStoredToken());
        return header;
    }
}
