/*
 * Applies a realtime status update to one message of the conversation this instance serves and
 * then redraws it. updateMessageStatus compares the payload's conversation_key with its own key
 * and lets the holder find the message by timestamp_key.
 */
package conversation.conversationUtils;

import android.content.Context;

import conversation.ConversationDataHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageStatusUtil {
    private Context context;
    private String conversationKey;

    public MessageStatusUtil(Context context, String conversationKey) {
        this.context = context;
        this.conversationKey = conversationKey;
    }

    public void updateMessageStatus(String message) {
        JSONObject statusMessage;
        // Stays 0 when the key differs or parsing fails, and the redraw below still runs for that
        // position.
        int updatedPosition=0;
        try {
            statusMessage = new JSONObject(message);
            String conversationKey = statusMessage.optString("conversation_key");
            if(conversationKey.equals(this.conversationKey)) {
                String status = statusMessage.optString("status");
                String timestampKey = statusMessage.optString("timestamp_key");
                updatedPosition = ConversationDataHolder.getInstance(context, this.conversationKey)
                        .updateMessageStatus(status, timestampKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MessegeRecyclerUtil.getInstance(context, this.conversationKey).updateRecycler(updatedPosition);
    }
}
