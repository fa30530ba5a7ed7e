/*
 * Shows one conversation's messages and status events, held as JSON objects in a per-conversation
 * ConversationDataHolder, in a RecyclerView, and loads older pages when the user swipes to
 * refresh. The constructor and the update methods copy the holder's current list and paging key
 * into fields, and every adapter method reads those fields. downloadMoreContent sends a GET
 * through ServiceCall with a ServiceHandler wrapping this adapter, and the Pagination overrides
 * onDataReceived and onDataError handle the result. updateConverstionMessageList merges a page
 * into the holder and then reads the list and key again. getItemViewType picks one of five row
 * kinds, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it through
 * renderMessage or renderEvent.
 */
package conversation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.ImageTransform;
import messenger.draranix.com.draranix.Pagination;
import messenger.draranix.com.draranix.R;
import messenger.draranix.com.draranix.ServiceCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceHandler;

import utils.RealtiveTimeUtil;
import utils.UserCredentialsUtil;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Pagination
{
    /**
     * The rows shown, as last read from the holder; when it is null or empty, getItemCount still
     * reports one row and that row is the empty-state view.
     */
    private ArrayList<JSONObject> messageList;
    private Context context;
    private String TAG = "MessageAdapter";
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder maps each code to one layout
     * and one view holder class.
     */
    private static final int IS_MESSAGE = 0;
    private static final int IS_MESSAGE_WITH_DATE = 1;
    private static final int IS_EVENT = 2;
    private static final int IS_EVENT_WITH_DATE = 3;
    private static final int IS_EMPTY = 4;
    private RecyclerView messageRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Paging cursor from the most recent page response; while it is null, downloadMoreContent
     * sends no request.
     */
    private JSONObject messageLastEvaluatedKey;
    private ConversationDataHolder holder;
    private String conversationKey;
    private MessageDownloadingViewHolder downloadingViewHolder;
    /**
     * Set true when a page response carries a further key or a load fails, and set false when the
     * last page has been merged.
     */
    public boolean swipeToRefresh;
    /**
     * Conversation summary that createRootChat copies from; it must contain a "subscriber" object,
     * because that object is dereferenced without a null check.
     */
    private JSONObject chosenConversation;

    public MessageAdapter(Context context, String conversationKey,JSONObject chosenConversation,RecyclerView messageRecyclerView,SwipeRefreshLayout swipeRefreshLayout)
    {
        this.context = context;
        this.messageRecyclerView = messageRecyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.conversationKey = conversationKey;
        this.chosenConversation = chosenConversation;
        // Reads the holder for this context and conversation key once; the list and key fields
        // keep these values until the update methods read them again.
        this.holder = ConversationDataHolder.getInstance(this.context,this.conversationKey);
        this.messageList = holder.getMessageList();
        this.messageLastEvaluatedKey = holder.getMessageLastEvaluatedKey();
         // When the holder has no cursor the refresh gesture is turned off; when a cursor is
         // present, neither the flag nor the layout is changed here.
         if(this.messageLastEvaluatedKey == null)
        {
            this.swipeToRefresh = false;
            this.swipeRefreshLayout.setEnabled(false);
        }
    }


    /**
     * Row for a message without a date header: the bubble container, the sent time, the sender
     * avatar and the delivery status.
     */
    public static class MessageContentViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout messageContent;
        private TextView sentAt;
        private ImageView avatar;
        private TextView messageStatus;

        public MessageContentViewHolder(View v) {
            super(v);
            messageContent = (LinearLayout) v.findViewById(R.id.messageContent);
            sentAt = (TextView) v.findViewById(R.id.sentAt);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            messageStatus = (TextView) v.findViewById(R.id.status);
        }
    }

    /**
     * Same row as the plain message holder plus the sentOnDate header, used for the first item and
     * for the first item of each new calendar day.
     */
    public static class MessageContentWithDateViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout messageContent;
        private TextView sentAt;
        private ImageView avatar;
        private TextView sentOnDate;
        private TextView messageStatus;

        public MessageContentWithDateViewHolder(View v)
        {
            super(v);
            this.sentOnDate = (TextView)v.findViewById(R.id.sentOnDate);
            this.messageContent = (LinearLayout) v.findViewById(R.id.messageContent);
            this.sentAt = (TextView) v.findViewById(R.id.sentAt);
            this.avatar = (ImageView) v.findViewById(R.id.avatar);
            this.messageStatus = (TextView) v.findViewById(R.id.status);
        }
    }

    public static class MessageEventViewHolder extends RecyclerView.ViewHolder
    {
        private TextView event;

        public MessageEventViewHolder(View v)
        {
            super(v);
            this.event = (TextView)v.findViewById(R.id.event);
        }
    }

    public static class MessageEventWithDateViewHolder extends RecyclerView.ViewHolder
    {
        private TextView sentOnDate;

        private TextView event;
        public MessageEventWithDateViewHolder(View v)
        {
            super(v);
            this.sentOnDate = (TextView)v.findViewById(R.id.sentOnDate);
            this.event = (TextView)v.findViewById(R.id.event);
        }
    }
    /**
     * Empty-state row; binding it changes only the RecyclerView's layout params, and heading and
     * description keep whatever the layout defines.
     */
    public static class MessageNoContentViewHolder extends RecyclerView.ViewHolder
    {
        private TextView heading;
        private TextView description;

        public MessageNoContentViewHolder(View v)
        {
            super(v);
            this.heading = (TextView)v.findViewById(R.id.heading);
            this.description = (TextView)v.findViewById(R.id.description);
        }
    }
    /**
     * Loading row holding a text and a progress bar; when it is bound, the text is hidden and the
     * bar is shown.
     */
    public static class MessageDownloadingViewHolder extends RecyclerView.ViewHolder
    {
        private TextView message;
        private ProgressBar progressBar;

        public MessageDownloadingViewHolder(View v)
        {
            super(v);
            this.message = (TextView)v.findViewById(R.id.message);
            this.progressBar = (ProgressBar)v.findViewById(R.id.progress);
        }
    }

    public void updateMessageList()
    {
        this.messageList = holder.getMessageList();
    }

    public void updateMessageLastEvaluatedKey()
    {
        this.messageLastEvaluatedKey = holder.getMessageLastEvaluatedKey();
    }
    /**
     * Fetches the holder instance again but does not reread the list or key; updateMessageList and
     * updateMessageLastEvaluatedKey do that.
     */
    public void updateConversationDataHolder()
    {
        this.holder = ConversationDataHolder.getInstance(this.context,this.conversationKey);
    }
    /**
     * Follows a new message only when the reader is already one row from the bottom; someone
     * reading older messages keeps their position.
     */
    public void scrollDownTheChat()
    {
        if(this.messageList != null)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager)messageRecyclerView.getLayoutManager();
            int position = layoutManager.findLastVisibleItemPosition();
            // For example, with 10 items and last visible position 8, the list scrolls to position
            // 9; at position 5 nothing moves. The cast assumes the RecyclerView uses a
            // LinearLayoutManager.
            if(position == messageList.size()-2)
            {
                messageRecyclerView.scrollToPosition(messageList.size()-1);
            }
        }
    }

    @Override
    public void downloadMoreContent(boolean networkConnected)
    {
        // With a network but no cursor, no request is made and the refresh spinner is not stopped
        // here.
        if(networkConnected)
        {
            if(messageLastEvaluatedKey!=null)
            {
                // The cursor JSONObject is concatenated through its toString, so the query
                // parameter carries the key's JSON text; headers come from
                // generateHttpHeaderRequest.
                ServiceCall.callGet(new ServiceHandler(this),"https://api.inbox-service.example/inbox/conversations/"+conversationKey+"/messages?last_key="+messageLastEvaluatedKey,context,null,generateHttpHeaderRequest());
            }
        }
        else
        {
            swipeRefreshLayout.setRefreshing(false);
            Constants.showToast(context,"Network not available");
        }
    }

    @Override
    public void onDataReceived(JSONObject dataReceived)
    {
        // The order matters: the page is merged and the fields are updated first, so that
        // notifyDataSetChanged makes the RecyclerView re-query counts and view types against the
        // new list.
        updateConverstionMessageList(dataReceived);
        swipeRefreshLayout.setRefreshing(false);
        notifyDataSetChanged();
    }

    @Override
    public void onDataError(JSONObject dataReceived)
    {
        swipeRefreshLayout.setRefreshing(false);
        Constants.showToast(context,"Could not refresh conversation. Try again");
        // A failed load leaves the flag true, marking that another pull may try again.
        this.swipeToRefresh = true;
    }

    public void updateConverstionMessageList(JSONObject dataReceived)
    {
        try {
            // The page body arrives as a JSON string under "response". If it is missing or not
            // valid JSON, this constructor throws JSONException, the catch prints it, and the list
            // and key stay as they were.
            JSONObject page = new JSONObject(dataReceived.optString("response"));
            JSONArray conversationMessageJSON = page.getJSONArray("messages");
            if(conversationMessageJSON != null)
            {
                holder.updateMessageList(conversationMessageJSON);
                // isNull is true both when the key is absent and when it holds JSON null, and
                // either case means no older page exists.
                if(!page.isNull("last_evaluated_key"))
                {
                    this.swipeToRefresh = true;
                    holder.addLastEvaluatedKey(page.getJSONObject("last_evaluated_key"));
                }
                else
                {
                    // No more pages: the conversation's root message goes at the top
                    this.swipeToRefresh = false;
                    this.swipeRefreshLayout.setEnabled(false);
                    // The root message is added only on this final page. The key is then set to
                    // null, so later calls to downloadMoreContent send nothing and the root is not
                    // added a second time by this path.
                    holder.addRootContentToMessageList(createRootChat());
                    holder.addLastEvaluatedKey(null);
                }
                // Read again after the holder has been changed, so the fields the adapter renders
                // from include the merged page.
                messageList = holder.getMessageList();
                messageLastEvaluatedKey = holder.getMessageLastEvaluatedKey();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String,String> generateHttpHeaderRequest()
    {
        // Base headers plus the signed-in user's stored email and token, added under the
        // X-User-Email and X-User-Token names.
        Map<String, String> header = Constants.getBasicHttpHeaders();
        UserCredentialsUtil userCredentialsUtil = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email",userCredentialsUtil.getStoredEmailId());
        header.put("X-User-Token",userCredentialsUtil.getStoredToken());
        return header;
    }

    /**
     * Builds a message-shaped object from the conversation summary, so the opening message renders
     * like any other row. Its sender type is "subscriber", which sends it down the non-user branch
     * of renderMessage: bubble on the left and status indicator hidden.
     */
    public JSONObject createRootChat() throws JSONException
    {
        JSONObject rootChat = new JSONObject();
        rootChat.put("content",chosenConversation.optString("root_content"));
        rootChat.put("sent_at",chosenConversation.optString("sent_at"));
        rootChat.put("conversation_key",chosenConversation.optString("conversation_key"));
        rootChat.put("is_message",true);
        // With org.json, putting a null value removes the key, so
        // optJSONObject("subscriber_interaction") later returns null for this row.
        rootChat.put("subscriber_interaction",null);
        rootChat.put("category",null);
        JSONObject rootChatSender = new JSONObject();
        JSONObject chosenConversationSender = chosenConversation.optJSONObject("subscriber");
        rootChatSender.put("id",chosenConversationSender.optString("id"));
        rootChatSender.put("type","subscriber");
        rootChatSender.put("display_name",chosenConversationSender.optString("display_name"));
        // The avatar URL is taken from the summary's top-level sender_avatar_url, not from inside
        // the subscriber object.
        rootChatSender.put("avatar_url",chosenConversation.optString("sender_avatar_url"));
        rootChat.put("sender",rootChatSender);
        return rootChat;
    }

    /**
     * Picks one of the five view types. An item gets the date
     * header when it is first or when its local calendar day differs from the previous item's. For
     * example, an item at 00:10 after one at 23:50 the night before gets a header. Items without
     * sent_at (0) never get one. A previous item without sent_at is compared as epoch 0, so the
     * day almost always differs and the header shows.
     */
    @Override
    public int getItemViewType(int position)
    {
        int returnType = IS_MESSAGE;

        // The empty case returns IS_EMPTY, which matches the single row getItemCount reports for a
        // null or empty list.
        if(messageList!= null && messageList.size()>0)
        {

            JSONObject messageContent = messageList.get(position);
            boolean isMessage = messageContent.optBoolean("is_message");
            long sentAt = messageContent.optLong("sent_at");
            // Stays 0 at position 0, but position 0 always takes the date branch, so the value is
            // never compared there.
            long previousSentAt = 0;
            if(position!=0)
            {
                JSONObject messagePreviousContent = messageList.get(position - 1);
                previousSentAt = messagePreviousContent.optLong("sent_at");
            }
            if(isMessage)
            {
                if(position == 0)
                {
                    returnType = IS_MESSAGE_WITH_DATE;
                }
                else
                {
                    if(sentAt == 0) {
                        returnType = IS_MESSAGE;
                    }
                    else
                    {
                        // Compares formatted day strings rather than raw epochs, so two times on
                        // the same local day count as equal whatever their hours.
                        String messagePreviousContentSentAtText = convertEpochToDate(previousSentAt);
                        String messageCurrentContentSentAtText = convertEpochToDate(sentAt);

                        if(!(messagePreviousContentSentAtText.equals(messageCurrentContentSentAtText)))
                        {
                            returnType = IS_MESSAGE_WITH_DATE;
                        }
                        else
                        {
                            returnType = IS_MESSAGE;
                        }
                    }
                }
            }
            else
            {
                if(position == 0)
                {
                    returnType = IS_EVENT_WITH_DATE;
                }
                else
                {
                    if(sentAt == 0)
                    {
                        returnType = IS_EVENT;
                    }
                    else
                    {
                        String messagePreviousContentSentAtText = convertEpochToDate(previousSentAt);
                        String messageCurrentContentSentAtText = convertEpochToDate(sentAt);

                        if(!(messagePreviousContentSentAtText.equals(messageCurrentContentSentAtText)))
                        {
                            returnType = IS_EVENT_WITH_DATE;
                        }
                        else
                        {
                            returnType = IS_EVENT;
                        }
                    }
                }
            }
        }
        else
        {
            returnType = IS_EMPTY;
        }
        return returnType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        // Stays null for a view type outside 0 to 4; getItemViewType returns only those five
        // codes.
        RecyclerView.ViewHolder vh = null;
        View v = null;
        if(viewType == IS_MESSAGE)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_adapter, parent, false);
            vh = new MessageContentViewHolder(v);
        }
        else if(viewType == IS_MESSAGE_WITH_DATE)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_with_date_adapter, parent, false);
            vh = new MessageContentWithDateViewHolder(v);
        }
        else if(viewType == IS_EVENT)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_event_adapter, parent, false);
            vh = new MessageEventViewHolder(v);
        }
        else if(viewType == IS_EVENT_WITH_DATE)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_event_with_date_adapter, parent, false);
            vh = new MessageEventWithDateViewHolder(v);
        }
        else if(viewType == IS_EMPTY)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_content, parent, false);
            vh = new MessageNoContentViewHolder(v);
        }
        return vh;
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        JSONObject messageContent = null;
        // The empty-state row has no list entry behind it, since the list is null or empty, so no
        // item is read for it.
        if(!(holder instanceof MessageNoContentViewHolder))
        {
            messageContent = messageList.get(position);
        }
        if(holder instanceof MessageContentViewHolder)
        {
            MessageContentViewHolder messageContentViewHolder = (MessageContentViewHolder) holder;
            renderMessage(messageContent, messageContentViewHolder.messageContent, messageContentViewHolder.sentAt, messageContentViewHolder.avatar, messageContentViewHolder.messageStatus);
        }
        else if(holder instanceof MessageContentWithDateViewHolder)
        {
            MessageContentWithDateViewHolder messageContentWithDateViewHolder = (MessageContentWithDateViewHolder)holder;
            renderMessage(messageContent, messageContentWithDateViewHolder.messageContent, messageContentWithDateViewHolder.sentAt, messageContentWithDateViewHolder.avatar, messageContentWithDateViewHolder.messageStatus);
            // The date header text is derived from the same sent_at epoch that getItemViewType
            // used to decide the header.
            long sentAt = messageContent.optLong("sent_at");
            messageContentWithDateViewHolder.sentOnDate.setTypeface(Constants.getMeLightRoboto(context));
            messageContentWithDateViewHolder.sentOnDate.setText(RealtiveTimeUtil.getMeWhichDay(sentAt));
        }
        else if(holder instanceof MessageEventViewHolder)
        {
            MessageEventViewHolder messageEventViewHolder = (MessageEventViewHolder) holder;
            renderEvent(messageContent,messageEventViewHolder.event);
        }
        else if(holder instanceof MessageEventWithDateViewHolder)
        {
            MessageEventWithDateViewHolder messageEventWithDateViewHolder = (MessageEventWithDateViewHolder)holder;
            long sentAt = messageContent.optLong("sent_at");
            renderEvent(messageContent,messageEventWithDateViewHolder.event);
            messageEventWithDateViewHolder.sentOnDate.setTypeface(Constants.getMeLightRoboto(context));
            messageEventWithDateViewHolder.sentOnDate.setText(RealtiveTimeUtil.getMeWhichDay(sentAt));
        }
        else if(holder instanceof MessageNoContentViewHolder)
        {
                MessageNoContentViewHolder noContentViewHolder = (MessageNoContentViewHolder)holder;
                // Replaces the RecyclerView's own layout params with full width, content height
                // and vertical centring, so the single empty-state row sits in the middle; this
                // assumes the RecyclerView's parent is a RelativeLayout.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                this.messageRecyclerView.setLayoutParams(lp);
        }
        else if(holder instanceof MessageDownloadingViewHolder)
        {
            // Keeps a reference to the bound loading row on the adapter.
            this.downloadingViewHolder = (MessageDownloadingViewHolder)holder;
            this.downloadingViewHolder.message.setVisibility(View.GONE);
            this.downloadingViewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void renderEvent(JSONObject eventContent,TextView eventTv)
    {
        eventTv.setTypeface(Constants.getMeLightRoboto(context));
        // When upd_by equals the stored user name it is shown as "You". For example, event_type
        // "assign" with assigned_to "Support" reads "You assigned this message to Support".
        String eventType = eventContent.optString("event_type");
        String updatedBy = eventContent.optString("upd_by");
        String userName = UserCredentialsUtil.getInstance(context).getUserName();
        if(updatedBy.equals(userName))
        {
            updatedBy = "You";
        }
        // An event_type other than the four handled leaves the TextView's existing text unchanged.
        if(eventType.equals("assign"))
        {
            String assignedTo = eventContent.optString("assigned_to");
            eventTv.setText(updatedBy+" assigned this message to "+assignedTo);
        }
        else if(eventType.equals("unassign"))
        {
            String unAssignedFrom = eventContent.optString("unassigned_from");
            eventTv.setText(updatedBy+" unassigned this message from "+unAssignedFrom);
        }
        else if(eventType.equals("resolved"))
        {
            eventTv.setText(updatedBy+" marked this message as resolved");
        }
        else if(eventType.equals("unresolved"))
        {
            eventTv.setText(updatedBy+" marked this message as unresolved");
        }
    }

    /**
     * Lays out one message row in one of two mirrored arrangements chosen by the sender type, then
     * sets the time, the avatar and the delivery ticks. The "sender" object must be present,
     * because its fields are read without a null check.
     */
    public void renderMessage(JSONObject messageContent,LinearLayout messageContentLayout,TextView sentAtTv,ImageView avatar,TextView messageStatus)
    {
        String messageId = messageContent.optString("id");
        String content = messageContent.optString("content");
        long sentAt = messageContent.optLong("sent_at");
        String category = messageContent.optString("category");
        JSONObject senderDetails = messageContent.optJSONObject("sender");
        String senderId = senderDetails.optString("id");
        String senderType = senderDetails.optString("type");
        String senderAvatarUrl = senderDetails.optString("avatar_url");
        float density = this.context.getResources().getDisplayMetrics().density;
        int i = (int) (context.getResources().getDimension(R.dimen.conversation_details_profile_pic_size) / density);
        int picSize = 60;
        JSONObject subscriberInteraction = messageContent.optJSONObject("subscriber_interaction");
        // A new TextView is built on every bind, and removeAllViews runs first, so a recycled
        // container holds only the current content.
        TextView contentTv = getMeTextView(content);
        messageContentLayout.removeAllViews();
        sentAtTv.setTypeface(Constants.getMeLightRoboto(context));
        Drawable d;
        // "user" senders are drawn on the right with the avatar aligned to the parent's right
        // edge; every other sender type is drawn on the left.
        if(senderType.equals("user"))
        {
                if(category!=null)
                {
                    // optString turns a JSON null category into the text "null", so this check
                    // sends null categories to the blue bubble with white text, the same as any
                    // category other than internal_communication.
                    if(!(category.equals("null")))
                    {
                        if(category.equals("internal_communication"))
                        {
                            d = Constants.getMeDrawable(R.drawable.cream_round_corner_rect,context);
                            applyBg(d,messageContentLayout);
                            contentTv.setTextColor(Color.parseColor("#000000"));
                            contentTv.setLinkTextColor(Color.parseColor("#000000"));
                        }
                        else
                        {
                            d = Constants.getMeDrawable(R.drawable.blue_round_corner_rect,context);
                            applyBg(d,messageContentLayout);
                            contentTv.setTextColor(Color.parseColor("#FFFFFF"));
                            contentTv.setLinkTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }
                    else
                    {
                        d = Constants.getMeDrawable(R.drawable.blue_round_corner_rect,context);
                        applyBg(d,messageContentLayout);
                        contentTv.setTextColor(Color.parseColor("#FFFFFF"));
                        contentTv.setLinkTextColor(Color.parseColor("#FFFFFF"));
                    }
                }
                else
                {
                    d = Constants.getMeDrawable(R.drawable.cream_round_corner_rect,context);
                    applyBg(d,messageContentLayout);
                    contentTv.setTextColor(Color.parseColor("#5B5B5B"));
                    contentTv.setLinkTextColor(Color.parseColor("#5B5B5B"));
                }
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Margins and sizes here are raw pixels: a 60 px left margin keeps the bubble away
                // from the far edge, and picSize fixes the avatar at 60 by 60 px.
                contentParams.setMargins(60,0,8,0);
                contentParams.addRule(RelativeLayout.LEFT_OF, R.id.avatar);
                messageContentLayout.setLayoutParams(contentParams);

                // The status tick sits below the bubble and left of the avatar, and sentAtTv is
                // placed left of the status, so the time reads before the ticks.
                RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(35,40);
                statusParams.setMargins(0,15,8,0);
                statusParams.addRule(RelativeLayout.BELOW,R.id.messageContent);
                statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
                statusParams.addRule(RelativeLayout.LEFT_OF, R.id.avatar);
                messageStatus.setLayoutParams(statusParams);

                RelativeLayout.LayoutParams sentAtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                sentAtParams.setMargins(0,0,0,0);
                sentAtParams.addRule(RelativeLayout.LEFT_OF, R.id.status);
                sentAtParams.addRule(RelativeLayout.BELOW,R.id.messageContent);
                sentAtTv.setLayoutParams(sentAtParams);
                RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(picSize,picSize);
                avatarParams.setMargins(0,0,0,0);
                avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                avatar.setLayoutParams(avatarParams);

        }
        else
        {
                d = Constants.getMeDrawable(R.drawable.bluish_white_round_corner_rect,context);
                applyBg(d,messageContentLayout);
                RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Mirror of the user layout: an 8 px gap next to the avatar and a 60 px margin on
                // the far right side.
                contentParams.setMargins(8,0,60,0);
                contentParams.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
                messageContentLayout.setLayoutParams(contentParams);
                RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(30,30);
                statusParams.addRule(RelativeLayout.CENTER_VERTICAL);
                statusParams.setMargins(0,12,0,0);
                statusParams.addRule(RelativeLayout.RIGHT_OF, R.id.avatar);
                statusParams.addRule(RelativeLayout.BELOW,R.id.messageContent);
                messageStatus.setLayoutParams(statusParams);
                RelativeLayout.LayoutParams sentAtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                sentAtParams.setMargins(0,0,0,0);
                sentAtParams.addRule(RelativeLayout.RIGHT_OF, R.id.status);
                sentAtParams.addRule(RelativeLayout.BELOW,R.id.messageContent);
                sentAtTv.setLayoutParams(sentAtParams);
                RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(picSize,picSize);
                avatarParams.setMargins(0,0,0,0);
                avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The avatar is placed under sentOnDate, which the date-header layouts contain.
                avatarParams.addRule(RelativeLayout.BELOW,R.id.sentOnDate);
                avatar.setLayoutParams(avatarParams);
        }
        // The content view is added only after the container's layout params and background are
        // set.
        messageContentLayout.addView(contentTv);
       // A zero sent_at writes an empty string, which also clears any time left over from a
       // recycled row.
       if(sentAt!=0)
       {
           sentAtTv.setText(RealtiveTimeUtil.getRelativeTime(sentAt, 1));
       }
       else
       {
           sentAtTv.setText("");
       }
        // Picasso loads the image asynchronously through ImageTransform and falls back to the
        // launcher icon on error; an empty or null URL sets the icon directly.
        if(senderAvatarUrl!=null && !senderAvatarUrl.isEmpty()) {
            Picasso.with(context)
                    .load(senderAvatarUrl)
                    .error(R.mipmap.launcher_icon)
                    .transform(new ImageTransform(avatar))
                    .into(avatar);
        }
        else
        {
            avatar.setImageResource(R.mipmap.launcher_icon);
        }
        // Ticks appear only on the user's own messages that carry subscriber_interaction. "opened"
        // wins over "delivered": for example, delivered true and opened false gives the gray
        // double tick.
        if(senderType.equals("user") && subscriberInteraction != null) {
            messageStatus.setVisibility(View.VISIBLE);
            messageStatus.setText("");
            boolean delivered = subscriberInteraction.optBoolean("delivered");
            boolean opened = subscriberInteraction.optBoolean("opened");
            if (opened) {
                messageStatus.setBackgroundResource(R.mipmap.double_tick_blue);
            } else if (delivered) {
                messageStatus.setBackgroundResource(R.mipmap.double_tick_gray);
            } else {
                // Neither delivered nor opened: a message with a sent time shows a single gray
                // tick, and one without a sent time gets no background and empty text.
                if (sentAt != 0)
                {
                    messageStatus.setBackgroundResource(R.mipmap.single_tick_gray);
                } else {
                    messageStatus.setBackgroundResource(0);
                    messageStatus.setText("");
                    messageStatus.setTextColor(Color.parseColor("#999999"));
                }
            }
        }
        else
        {
            messageStatus.setVisibility(View.GONE);
        }
    }


    /**
     * Formats the epoch as day, month and year in the device's default time zone; getItemViewType
     * uses only the equality of two results, not the text itself.
     */
    public String convertEpochToDate(long timeInMilli) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd - MM - yyyy");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMilli);
            return dateFormat.format(calendar.getTime());
    }

    /**
     * setBackground can replace a view's padding with the drawable's padding, so the four paddings
     * are saved first and restored afterwards. Below API 16, the deprecated setBackgroundDrawable
     * is used instead.
     */
    public void applyBg(Drawable d,View layout)
    {
        int paddingLeft = layout.getPaddingLeft();
        int paddingRight = layout.getPaddingRight();
        int paddingTop = layout.getPaddingTop();
        int paddingBottom = layout.getPaddingBottom();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            layout.setBackgroundDrawable(d);
        } else {
            layout.setBackground(d);
        }
        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Below API 16 the drawable is set as the ImageView's image; from API 16 on it is set as the
     * background.
     */
    public void applyMessageStatusBg(Drawable d,ImageView iv)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            iv.setImageDrawable(d);
        }
        else
        {
            iv.setBackground(d);
        }
    }

    /**
     * The text is parsed as HTML, and LinkMovementMethod makes any links in it tappable. The black
     * text colour is a default that renderMessage overrides for "user" messages.
     */
    public TextView getMeTextView(String text)
    {
        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(text));
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setTextSize(15f);
        textView.setTypeface(Constants.getMeLightRoboto(context));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return textView;
    }


    @Override
    public int getItemCount()
    {
        // Never returns 0: an empty or null list still gives one row, so the empty-state view
        // appears.
        return (messageList!= null && messageList.size()>0)?messageList.size():1;
    }

}
