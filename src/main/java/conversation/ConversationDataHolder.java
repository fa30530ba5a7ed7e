/*
 * Caches one conversation's messages as JSONObjects, together with the paging key for the next
 * fetch. getInstance keeps a single shared instance and replaces it when given a different
 * non-null key. conversationKey is static and is overwritten by each constructor call. The update
 * and remove methods return list indexes, and they return 0 both for a match at index 0 and for no
 * match. clearConversationDataHolder nulls the list and the shared instance, so callers must get a
 * new object from getInstance afterwards, as FetchConversation does.
 */
package conversation;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDataHolder {
    private String TAG = "ConversationDataHolder";
    private static ConversationDataHolder instance;
    private ArrayList<JSONObject> messageList;
    private Context context;
    /**
     * Static, so this holds the key of the most recently constructed instance, not one per object.
     */
    private static String conversationKey;
    private JSONObject messageLastEvaluatedKey, chosenConversationHolder;

    public ConversationDataHolder(Context context, String convoKey) {
        this.context = context;
        conversationKey = convoKey;
        messageList = new ArrayList<>();

    }

    public static ConversationDataHolder getInstance(Context context, String convoKey) {
        // A null key returns whatever instance exists. For example, getInstance(A) and then
        // getInstance(B) builds a new holder, and a later getInstance(null) returns B's holder.
        if (instance == null || convoKey != null && !convoKey.equals(conversationKey)) {
            instance = new ConversationDataHolder(context, convoKey);
        }
        return instance;
    }

    /**
     * Clearing the static instance makes the next getInstance build a new holder even for the same
     * key; conversationKey itself is left unchanged.
     */
    public void clearConversationDataHolder() {
        if (messageList != null) {
            messageList.clear();
            messageList = null;
        }
        messageLastEvaluatedKey = null;
        instance = null;
    }

    public void addLastEvaluatedKey(JSONObject lastEvaluatedKey) {
        if (lastEvaluatedKey != null) {
            try {
                // The key is stored as a reparsed copy, so later changes to the caller's object do
                // not reach it.
                messageLastEvaluatedKey = new JSONObject(lastEvaluatedKey.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            messageLastEvaluatedKey = null;
        }
    }

    /**
     * Position -1, or one past the end, appends only when the list already has entries. On an
     * empty list nothing is added and -1 is returned; otherwise the new size is returned.
     */
    public int addMessage(JSONObject chatData, int position) {
        int count = -1;

        // A position equal to the size takes the else branch and appends even on an empty list;
        // for example, position 0 on an empty list returns 1. Negative positions other than -1
        // make add throw IndexOutOfBoundsException.
        if (position == -1 || position > messageList.size()) {
            if (messageList.size() > 0) {
                messageList.add(chatData);
                count = messageList.size();
            }
        } else {
            messageList.add(position, chatData);
            count = messageList.size();
        }
        return count;
    }

    /**
     * The list is cleared only when convoKey matches the static key; otherwise the array is added
     * after the existing entries. The array is added in reverse, so [m1, m2, m3] becomes m3, m2,
     * m1, and elements that are not objects are added as null.
     */
    public void createMessage(JSONArray chatDataArray, String convoKey) {

        if(conversationKey.equals(convoKey)) {
            messageList.clear();
        }

        if (chatDataArray != null) {
            for (int i = chatDataArray.length() - 1; i >= 0; i--) {
                JSONObject chatData = chatDataArray.optJSONObject(i);
                messageList.add(chatData);
            }
        }
    }

    public ArrayList<JSONObject> getMessageList() {

        // The copy is shallow: the caller can change the list freely, but edits to the messages in
        // it also change the cached messages.
        ArrayList<JSONObject> list = new ArrayList<>();
        if (messageList != null) {
            list = new ArrayList<>(messageList);
        }
        return list;
    }

    /**
     * Does nothing on an empty or cleared list. Each message is inserted at the front, so [a, b]
     * ends up as b, a, followed by the existing entries. A JSONException stops the loop, and the
     * entries inserted before it stay.
     */
    public void updateMessageList(JSONArray messages) {
        if (messageList != null && messageList.size() > 0) {
            try {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject messageDetails = messages.getJSONObject(i);
                    if (messageDetails != null) {
                        messageList.add(0, messages.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addRootContentToMessageList(JSONObject rootContent) {
        if (messageList != null) {
            // Index 0 is the top of the list, where the root message goes.
            messageList.add(0, rootContent);
        }
    }

    /**
     * Searches from the end and updates the first match in place. Returns 0 when no entry has a
     * matching id, and a missing id reads as an empty string.
     */
    public int updateMessageAsSent(String sentAt, String timestampKeyAsId) {
        int updatedPosition = 0;
        int count = messageList.size();
        JSONObject message;

        for (int i = count - 1; i >= 0; i--) {
            try {
                message = messageList.get(i);
                if (message.optString("id").equals(timestampKeyAsId)) {
                    updatedPosition = i;
                    message.put("sent_at", sentAt);
                    messageList.set(i, message);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updatedPosition;
    }

    public int removeFailedMessage(String timestampKeyAsId) {
        int removedPosition = 0;
        int count = messageList.size();
        for (int i = count - 1; i >= 0; i--) {
            try {
                // getString throws for an entry without an id; the catch skips that entry and the
                // search continues.
                if (messageList.get(i).getString("id").equals(timestampKeyAsId)) {
                    removedPosition = i;
                    messageList.remove(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return removedPosition;
    }

    /**
     * Removes the latest non-message entry whose sent_at matches. Entries without is_message or
     * sent_at throw and are skipped.
     */
    public int removeFailedEvent(String sentAt) {
        int removedPosition = 0;
        int count = messageList.size();
        JSONObject message;
        for (int i = count - 1; i >= 0; i--) {
            try {
                message = messageList.get(i);
                if (!message.getBoolean("is_message")) {
                    if (message.getString("sent_at").equals(sentAt)) {
                        removedPosition = i;
                        messageList.remove(i);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return removedPosition;
    }

    public int updateMessageStatus(String status, String timestampKey) {
        int updatedPosition = 0;
        int count = messageList.size();
        JSONObject message, subscriberInteraction;

        for (int i = count - 1; i >= 0; i--) {
            try {
                message = messageList.get(i);
                if (message.optString("id").equals(timestampKey)) {

                    updatedPosition = i;
                    subscriberInteraction = message.optJSONObject("subscriber_interaction");
                    // An existing interaction object gets only the named flag set. A new object
                    // also marks the message delivered: "opened" gives {opened: true, delivered:
                    // true}. Any other status stores an empty object.
                    if (subscriberInteraction != null) {
                        if (status.equals("opened")) {
                            subscriberInteraction.put("opened", true);
                        } else if (status.equals("delivered")) {
                            subscriberInteraction.put("delivered", true);
                        }
                    } else {
                        subscriberInteraction = new JSONObject();
                        if (status.equals("opened")) {
                            subscriberInteraction.put("opened", true);
                            subscriberInteraction.put("delivered", true);
                        } else if (status.equals("delivered")) {
                            subscriberInteraction.put("opened", false);
                            subscriberInteraction.put("delivered", true);
                        }
                    }
                    message.put("subscriber_interaction", subscriberInteraction);
                    messageList.set(i, message);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updatedPosition;
    }

    /**
     * Returns a reparsed copy, or null when no key is stored.
     */
    public JSONObject getMessageLastEvaluatedKey() {
        JSONObject lastEvaluatedKey = null;
        try {
            if (messageLastEvaluatedKey != null) {
                lastEvaluatedKey = new JSONObject(messageLastEvaluatedKey.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lastEvaluatedKey;
    }

}
