/*
 * Shows a paged inbox of conversations in a RecyclerView, backed by an InboxDataHolder that owns
 * the list, the paging key and the typing-status map while the adapter keeps references it
 * re-reads through its update methods. When a paging key exists, a trailing progress row is
 * counted after the conversations, and binding it stores its view holder so downloadMoreContent
 * and onDataError can later show a message there. downloadMoreContent sends a GET for the next
 * page via ServiceCall with a ServiceHandler wrapping this adapter, and onDataReceived then merges
 * the page into the holder and notifies the inserted range. Each conversation row is rendered by
 * renderContent with name, relative time, avatar and the current typing state, while replied rows
 * also get a delivery tick.
 */
package inbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Implements the Pagination callbacks: downloadMoreContent starts a page request, onDataReceived
 * or onDataError handle its outcome, and generateHttpHeaderRequest supplies the request headers.
 */
public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Pagination {

    protected static final String TAG = InboxAdapter.class.getSimpleName();
    /**
     * View types returned by getItemViewType and matched one by one in onCreateViewHolder; a value
     * outside these four yields a null view holder there.
     */
    protected static final int INBOX_REPLIED_DATA = 0;
    protected static final int INBOX_NOT_REPLIED_DATA = 1;
    protected static final int INBOX_MESSAGE = 2;
    protected static final int INBOX_DOWNLOADING = 3;
    /**
     * Data from the server
     */
    protected JSONObject inboxLastEvaluatedKey;
    /**
     * Reference to the holder's list, not a copy; adapter positions 0 to size-1 index straight
     * into it, and it is swapped whenever the holder is re-read.
     */
    protected ArrayList<JSONObject> inboxList;
    /**
     * Keyed by the conversation "id"; each value may carry a "typingStatus" array that
     * renderContent reads.
     */
    protected HashMap<String, JSONObject> typingStatusMap;
    /**
     * Read only in getItemCount, where true drops the progress row even while a paging key exists.
     */
    protected boolean searching;
    protected boolean limitlessScroll = true;
    /**
     * True only inside onDataReceived, so the progress row is not counted while the list is being
     * changed and notified.
     */
    protected boolean loadingFinished = false;
    /**
     * Must be non-null before any update method or page load runs, since those read from it
     * directly.
     */
    protected InboxDataHolder holder;
    protected Context context;
    protected RecyclerView recyclerView;
    /**
     * Set each time the progress row is bound; the offline branch of downloadMoreContent and
     * onDataError write their message into it.
     */
    private InboxDownloadingViewHolder downloadingViewHolder;
    /**
     * Prefix of the page request; the paging key's JSON text is appended to it.
     */
    private String downloadUrl;

    /**
     * With a null holder every data field stays null, so getItemCount gives 1 and getItemViewType
     * gives INBOX_MESSAGE until updateDataHolder and the update calls supply data.
     */
    public InboxAdapter(Context context, RecyclerView recyclerView, InboxDataHolder holder, String downloadUrl) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.downloadUrl = downloadUrl;

        if (holder != null) {
            this.holder = holder;
            inboxLastEvaluatedKey = holder.getInboxLastEvaluatedKey();
            inboxList = holder.getInboxList();
            typingStatusMap = holder.getTypingStatusMap();
        }
    }

    // inbox list;
    public void updateInboxList() {
        // Re-read because the holder may replace its list object; doing this before notifying
        // keeps positions in step with what is drawn.
        inboxList = holder.getInboxList();

    }

    // inbox last evaluted key
    public void updateInboxLastEvaluatedKey() {
        inboxLastEvaluatedKey = holder.getInboxLastEvaluatedKey();

    }

    //pass in the data holder to get the updated data
    public void updateDataHolder(InboxDataHolder holder) {
        // Only swaps the source; the cached list, key and map stay as they were until the matching
        // update methods run.
        this.holder = holder;
    }

    //for typing status
    public void updateTypingStatusMap() {
        typingStatusMap = holder.getTypingStatusMap();
    }

    //for autoscroll
    public void scrollUpTheInboxList() {

        // Assumes the RecyclerView uses a LinearLayoutManager; any other manager fails this cast.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Scrolls only when the first row is already showing, so a user who scrolled down is not
        // pulled back, while a row inserted at the top stays in view.
        if (manager.findFirstVisibleItemPosition() == 0)
            recyclerView.scrollToPosition(0);


    }

    @Override
    public void downloadMoreContent(boolean networkAvailable) {
        if (networkAvailable) {

            // A null key means there is no further page, so no request is made.
            if (inboxLastEvaluatedKey != null) {
                URL downloadingUrl = null;
                try {
                    // The key object's JSON text is appended as is; rebuilding through the
                    // seven-argument URI constructor percent-encodes characters such as braces,
                    // quotes and spaces that a URI does not allow, e.g. a space in a key value
                    // becomes %20.
                    downloadingUrl = new URL(downloadUrl + inboxLastEvaluatedKey);
                    URI uri = new URI(downloadingUrl.getProtocol(), downloadingUrl.getUserInfo(), downloadingUrl.getHost(), downloadingUrl.getPort(), downloadingUrl.getPath(), downloadingUrl.getQuery(), downloadingUrl.getRef());
                    downloadingUrl = uri.toURL();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // Making a request to url and getting response
                ServiceCall.callGet(new ServiceHandler(this), downloadingUrl.toString(), context, null, generateHttpHeaderRequest());


            }

        } else {
            // Offline, the spinner on the progress row gives way to a text prompt; the row stays
            // in the list.
            downloadingViewHolder.progressBar.setVisibility(View.GONE);
            downloadingViewHolder.message.setVisibility(View.VISIBLE);
            downloadingViewHolder.message.setText("Looks like you're having connectivity issues. Check and try again?");


        }
    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {
        int addedToPos = inboxList.size();
        loadingFinished = true;
        // loadingFinished is raised before the notify calls so getItemCount stops counting the
        // progress row while the list changes, and lowered afterwards so it shows again.
        // addedToPos is taken before the update, so with 20 conversations the progress row at 20
        // goes and the page's rows land from position 20 on.
        notifyItemRemoved(addedToPos);
        updateInboxData(dataReceived);
        notifyItemRangeInserted(addedToPos, inboxList.size() - addedToPos);
        // Brings the first row of the new page into view.
        recyclerView.scrollToPosition(addedToPos);
        loadingFinished = false;
        // With a next key the progress row comes back after the page.
        if (inboxLastEvaluatedKey != null) {
            notifyItemInserted(inboxList.size());
        }
    }

    @Override
    public void onDataError(JSONObject dataReceived) {
        // Same swap as the offline case: the progress row turns into an error message instead of
        // being removed.
        downloadingViewHolder.progressBar.setVisibility(View.GONE);
        downloadingViewHolder.message.setVisibility(View.VISIBLE);
        downloadingViewHolder.message.setText("Oops, looks like an error. Let's try again");
        limitlessScroll = true;

    }

    @Override
    public Map<String, String> generateHttpHeaderRequest() {


        // The two user headers are put on top of the basic ones, replacing any entries with the
        // same names.
        Map<String, String> header = Constants.getBasicHttpHeaders();
        // Adding Authorization stuff
        UserCredentialsUtil userCredentialsUtil = UserCredentialsUtil.getInstance(context);
        header.put("X-User-Email", userCredentialsUtil.getStoredEmailId());
        header.put("X-User-Token", userCredentialsUtil.getStoredToken());
        return header;
    }


    private void updateInboxData(JSONObject dataReceived) {
        try {
            // The "response" field holds JSON as text and is parsed a second time; missing or
            // malformed text throws JSONException, caught below, which leaves the list and key
            // unchanged.
            JSONObject response = new JSONObject(dataReceived.optString("response"));
            // getJSONArray throws rather than returning null when "results" is absent, so that
            // case also ends in the catch.
            JSONArray results = response.getJSONArray("results");

            if (results != null) {
                //add the new convo to the list
                holder.updateInboxListOnNewMessage(results);

                //set/update last evaluated key
                if (!response.isNull("last_evaluated_key")) {
                    //add last evaluate key to download more inbox
                    limitlessScroll = true;
                    holder.addLastEvaluatedKey(response.getJSONObject("last_evaluated_key"));
                } else {
                    //mark the last evaluted key as invalid so that there is no more inbox to be downloaded
                    holder.addLastEvaluatedKey(null);

                }


                //update referenecs
                inboxList = holder.getInboxList();
                inboxLastEvaluatedKey = holder.getInboxLastEvaluatedKey();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates a layout per view type with attachToRoot false, since the RecyclerView attaches
        // the row itself.
        RecyclerView.ViewHolder vh = null;
        if (viewType == INBOX_REPLIED_DATA) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_replied_adapter, parent, false);
            vh = new InboxRepliedDataViewHolder(v);

        } else if (viewType == INBOX_NOT_REPLIED_DATA) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_not_replied_adapter, parent, false);
            vh = new InboxNotRepliedDataViewHolder(v);
        } else if (viewType == INBOX_MESSAGE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_content, parent, false);
            vh = new InboxNoDataViewHolder(v);
        } else if (viewType == INBOX_DOWNLOADING) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            vh = new InboxDownloadingViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof InboxRepliedDataViewHolder) {
            //set values to repliedDataholder
            final InboxRepliedDataViewHolder repliedDataViewHolder = (InboxRepliedDataViewHolder) holder;
            // Safe to index directly because the progress row sits at inboxList.size() and is
            // bound by its own branch.
            final JSONObject details = inboxList.get(position);
            // May be null; assignTick then leaves the tick untouched.
            final JSONObject userInteraction = details.optJSONObject("user_interaction");
            final String lastContent = details.optString("last_content");
            repliedDataViewHolder.senderName.setTypeface(Constants.getMeRegularRoboto(context));

            repliedDataViewHolder.eventStatus.setTextColor(Color.parseColor("#999999"));
            // The row this holder shows now; the delayed render below checks it is still this one.
            repliedDataViewHolder.itemView.setTag(details);

            renderContent(details, repliedDataViewHolder.senderName, repliedDataViewHolder.eventStatus, repliedDataViewHolder.latestMsg, repliedDataViewHolder.senderAvatar, repliedDataViewHolder.customerTypingImage, repliedDataViewHolder.repliedTag);


            // Absent or true "was_replied" shows the tick at once; false first shows who replied,
            // then after ten seconds the tick and the normal content.
            if (details.has("was_replied")) {
                if (!details.optBoolean("was_replied")) {
                    String lastRepliedName = details.optString("last_replied_name");
                    repliedDataViewHolder.customerTypingImage.setVisibility(View.GONE);
                    //show who replied and after 10 seconds show the actual tick
                    showWhoRepliedAndThenTag(lastRepliedName, lastContent, repliedDataViewHolder.repliedTag, repliedDataViewHolder.latestMsg, details.optString("conversation_key"), userInteraction);
                    Runnable delay = new Runnable() {
                        @Override
                        public void run() {
                            // A holder recycled meanwhile shows another row, which is left as it is.
                            if (repliedDataViewHolder.itemView.getTag() != details) {
                                return;
                            }

                            assignTick(repliedDataViewHolder.repliedTag, userInteraction);
                            //show the last content
                            renderContent(details, repliedDataViewHolder.senderName, repliedDataViewHolder.eventStatus, repliedDataViewHolder.latestMsg, repliedDataViewHolder.senderAvatar, repliedDataViewHolder.customerTypingImage, repliedDataViewHolder.repliedTag);
                        }


                    };
                    // The Handler binds to the looper of the binding thread, the main thread here,
                    // so the delayed render runs on it after 10000 ms.
                    new Handler().postDelayed(delay, 10000);


                } else {
                    assignTick(repliedDataViewHolder.repliedTag, userInteraction);
                }
            } else {
                assignTick(repliedDataViewHolder.repliedTag, userInteraction);
            }

        } else if (holder instanceof InboxNotRepliedDataViewHolder) {
            InboxNotRepliedDataViewHolder notRepliedDataViewHolder = (InboxNotRepliedDataViewHolder) holder;
            // Not-replied rows pass null as repliedTag to renderContent, so they never get a
            // delivery tick.
            JSONObject details = inboxList.get(position);
            //set values to notRepliedDataholder
            notRepliedDataViewHolder.senderName.setTypeface(Constants.getMeRegularRoboto(context));

            notRepliedDataViewHolder.latestMsg.setTypeface(Constants.getMeLightRoboto(context));

            notRepliedDataViewHolder.eventStatus.setTextColor(Color.parseColor("#673AB7"));

            renderContent(details, notRepliedDataViewHolder.senderName, notRepliedDataViewHolder.eventStatus, notRepliedDataViewHolder.latestMsg, notRepliedDataViewHolder.senderAvatar, notRepliedDataViewHolder.customerTypingImage, null);

        } else if (holder instanceof InboxNoDataViewHolder) {
            InboxNoDataViewHolder noDataViewHolder = (InboxNoDataViewHolder) holder;
            //centre the view
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            recyclerView.setLayoutParams(layoutParams);

            noDataViewHolder.heading.setTypeface(Constants.getMeLightRoboto(context));
            noDataViewHolder.description.setTypeface(Constants.getMeLightRoboto(context));
        } else if (holder instanceof InboxDownloadingViewHolder) {
            // Kept so later network or error results can write into this row.
            downloadingViewHolder = (InboxDownloadingViewHolder) holder;
            // Rebinding resets the row to the spinner, since an earlier error may have left the
            // message showing.
            downloadingViewHolder.message.setVisibility(View.GONE);
            downloadingViewHolder.progressBar.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Shared by both conversation row types and by the delayed re-render; repliedTag is null for
     * not-replied rows, so every use of it is null-checked.
     */
    private void renderContent(final JSONObject details, TextView senderName, TextView eventStatus, TextView latestMsg, ImageView senderAvatar, final ImageView customerTypingImage, ImageView repliedTag) {

        try {
            JSONObject subscriber = details.getJSONObject("subscriber");
            String displayName = subscriber.optString("display_name");
            senderName.setText(displayName);

            long lastSent = details.optLong("last_sent_at");
            eventStatus.setTypeface(Constants.getMeLightRoboto(context));

            eventStatus.setText(RealtiveTimeUtil.getRelativeTime(lastSent, 0));


            String senderAvatarUrl = subscriber.optString("avatar_url");
            // Avatar is loaded asynchronously by Picasso into the ImageView; on a load error the
            // launcher icon is shown instead.
            Picasso.with(context).load(senderAvatarUrl).error(R.mipmap.launcher_icon).transform(new ImageTransform(senderAvatar)).into(senderAvatar);

            String lastContent = details.optString("last_content");


            //hide the old typing indicator
            customerTypingImage.setVisibility(View.GONE);

            JSONObject typingStatus = null;
            JSONArray typingIds = null;

            // getString throws when the conversation has no "id", ending in the catch with the row
            // only partly updated.
            typingStatus = typingStatusMap.get(details.getString("id"));
            if (typingStatus != null) {
                if (!typingStatus.isNull("typingStatus")) {
                    typingIds = typingStatus.getJSONArray("typingStatus");
                }

            }
            // No typing entry: animation stopped, time label shown again, last content rendered as
            // HTML.
            if (typingIds == null) {

                stopTypingAnimation(eventStatus, customerTypingImage);
                latestMsg.setTypeface(Constants.getMeLightRoboto(context));

                latestMsg.setText(Html.fromHtml(lastContent));


            } else if (typingIds != null) {

                // The check runs on the array's JSON text; by the code's own comments a "-1" entry
                // stands for the customer typing.
                if (typingIds.toString().contains("-1")) {

                    // More than one entry means team members type along with the customer, e.g.
                    // ["-1","7"] shows the member line and also starts the animation.
                    if (typingIds.length() > 1) {
                        if (repliedTag != null) {
                            repliedTag.setVisibility(View.GONE);
                        }
                        latestMsg.setTypeface(Constants.getMeRegularRoboto(context));
                        //show team is typing

                        updateTeamMemberTyping(latestMsg, typingIds);

                        //customer is typing
                        startTypingAnimation(eventStatus, customerTypingImage);

                    } else {

                        // Only the customer entry: the last content stays and just the animation
                        // starts.
                        latestMsg.setText(Html.fromHtml(lastContent));
                        //customer is typing
                        startTypingAnimation(eventStatus, customerTypingImage);
                    }

                } else {
                    // Only team members typing: the tick is hidden, the member line replaces the
                    // content, and the time label stays visible.
                    if (repliedTag != null) {
                        repliedTag.setVisibility(View.GONE);
                    }

                    latestMsg.setTypeface(Constants.getMeRegularRoboto(context));
                    // some team member is typing
                    updateTeamMemberTyping(latestMsg, typingIds);
                    eventStatus.setVisibility(View.VISIBLE);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the time label while the animation shows; the image's background must be an
     * AnimationDrawable for the cast to work.
     */
    public void startTypingAnimation(TextView eventStatus, ImageView customerTypingImage) {
        eventStatus.setVisibility(View.GONE);
        customerTypingImage.setVisibility(View.VISIBLE);
        AnimationDrawable animationDrawable = (AnimationDrawable) customerTypingImage
                .getBackground();
        animationDrawable.start();
    }

    /**
     * Stops this row's own animation, and shows its time label again.
     */
    public void stopTypingAnimation(TextView eventStatus, ImageView customerTypingImage) {
        ((AnimationDrawable) customerTypingImage.getBackground()).stop();
        customerTypingImage.setVisibility(View.GONE);
        eventStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the replier's name cut to 8 characters, e.g. "Alexandra" becomes "Alexandr... replied
     * to this conversation", then marks the conversation as replied in the holder on a background
     * thread and re-reads the list on the main thread, so a later bind goes straight to the tick.
     */
    public void showWhoRepliedAndThenTag(String lastRepliedName, String lastContent, ImageView repliedTag, TextView lastContentTv, final String conversationKey, JSONObject userInteraction) {
        repliedTag.setVisibility(View.GONE);
        lastContentTv.setText(compressName(lastRepliedName, 8) + " replied to this conversation");


        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                holder.updateWasRepliedStatus(conversationKey);

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                updateInboxList();
            }
        }.execute();

    }

    /**
     * typingMembers counts entries other than the customer one, e.g. ["-1","7","9"] gives 2; the
     * name shown is the first such entry, so for member "7" the text becomes "Name + 1 are
     * Replying".
     */
    public void updateTeamMemberTyping(TextView textView, JSONArray typingIds) {
        int index = 0;
        String teamMemberName;
        int typingMembers = typingIds.length();
        if (typingIds.toString().contains("-1")) {
            typingMembers = typingIds.length() - 1;
        }

        try {
            // A customer entry is skipped only when it is at position 0, so index becomes 1 there.
            if (typingIds.getString(index).equals("-1") && typingIds.length() > index) {
                index++;
            }
            // The first typing id is compared with the stored user's own sender id so the user
            // sees "You are replying" instead of a name.
            String myId = UserCredentialsUtil.getInstance(context).getUserDetails().getJSONObject("sender").getString("id");
            String typingId = typingIds.getString(index);
            if (typingId.equals(myId)) {

                updateTypingStatus("You", textView, typingMembers);
            } else {
                JSONObject member = UserCredentialsUtil.getInstance(context).getTeamMemeber(typingIds.getString(index));
                // A typing id with no known team member leaves the text as it was.
                if (member != null) {
                    teamMemberName = member.optString("display_name");
                    updateTypingStatus(teamMemberName, textView, typingMembers);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void updateTypingStatus(String memberName, TextView textView, int typingMembers) {
        // Names longer than 14 characters are cut and get "..."; "You" is three characters, so it
        // survives the cut and matches below.
        String shortName = compressName(memberName, 14);
        if (shortName.equals("You")) {
            textView.setText(shortName + " are replying");
        } else {
            // With typingMembers 3 the text is "Name + 2 are Replying"; with 0 the text is not
            // changed.
            if (typingMembers > 1) {
                textView.setText(shortName + " + " + (typingMembers - 1) + " are Replying");
            } else if (typingMembers != 0) {
                textView.setText(shortName + " is Replying");
            }
        }
    }

    /**
     * Opened shows the blue double tick; not opened shows the grey double tick when delivered and
     * the grey single tick otherwise. A missing "opened" or "delivered" key throws, caught below,
     * leaving the tag visible with its earlier image.
     */
    public void assignTick(ImageView repliedTag, JSONObject userInteraction) {

        try {
            if (userInteraction != null) {
                repliedTag.setVisibility(View.VISIBLE);

                boolean opened = userInteraction.getBoolean("opened");
                if (!opened) {
                    boolean delivered = userInteraction.getBoolean("delivered");
                    if (delivered) {
                        repliedTag.setImageResource(R.mipmap.double_tick_gray);
                    } else {
                        repliedTag.setImageResource(R.mipmap.single_tick_gray);
                    }
                } else {
                    repliedTag.setImageResource(R.mipmap.double_tick_blue);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first length characters and adds "...", e.g. "Christopher" with 8 becomes
     * "Christop..."; names up to length characters are returned unchanged.
     */
    private String compressName(String name, int length) {
        return name.length() > length ? name.substring(0, length) + "..." : name;

    }

    @Override
    public int getItemViewType(int position) {
        int viewType = INBOX_REPLIED_DATA;
        // With a paging key, position inboxList.size() is the progress row; other positions are
        // conversations.
        if (inboxLastEvaluatedKey != null) {
            if (inboxList != null) {
                if (inboxList.size() > 0) {
                    if (position == inboxList.size()) {
                        viewType = INBOX_DOWNLOADING;
                    } else {
                        //check if it is replied or not replied data
                        boolean isReplied = inboxList.get(position).optBoolean("is_user_replied");
                        if (!isReplied) {
                            viewType = INBOX_NOT_REPLIED_DATA;
                        }
                    }
                } else {
                    //empty view
                    viewType = INBOX_MESSAGE;
                }
            } else {
                //empty view
                viewType = INBOX_MESSAGE;
            }
        } else {
            // Without a paging key there is no progress row, so every position is a conversation.
            if (inboxList != null && inboxList.size() > 0) {
                boolean isReplied = inboxList.get(position).optBoolean("is_user_replied");
                if (!isReplied) {
                    viewType = INBOX_NOT_REPLIED_DATA;
                }
            } else {
                // A null or empty list produces the single message row at position 0.
                viewType = INBOX_MESSAGE;
            }
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        // Starts at 1 so an empty or missing list still shows the message row.
        int count = 1;
        if (inboxLastEvaluatedKey != null) {
            if (inboxList != null && inboxList.size() > 0) {
                if (!searching) {
                    // With 20 conversations and a key, this gives 21: the 20 rows plus the
                    // progress row at position 20.
                    if (!loadingFinished) {
                        //progress block
                        count = inboxList.size() + 1;
                    } else {
                        count = inboxList.size();
                    }
                } else {
                    //do not show the progress block
                    count = inboxList.size();
                }
            }
        } else {
            if (inboxList != null && inboxList.size() > 0) {
                count = inboxList.size();
            }
        }


        return count;
    }

    /**
     * setBackground exists only from API 16 (JELLY_BEAN), so older devices use the older
     * setBackgroundDrawable call.
     */
    public void applyBg(Drawable drawable, TextView replyTag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            replyTag.setBackgroundDrawable(drawable);
        } else {

            replyTag.setBackground(drawable);
        }
    }

    /**
     * View holder for the trailing row that shows either the spinner or a text message, never both
     * after a bind or callback.
     */
    public static class InboxDownloadingViewHolder extends RecyclerView.ViewHolder {


        private TextView message;
        private ProgressBar progressBar;


        public InboxDownloadingViewHolder(View v) {
            super(v);

            // Views looked up in the progress_bar layout inflated for INBOX_DOWNLOADING.
            message = (TextView) v.findViewById(R.id.message);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
        }
    }


    /*
    For Inbox replied
     */

    public static class InboxRepliedDataViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of the inbox_replied_adapter layout, including the delivery tick that assignTick
         * sets.
         */
        public ImageView senderAvatar;
        public TextView senderName;
        public TextView eventStatus;
        public ImageView customerTypingImage;
        public ImageView repliedTag;
        public TextView latestMsg;
        public RelativeLayout conversationLayout;
        public TextView noContent;
        private View view;

        public InboxRepliedDataViewHolder(View v) {
            super(v);
            view = v;

            senderAvatar = (ImageView) v.findViewById(R.id.senderAvatar);
            senderName = (TextView) v.findViewById(R.id.senderName);
            eventStatus = (TextView) v.findViewById(R.id.eventStatus);
            customerTypingImage = (ImageView) v.findViewById(R.id.customerTypingImage);
            repliedTag = (ImageView) v.findViewById(R.id.repliedTag);
            latestMsg = (TextView) v.findViewById(R.id.latestMsg);
            conversationLayout = (RelativeLayout) v.findViewById(R.id.conversationLayout);
        }
    }

    /*
    For Inbox Not Replied
     */

    public static class InboxNotRepliedDataViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of the inbox_not_replied_adapter layout, which has a new-message tag in place of a
         * delivery tick.
         */
        public ImageView senderAvatar;
        public TextView senderName;
        public TextView eventStatus;
        public ImageView customerTypingImage;
        public View newMessageTag;
        public TextView latestMsg;
        public RelativeLayout conversationLayout;
        public TextView noContent;
        private View view;

        public InboxNotRepliedDataViewHolder(View v) {
            super(v);

            view = v;

            senderAvatar = (ImageView) v.findViewById(R.id.senderAvatar);
            senderName = (TextView) v.findViewById(R.id.senderName);
            eventStatus = (TextView) v.findViewById(R.id.eventStatus);
            customerTypingImage = (ImageView) v.findViewById(R.id.customerTypingImage);
            latestMsg = (TextView) v.findViewById(R.id.latestMsg);
            newMessageTag = v.findViewById(R.id.newMessageTag);
            conversationLayout = (RelativeLayout) v.findViewById(R.id.conversationLayout);
        }
    }

    /**
     * View holder for the no_content layout shown when the list is null or empty.
     */
    public static class InboxNoDataViewHolder extends RecyclerView.ViewHolder {


        private TextView heading;
        private TextView description;

        public InboxNoDataViewHolder(View v) {
            super(v);

            heading = (TextView) v.findViewById(R.id.heading);
            description = (TextView) v.findViewById(R.id.description);
        }
    }
}
