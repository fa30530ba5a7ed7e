/*
 * Requests one page of a conversation's messages, loads it into ConversationDataHolder, and
 * notifies listeners through local broadcasts. fetchConversation sends a dataRefresh flag with the
 * request, and onDataReceived reads it back to choose a path. With the flag set, the holder is
 * rebuilt and a "dataRefresh" broadcast follows. Without it, the page is added to the existing
 * holder and the conversation key is broadcast as the fetch result. Errors broadcast the same
 * result action with "1" in place of a key.
 */
package conversation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.CustomProgressDialog;
import messenger.draranix.com.draranix.ServiceCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.UserCredentialsUtil;

public class FetchConversation implements ServiceDelegate {
    private String TAG = "FetchConversation";
    private Context context;
    private CustomProgressDialog dialog;
    private JSONObject chosenConversation;
    /**
     * Taken from chosenConversation and used for the holder lookup and the broadcasts,
     * independently of the key passed to fetchConversation.
     */
    private String conversationKey;

    /**
     * As the other constructor, with a dialog that each response dismisses.
     */
    public FetchConversation(Context context, CustomProgressDialog dialog, JSONObject chosenConversation) {
        this.context = context;
        this.dialog = dialog;
        this.chosenConversation = chosenConversation;
        conversationKey = chosenConversation.optString("conversation_key");
    }

    public FetchConversation(Context context, JSONObject chosenConversation) {
        this.context = context;
        this.chosenConversation = chosenConversation;
        conversationKey = chosenConversation.optString("conversation_key");
    }

    /**
     * parseConversationKey only builds the URL; refresh decides how the response is stored.
     */
    public void fetchConversation(String parseConversationKey, boolean refresh) {
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("dataRefresh", refresh);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flag travels as a string, and onDataReceived expects it back under "dataNeedBack".
        ServiceCall.callGet(new ServiceHandler(this), "https://api.inbox-service.example/inbox/conversations/" + parseConversationKey + "/messages",
                context, dataNeedBack.toString(), generateHttpHeaderRequest());
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismissDialog();
        }
    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived);
        dismissDialog();

        String response = dataReceived.optString("response");
        try {
            // If dataNeedBack or its flag is missing, a JSONException skips the holder update and
            // both broadcasts.
            boolean inboxRefresh = new JSONObject(dataReceived.optString("dataNeedBack")).getBoolean("dataRefresh");
            ConversationDataHolder holder = ConversationDataHolder.getInstance(context, conversationKey);
            Intent intent;
            if (inboxRefresh) {
                // Clearing nulls the shared instance, so getInstance builds an empty holder and
                // the old reference must be replaced before use.
                holder.clearConversationDataHolder();
                holder = ConversationDataHolder.getInstance(context, conversationKey);
                addDataToHolder(holder, response);
                intent = new Intent("dataRefresh");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                addDataToHolder(holder, response);
                intent = new Intent("conversationKeyAsFetchResult");
                intent.putExtra("conversationKeyAsFetchResult", conversationKey);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, a page with messages and a last_evaluated_key adds only the messages. Messages
     * with no key add the messages and put the root on top. An empty messages array adds only the
     * root.
     */
    public void addDataToHolder(ConversationDataHolder holder, String response) {
        try {
            JSONObject page = new JSONObject(response);
            JSONObject messageLastEvaluatedKey = null;

            // isNull is true for a missing key and for JSON null. In that case the holder keeps
            // whatever key it already had, so a non-refresh fetch retains the previous paging key.
            if (!page.isNull("last_evaluated_key")) {
                messageLastEvaluatedKey = page.getJSONObject("last_evaluated_key");
                holder.addLastEvaluatedKey(messageLastEvaluatedKey);
            }
            JSONArray chatDataArray = page.getJSONArray("messages");

            // The root is added here even when a last_evaluated_key was present.
            if (chatDataArray.length() == 0) {
                holder.addRootContentToMessageList(createRootChat());
            } else {
                holder.createMessage(chatDataArray, conversationKey);
                if (messageLastEvaluatedKey == null) {
                    holder.addRootContentToMessageList(createRootChat());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataError(JSONObject dataReceived) {
        Constants.showLog(TAG, "data error - " + dataReceived.toString());
        dismissDialog();
        Intent intent = new Intent("conversationKeyAsFetchResult");
        // "1" stands in for a conversation key so that listeners of the result action can detect
        // the failure.
        intent.putExtra("conversationKeyAsFetchResult", "1");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public Map<String, String> generateHttpHeaderRequest() {
        // The base headers get the stored user's email and token added for authentication.
        Map<String, String> header = Constants.getBasicHttpHeaders();
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email", util.getStoredEmailId());
        header.put("X-User-Token", util.getStoredToken());
        return header;
    }

    /**
     * Builds a synthetic first message from the conversation summary; missing summary fields
     * become empty strings through optString.
     */
    public JSONObject createRootChat() throws JSONException {
        JSONObject rootChat = new JSONObject();
        rootChat.put("content", chosenConversation.optString("root_content"));
        rootChat.put("sent_at", chosenConversation.optString("sent_at"));
        rootChat.put("conversation_key", chosenConversation.optString("conversation_key"));
        // Marked as a message, so removeFailedEvent never removes the root.
        rootChat.put("is_message", true);
        // In org.json, putting null removes the key, so the root has no subscriber_interaction or
        // category entry.
        rootChat.put("subscriber_interaction", null);
        rootChat.put("category", null);

        JSONObject rootChatSender = new JSONObject();
        JSONObject chosenConversationSender = chosenConversation.optJSONObject("subscriber");

        // The root is the subscriber's first message: the sender id and display name come from
        // the nested subscriber object, and the avatar from a top-level field.
        rootChatSender.put("id", chosenConversationSender.optString("id"));

        // The sender type is always "subscriber" for the root.
        rootChatSender.put("type", "subscriber");

        rootChatSender.put("display_name", chosenConversationSender.optString("display_name"));

        rootChatSender.put("avatar_url", chosenConversation.optString("sender_avatar_url"));

        rootChat.put("sender", rootChatSender);
        return rootChat;
    }
}
