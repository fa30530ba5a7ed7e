/*
 * Sends chat-related POST requests for a conversation to the inbox service and turns the replies
 * into local broadcasts. Each send method first checks network availability and builds a small
 * JSON dataNeedBack object that names the post type. It then passes that object, the request body
 * and auth headers to ServiceCall.callPost along with a ServiceHandler wrapping this object. The
 * onDataReceived and onDataError callbacks read the post type back from the returned dataNeedBack
 * to choose which broadcast, if any, to send. A message can also be parked in two fields and
 * posted later, when a "PuserReEstablished" local broadcast arrives.
 */
package conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.ServiceCall;

import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.UserCredentialsUtil;

public class PostMessage implements ServiceDelegate{

    private String TAG = "PostMessage";
    /**
     * Conversation JSON whose conversation_key and subscriber fields build the message URL and
     * body; only the two-argument constructor sets it.
     */
    private JSONObject chosenConversation;
    /**
     * Used for the network check, the credentials lookup and every LocalBroadcastManager call.
     */
    private Context context;

    // message waiting to be sent once the connection is re-established
    private String toSendMessage;
    private String toSendId;

    /**
     * Leaves chosenConversation unset; postSubscriberTyping and postEventMessage take their
     * conversation key as an argument and never read it.
     */
    public PostMessage(Context context) {
        this.context = context;
    }

    public PostMessage(Context context, JSONObject chosenConversation) {
        this.context = context;
        this.chosenConversation = chosenConversation;
    }

    /**
     * Posts one chat message, or returns silently with no broadcast when the network is
     * unavailable. The URL path uses the key after Constants.parseForConversationKey, while the
     * body from generateRequest carries the raw conversation_key.
     */
    public void postMessage(String newMessage, String timestampKey) {

        if(!Constants.isNetworkAvailable(context)) {
            return;
        }

        String conversationKey = chosenConversation.optString("conversation_key");
        if(conversationKey != null) {
            conversationKey = Constants.parseForConversationKey(conversationKey);
        }

        String request = generateRequest(newMessage, timestampKey);

        // dataNeedBack travels with the call and is read back from the reply, so the callbacks
        // know this was a sendMessage post and can broadcast the original request body.
        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("postType", "sendMessage");
            // postRequest must be present, because onDataReceived requires it for every post type
            // except typingStatus.
            dataNeedBack.put("postRequest", request);
            dataNeedBack.put("event_type", "sendMessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServiceCall.callPost(new ServiceHandler(this),
                String.format("https://api.inbox-service.example/inbox/conversations/%s/messages", conversationKey), context, dataNeedBack.toString(), request,
                generateHttpHeaderRequest());

    }

    /**
     * Posts the caller's typing-indicator body unchanged. Its dataNeedBack holds only postType,
     * which is enough because both callbacks send nothing for typingStatus and onDataReceived
     * skips the postRequest check for it.
     */
    public void postSubscriberTyping(String data, String conversationKey) {

        if(!Constants.isNetworkAvailable(context)) {
            return;
        }

        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("postType", "typingStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServiceCall.callPost(new ServiceHandler(this),
                String.format("https://api.inbox-service.example/inbox/conversations/%s/typing_indicator", conversationKey), context, dataNeedBack.toString(), data,
                generateHttpHeaderRequest());

    }

    /**
     * Posts a conversation state change with the caller's body. resolved and unresolved both go to
     * the resolve endpoint; an event type other than the four named sends no request.
     */
    public void postEventMessage(String data, String conversationKey, String eventType) {

        if(!Constants.isNetworkAvailable(context)) {
            return;
        }

        JSONObject dataNeedBack = new JSONObject();
        try {
            dataNeedBack.put("postType", "eventMessage");
            dataNeedBack.put("event_type", eventType);
            dataNeedBack.put("postRequest", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //event_type may be - resolved, unresolved, assign or unassign
        if(eventType.equals("resolved") || eventType.equals("unresolved")) {

            ServiceCall.callPost(new ServiceHandler(this),
                    String.format("https://api.inbox-service.example/inbox/conversations/%s/resolve", conversationKey), context, dataNeedBack.toString(), data,
                    generateHttpHeaderRequest());

        } else if(eventType.equals("assign")) {

            ServiceCall.callPost(new ServiceHandler(this),
                    String.format("https://api.inbox-service.example/inbox/conversations/%s/assign", conversationKey), context, dataNeedBack.toString(), data,
                    generateHttpHeaderRequest());

        } else if(eventType.equals("unassign")) {

            ServiceCall.callPost(new ServiceHandler(this),
                    String.format("https://api.inbox-service.example/inbox/conversations/%s/unassign", conversationKey), context, dataNeedBack.toString(), data,
                    generateHttpHeaderRequest());

        }

    }

    /**
     * One-shot receiver: on a broadcast it posts the parked message, unregisters itself and then
     * clears the parked fields. The fields are passed to postMessage before they are nulled, so
     * the order matters.
     */
    private BroadcastReceiver postMessageAfterPusherEstablished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            postMessage(toSendMessage, toSendId);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            toSendMessage = null;
            toSendId = null;

        }
    };

    /**
     * Overwrites any message already parked, then listens for the local "PuserReEstablished"
     * action.
     */
    public void postMessageAfterEstablishment(String sentMessage, String id) {

        toSendMessage = sentMessage;
        toSendId = id;

        IntentFilter pusherReEstablishedFilter = new IntentFilter("PuserReEstablished");
        LocalBroadcastManager.getInstance(context).registerReceiver(postMessageAfterPusherEstablished, pusherReEstablishedFilter);

    }

    /**
     * Routes a successful reply by the postType stored in its dataNeedBack. eventMessage
     * broadcasts "postMessageEvent", typingStatus broadcasts nothing, and every other type
     * broadcasts "postMessage" with the server response. An unparsable dataNeedBack, or a missing
     * postType or postRequest, throws JSONException; the exception is caught and logged, and no
     * broadcast goes out.
     */
    @Override
    public void onDataReceived(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived.toString());

        String dataNeedBack = dataReceived.optString("dataNeedBack");

        try {
            JSONObject dataNeedBackObj = new JSONObject(dataNeedBack);
            String postType = dataNeedBackObj.getString("postType");
            if(!postType.equals("typingStatus")) {
                // throws if the original request is missing
                dataNeedBackObj.getString("postRequest");
            }

            if(postType.equals("eventMessage")) {

                Intent intent = new Intent("postMessageEvent");
                intent.putExtra("dataNeedBack", dataNeedBack);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } else if(postType.equals("typingStatus")) {

            } else {

                // optString yields an empty string when the reply has no response field.
                String response = dataReceived.optString("response");
                Intent intent = new Intent("postMessage");
                intent.putExtra("dataNeedBack", dataNeedBack);
                intent.putExtra("response", response);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors onDataReceived for failures, using the "postMessageEventFailed" and
     * "postMessageFailed" actions. There is no postRequest check here and no response extra.
     */
    @Override
    public void onDataError(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived.toString());
        String dataNeedBack = dataReceived.optString("dataNeedBack");

        try {
            JSONObject dataNeedBackObj = new JSONObject(dataNeedBack);
            String postType = dataNeedBackObj.getString("postType");

            if(postType.equals("eventMessage")) {

                Intent intent = new Intent("postMessageEventFailed");
                intent.putExtra("dataNeedBack", dataNeedBack);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            } else if(postType.equals("typingStatus")) {

            } else {

                // send the broadcast for failed update as well
                Intent intent = new Intent("postMessageFailed");
                intent.putExtra("dataNeedBack", dataNeedBack);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the stored user email and token to the basic headers. It runs once per request, so the
     * credentials are read at send time.
     */
    @Override
    public Map<String, String> generateHttpHeaderRequest() {
        Map<String, String> header = Constants.getBasicHttpHeaders();

        UserCredentialsUtil userCredentialsUtil = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email", userCredentialsUtil.getStoredEmailId());
        header.put("X-User-Token", userCredentialsUtil.getStoredToken());

        return header;
    }

    /**
     * Builds the message body from conversation_id, the subscriber's uid and is_visitor, the text
     * and the timestamp key. optString turns a boolean is_visitor of true into the string "true".
     * If subscriber is absent, getJSONObject throws, the catch logs it, and the body is returned
     * holding only conversation_id.
     */
    public String generateRequest(String newMessage, String timestampKey) {

        JSONObject reqObj = new JSONObject();
        try {
            //extracting string
            reqObj.put("conversation_id", chosenConversation.optString("conversation_key"));

            //extracting object
            JSONObject subscriber = chosenConversation.getJSONObject("subscriber");
            reqObj.put("recipient_id", subscriber.optString("uid"));
            reqObj.put("is_visitor", subscriber.optString("is_visitor"));
            reqObj.put("message_content", newMessage);
            reqObj.put("timestamp_key", timestampKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Constants.showLog(TAG, "login req: " + reqObj.toString());

        return reqObj.toString();

    }

}
