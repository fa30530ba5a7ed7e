/*
 * Shows the inbox screen: it fetches the user's details and the conversation list, then fills an
 * open conversation list and, on request, one other inbox (the user's own, a team mate's or the
 * resolved one). A single local broadcast receiver takes fetch results, refresh requests and live
 * conversation events and changes two shared data holders: the open one and the one for the other
 * inbox. After each change it tells the adapter of each affected fragment which rows changed. The
 * open fragment is made once and kept; other inboxes are pushed on the fragment back stack above
 * it, and an empty back stack puts the screen back on the open list. The receivers are registered
 * before fetches start, and the loading layout stays up until the open fragment is committed.
 */
package inbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import conversation.ConversationDataHolder;

import java.util.LinkedHashMap;
import java.util.Set;

import messenger.draranix.com.draranix.BaseAppCompatActivity;
import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.FetchUserDetails;
import messenger.draranix.com.draranix.Login;
import messenger.draranix.com.draranix.R;
import messenger.draranix.com.draranix.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import utils.NavigationDrawerUtil;
import utils.DraranixUtils;
import utils.PusherUtils;
import utils.ToolbarUtil;
import utils.UserCredentialsUtil;

/**
 * Acts as the drawer's item listener and as the OpenInboxFragment.NewsFromOpen callback, whose
 * onNewsReceived does nothing here.
 */
public class Inbox extends BaseAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OpenInboxFragment.NewsFromOpen
{
    private static final String TAG = "Inbox";

    /**
     * Built in onCreate from the root view, toolbar and drawer view; the receiver fills its user
     * details, team members and counters after the first inbox fetch, and the back stack listener
     * checks its first menu item.
     */
    public NavigationDrawerUtil drawerUtil;
    /**
     * Null until beginOpenInboxFragment commits it, then kept for the whole activity and reused
     * when Open is picked; set back to null if the commit throws. Handlers check it and its
     * adapter for null before touching rows, since events can arrive before the list is made.
     */
    private OpenInboxFragment openInboxFragment;
    /**
     * The other inbox chosen in the drawer, or null while the open list shows. Its whichInbox is
     * "resolved", the user's id or a team mate key, and the handlers compare event assignees
     * against it. It is set in createOtherFragment and cleared when the back stack empties or Open
     * is picked.
     */
    private OtherInboxFragment otherInboxFragment;

    /**
     * True from onCreate until the window first gains focus with network. While it is true,
     * onResume skips its refresh because onCreate has already started a fetch. For example,
     * onCreate then onResume then focus gained: no refresh, then the flag clears, and the next
     * onResume refreshes.
     */
    private boolean createdNow;

    private SwipeRefreshLayout inboxSwipeToRefreshLayout;

    /**
     * Visible from onCreate until beginOpenInboxFragment succeeds; the "dataRefresh" handler reads
     * its visibility to tell whether the open list still has to be made.
     */
    private RelativeLayout inboxLoadingLayout;
    private ProgressBar progress;
    private TextView progressMessage;
    /**
     * Registered in onCreate and again on every onResume; unregistered in onStop only when no
     * activity is visible, and in onDestroy.
     */
    private InboxReceiver inboxReceiver;

    private ToolbarUtil toolbarUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createdNow = true;
        setContentView(R.layout.activity_inbox);

        // Registered before any fetch starts, so the broadcasts that the fetches lead to already
        // find a receiver.
        inboxReceiver = new InboxReceiver();
        inboxReceiver.registerForBroadcast();

        toolbarUtil = new ToolbarUtil(this);
        toolbarUtil.applyCustomToolBar();
        toolbarUtil.setTitle("Open");

        NavigationView navigationView = (NavigationView) findViewById(R.id.drawer);
        // The drawer needs the root view, the toolbar and the NavigationView; this activity then
        // becomes the item listener, so drawer taps reach onNavigationItemSelected.
        drawerUtil = new NavigationDrawerUtil(this, getWindow().getDecorView().getRootView(), toolbarUtil.getToolbar(), navigationView);
        drawerUtil.setUpDrawer();
        navigationView.setNavigationItemSelectedListener(this);

        inboxSwipeToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.inboxSwipeRefreshLayout);

        inboxSwipeToRefreshLayout.setColorSchemeColors(Color.parseColor("#673AB7"));

        // With network, refreshData runs and its "dataRefresh" result stops the spinner in the
        // receiver. Without network no result will come, so the spinner is stopped here and a
        // toast explains why.
        inboxSwipeToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                if (Constants.isNetworkAvailable(Inbox.this))
                {
                    refreshData();
                }
                else
                {
                    inboxSwipeToRefreshLayout.setRefreshing(false);
                    Constants.showToast(Inbox.this, "Looks like you're having connectivity issues. Check and try again?");
                }
            }
        });

        inboxLoadingLayout = (RelativeLayout)findViewById(R.id.inboxLoadingLayout);
        progress = (ProgressBar)findViewById(R.id.progress);
        progressMessage = (TextView)findViewById(R.id.message);

        // The list stays hidden and the loading layout shown until beginOpenInboxFragment swaps
        // them.
        inboxSwipeToRefreshLayout.setVisibility(View.GONE);
        inboxLoadingLayout.setVisibility(View.VISIBLE);
        // Without network nothing is fetched and only the message shows. A later
        // "networkReconnected" runs refreshData, whose "dataRefresh" result finds the loading
        // layout visible and makes the open list.
        if (Constants.isNetworkAvailable(this))
        {
            //Fetch the user credentials first if they are not stored yet.
            if (!UserCredentialsUtil.getInstance(this).isUserCredentialsPresent())
            {
                // The credentials receiver waits for user details, team members and counts, then
                // fetches the inbox itself, so it must be registered before the fetch starts.
                registerForUserCredentialsBroadcast();
                new FetchUserDetails(this).fetchUserDetails();
            }
            else
            {
                // Credentials are already stored, so the inbox is fetched directly with a null
                // argument, unlike the refresh paths, which pass "dataRefresh".
                new FetchInbox(this).fetchInbox(null);
            }
        }
        else
        {
            setNetworkMessage();
        }
    }

    /**
     * Hides only the spinner and keeps the loading layout, so the connectivity text takes the
     * list's place; used when onCreate has no network and when the credentials fetch fails.
     */
    private void setNetworkMessage()
    {
        progress.setVisibility(View.GONE);
        progressMessage.setText("Looks like you're having connectivity issues. Check and try again?");
    }

    /**
     * The registered flag makes registering and unregistering repeatable: onResume runs on every
     * return and would otherwise add this receiver to LocalBroadcastManager again, and onStop
     * followed by onDestroy would unregister it twice.
     */
    private class InboxReceiver extends BroadcastReceiver
    {
        private boolean registered;

        public void registerForBroadcast()
        {
            if (!registered)
            {
                registered = true;
                LocalBroadcastManager.getInstance(Inbox.this).registerReceiver(this, getBroadcastIntentFilters());
            }
        }

        public void unregisterFromBroadcast()
        {
            if (registered)
            {
                registered = false;
                LocalBroadcastManager.getInstance(Inbox.this).unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            //On Receiving Inbox from server
            if (intentAction.equals("inboxFetchComplete"))
            {
                // The first fetch is done: the open list is made, then the drawer header, team
                // list and counters are filled from the stored details.
                beginOpenInboxFragment();
                drawerUtil.setUpUserDetails();
                drawerUtil.setUpTeamMembers();
                drawerUtil.setMenuCounter();
            }
            //On refreshing the data when network connected (after no presence state)
            else if (intentAction.equals("networkReconnected"))
            {
                // Acted on only while some activity of the app is visible: the Pusher connection
                // is rebuilt from scratch, then a full refresh fetches what may have been missed
                // while offline.
                if(isAnyActivityVisible)
                {
                    PusherUtils.getPusherInstance(Inbox.this).clearPusherUtils();
                    PusherUtils.getPusherInstance(Inbox.this).initializePusher();
                    refreshData();
                }

            }
            //Refresh request on resume.
            else if (intentAction.equals("dataRefreshOnResume"))
            {
                // callToRefreshData refreshes only when Pusher is not connected and user details
                // are stored.
                callToRefreshData();
            }
            //After refreshing data, update the associated inbox
            else if (intentAction.equals("dataRefresh"))
            {
                // The spinner is stopped first, whichever branch below handles the refreshed data.
                if (inboxSwipeToRefreshLayout != null && inboxSwipeToRefreshLayout.isRefreshing())
                {
                    inboxSwipeToRefreshLayout.setRefreshing(false);
                }

                // A visible loading layout means the open list was never made, for example after
                // starting offline, so it is made now from the refreshed holder rather than
                // updated.
                if (inboxLoadingLayout.getVisibility() == View.VISIBLE)
                {
                    beginOpenInboxFragment();
                }
                else
                {
                    // The other list is refreshed only while it is shown. Its holder is updated
                    // first, and then the adapter reloads the list, the last evaluated key and the
                    // typing map from it; the whole list is redrawn because a refresh can change
                    // any row.
                    if (otherInboxFragment != null && otherInboxFragment.isVisible() && otherInboxFragment.inboxAdapter != null)
                    {
                        otherInboxFragment.updateOtherDataHolder();
                        otherInboxFragment.inboxAdapter.updateInboxList();
                        otherInboxFragment.inboxAdapter.updateInboxLastEvaluatedKey();
                        otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                        otherInboxFragment.inboxAdapter.limitlessScroll = true;
                        otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                    }

                    // Unlike the other list, the open list is refreshed even when hidden, because
                    // its fragment is kept while other inboxes are shown.
                    if (openInboxFragment != null && openInboxFragment.inboxAdapter != null)
                    {
                        openInboxFragment.updateDataHolder();
                        openInboxFragment.inboxAdapter.updateInboxList();
                        openInboxFragment.inboxAdapter.updateInboxLastEvaluatedKey();
                        openInboxFragment.inboxAdapter.updateTypingStatusMap();
                        openInboxFragment.inboxAdapter.limitlessScroll = true;
                        openInboxFragment.inboxAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // There is no open fragment yet, so it is created instead. One made but
                        // still without its view builds its adapter from the refreshed holder.
                        beginOpenInboxFragment();
                    }
                }
            }
            //The pusher message received when a message from customer/inbox
            else if (intentAction.equals("pusherEventMessageReceiveFromCustomer") || intentAction.equals("pusherEventMessageReceiveFromInbox"))
            {
                // The event carries the conversation as a JSON string in the "message" extra; a
                // parse failure is only printed.
                String newContent = intent.getStringExtra("message");
                try
                {
                    JSONObject newMessage = new JSONObject(newContent);
                    String assignedTo;

                    if (intentAction.equals("pusherEventMessageReceiveFromCustomer"))
                    {
                        // Customer events name the assignee in "assignee_key" with a suffix after
                        // "::"; only the part before it is compared. For example, "abc::def"
                        // becomes "abc".
                        assignedTo = newMessage.getString("assignee_key");
                        assignedTo = assignedTo.substring(0, assignedTo.indexOf("::"));
                    }
                    else
                    {
                        assignedTo = newMessage.getString("assign_to");
                    }

                    String convoKey = newMessage.getString("conversation_key");
                    // optString gives an empty string when "status" is absent, so such an event is
                    // treated as not resolved.
                    String status = newMessage.optString("status");

                    // An event without "was_replied" counts as replied.
                    boolean wasReplied = true;

                    if(newMessage.has("was_replied" ))
                    {
                        wasReplied = newMessage.getBoolean("was_replied");
                    }

                    // With another inbox shown, the event updates that list when the list is the
                    // resolved one and the event is resolved, or when the assignee matches it;
                    // otherwise only the drawer counts are fetched again. With no other inbox
                    // shown, only events assigned to someone other than "all" refetch counts.
                    if (otherInboxFragment != null && otherInboxFragment.isVisible())
                    {
                        if (otherInboxFragment.whichInbox.equals("resolved") && status.equals("resolved"))
                        {
                            new FetchInbox(context).updateInbox(Constants.parseForConversationKey(convoKey), intentAction, wasReplied, otherInboxFragment.whichInbox);
                        }
                        else if (assignedTo.equals(otherInboxFragment.whichInbox))
                        {
                            //send for local update
                            new FetchInbox(context).updateInbox(Constants.parseForConversationKey(convoKey), intentAction, wasReplied, otherInboxFragment.whichInbox);
                        }
                        //Only the counts need refreshing
                        else
                        {
                            new FetchUserDetails(Inbox.this).fetchOnlyCountDetails();
                        }
                    }
                    else if (!assignedTo.equals("all"))
                    {
                        new FetchUserDetails(Inbox.this).fetchOnlyCountDetails();
                    }

                    // Independently of the block above, an unresolved event assigned to "all" also
                    // updates the open list. For example, an "open" message for "all" while the
                    // user's own inbox shows refetches the counts, then updates the open list.
                    if((status != null) && !status.equals("resolved"))
                    {
                        if (assignedTo.equals("all"))
                        {
                            new FetchInbox(context).updateInbox(Constants.parseForConversationKey(convoKey), intentAction, wasReplied, "open");
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if(intentAction.equals("inboxInAppMessageUpdate"))
            {
                // In-app messages are sent through the same update as an inbox Pusher message.
                // They go to the shown other inbox if there is one, otherwise to the open list;
                // "is_user_replied" defaults to true.
                String convoKey = intent.getStringExtra("conversation_key");
                boolean wasReplied = intent.getBooleanExtra("is_user_replied", true);

                if (otherInboxFragment != null && otherInboxFragment.isVisible())
                {
                    new FetchInbox(context).updateInbox(Constants.parseForConversationKey(convoKey), "pusherEventMessageReceiveFromInbox", wasReplied, otherInboxFragment.whichInbox);
                }
                else
                {
                    new FetchInbox(context).updateInbox(Constants.parseForConversationKey(convoKey), "pusherEventMessageReceiveFromInbox", wasReplied, "open");
                }
            }
            //resolved can have both assigned and unassigned conversations
            else if (intentAction.equals("client-resolve-conversation"))
            {
                // Counts are refetched first in every case, since resolving changes the drawer
                // counters whichever list shows.
                new FetchUserDetails(Inbox.this).fetchOnlyCountDetails();
                String newContent = intent.getStringExtra("message");

                try
                {
                    JSONObject contentObj = new JSONObject(newContent);
                    JSONObject conversation = contentObj.getJSONObject("conversation");
                    String id = conversation.getString("id");

                    String assignedTo = conversation.getString("assign_to");

                    int removedPosition;
                    int dataSize;

                    InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                    InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);

                    // In the assignee's list the resolved conversation is removed; in the resolved
                    // list it is added.
                    if (otherInboxFragment!= null && otherInboxFragment.isVisible())
                    {
                        if (otherInboxFragment.whichInbox.equals(assignedTo))
                        {
                            //send for local update
                            removedPosition = otherHolder.removeResolvedOrUnResolvedMessages(id);
                            // removeResolvedOrUnResolvedMessages returns the row index, or -1 when
                            // the id is not in the list; only a real index is reported to the
                            // adapter. The adapter copies the holder's list before
                            // notifyItemRemoved, so the reported position matches what it now
                            // holds.
                            if (removedPosition != -1)
                            {
                                otherInboxFragment.inboxAdapter.updateInboxList();
                                otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                otherInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                            }
                        }
                        else if (otherInboxFragment.whichInbox.equals("resolved"))
                        {
                            dataSize = otherHolder.addResolvedOrUnresolvedMessages(conversation);
                            otherInboxFragment.inboxAdapter.updateInboxList();
                            otherInboxFragment.inboxAdapter.updateTypingStatusMap();

                            // The size after adding decides how to redraw. With a new size of 4,
                            // the row at position 0 is reported and the list scrolls to it; with a
                            // size of 1 the list was empty before, so the whole list is redrawn.
                            if (dataSize > 1)
                            {
                                otherInboxFragment.inboxAdapter.notifyItemInserted(0);
                                otherInboxFragment.inboxAdapter.scrollUpTheInboxList();
                            }
                            else
                            {
                                otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    if (assignedTo.equals("all"))
                    {
                        removedPosition = openHolder.removeResolvedOrUnResolvedMessages(id);
                        // -1 means the id was not in the open list, so there is no row to remove.
                        // Before the open list is made, only its holder changes.
                        if (removedPosition != -1 && openInboxFragment != null && openInboxFragment.inboxAdapter != null)
                        {
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            openInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (intentAction.equals("client-unresolve-conversation"))
            {
                // Unresolving is the reverse of resolving: the conversation is added to its
                // assignee's list, removed from the resolved list, and added back to the open list
                // when assigned to "all".
                new FetchUserDetails(Inbox.this).fetchOnlyCountDetails();
                String newContent = intent.getStringExtra("message");

                int removedPosition;
                int dataSize;

                try
                {
                    JSONObject contentObj = new JSONObject(newContent);
                    JSONObject conversation = contentObj.getJSONObject("conversation");
                    String id = conversation.getString("id");

                    String assignedTo = conversation.getString("assign_to");
                    InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                    InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);

                    if (otherInboxFragment != null && otherInboxFragment.isVisible())
                    {
                        if (otherInboxFragment.whichInbox.equals(assignedTo))
                        {
                            dataSize = otherHolder.addResolvedOrUnresolvedMessages(conversation);
                            otherInboxFragment.inboxAdapter.updateInboxList();
                            otherInboxFragment.inboxAdapter.updateTypingStatusMap();

                            if (dataSize > 1)
                            {
                                otherInboxFragment.inboxAdapter.notifyItemInserted(0);
                                otherInboxFragment.inboxAdapter.scrollUpTheInboxList();
                            }
                            else
                            {
                                otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                        else if (otherInboxFragment.whichInbox.equals("resolved"))
                        {
                            //send for local update
                            removedPosition = otherHolder.removeResolvedOrUnResolvedMessages(id);

                            if (removedPosition != -1)
                            {
                                otherInboxFragment.inboxAdapter.updateInboxList();
                                otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                otherInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                            }
                        }

                    }

                    if (assignedTo.equals("all"))
                    {
                        // The open holder gets the conversation even before the open list exists,
                        // so the list shows it once made.
                        dataSize = openHolder.addResolvedOrUnresolvedMessages(conversation);
                        if (openInboxFragment != null && openInboxFragment.inboxAdapter != null)
                        {
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                openInboxFragment.inboxAdapter.notifyItemInserted(0);
                                openInboxFragment.inboxAdapter.scrollUpTheInboxList();
                            }
                            else
                            {
                                openInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (intentAction.equals("client-assign-conversation"))
            {
                // Assigning always refetches counts, adds the conversation to the assignee's list
                // if that list shows, and removes it from the open holder.
                new FetchUserDetails(Inbox.this).fetchOnlyCountDetails();
                String newContent = intent.getStringExtra("message");

                try
                {
                    JSONObject contentObj = new JSONObject(newContent);
                    JSONObject conversation = contentObj.getJSONObject("conversation");
                    // Here the new assignee is read from the outer event object, not from the
                    // conversation inside it.
                    String assignedTo = contentObj.getString("assign_to");
                    String id = conversation.getString("id");

                    int removedPosition;
                    int dataSize;

                    if (otherInboxFragment != null && otherInboxFragment.isVisible())
                    {
                        if (otherInboxFragment.whichInbox.equals(assignedTo))
                        {
                            InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);

                            dataSize = otherHolder.addResolvedOrUnresolvedMessages(conversation);
                            otherInboxFragment.inboxAdapter.updateInboxList();
                            otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                otherInboxFragment.inboxAdapter.notifyItemInserted(0);
                                otherInboxFragment.inboxAdapter.scrollUpTheInboxList();
                            }
                            else
                            {
                                otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                    //An assigned conversation no longer belongs to the open list.
                    removedPosition = openHolder.removeResolvedOrUnResolvedMessages(id);
                    if (removedPosition != -1)
                    {
                        if (openInboxFragment != null && openInboxFragment.inboxAdapter != null)
                        {
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            openInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (intentAction.equals("client-unassign-conversation"))
            {
                new FetchUserDetails(Inbox.this).fetchOnlyCountDetails();
                String newContent = intent.getStringExtra("message");

                try
                {
                    JSONObject contentObj = new JSONObject(newContent);
                    JSONObject conversation = contentObj.getJSONObject("conversation");
                    // The conversation already reads "all"; the list it leaves is the previous assignee's.
                    String assignedTo = contentObj.getString("unassigned_from");
                    String id = conversation.getString("id");
                    int removedPosition;
                    int dataSize;

                    // Only the previous assignee's list, if shown, loses the conversation; a
                    // removal that finds no row changes nothing on screen.
                    if (otherInboxFragment != null && otherInboxFragment.isVisible())
                    {
                        if (otherInboxFragment.whichInbox.equals(assignedTo))
                        {
                            InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);
                            //An unassigned conversation no longer belongs to this list.
                            removedPosition =  otherHolder.removeResolvedOrUnResolvedMessages(id);
                            if(removedPosition != -1)
                            {
                                otherInboxFragment.inboxAdapter.updateInboxList();
                                otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                otherInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                            }
                        }
                    }

                    //The unassigned conversation always goes back to the open list; before that list
                    //is made, only its holder.
                    {
                        // The size returned by the open holder chooses between a single top
                        // insertion (size above 1) and a full redraw of a list that was empty.
                        InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                        dataSize = openHolder.addResolvedOrUnresolvedMessages(conversation);
                        if (openInboxFragment != null && openInboxFragment.inboxAdapter != null)
                        {
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                openInboxFragment.inboxAdapter.notifyItemInserted(0);
                                openInboxFragment.inboxAdapter.scrollUpTheInboxList();
                            }
                            else
                            {
                                openInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if(intentAction.equals("pusherEventMessageStatusChange"))
            {
            }
            else if (intentAction.equals("onVisitorEmailCaptured"))
            {
                // updateVisitorToLead takes the raw message and finds the conversation itself;
                // since no row index comes back, the whole list is redrawn.
                String message = intent.getStringExtra("message");
                if (otherInboxFragment != null && otherInboxFragment.isVisible())
                {
                    // The other holder is changed only while its list is shown.
                    InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);
                    otherHolder.updateVisitorToLead(message);
                    otherInboxFragment.inboxAdapter.updateInboxList();
                    otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                }
                // The open holder is updated whether or not another inbox is shown, and the open
                // list once it is made.
                InboxDataHolder  openHolder =  InboxDataHolder.getInstance(context);
                openHolder.updateVisitorToLead(message);
                if (openInboxFragment != null && openInboxFragment.inboxAdapter != null)
                {
                    openInboxFragment.inboxAdapter.updateInboxList();
                    openInboxFragment.inboxAdapter.notifyDataSetChanged();
                }
            }
            else if (intentAction.equals("inboxInAppEventUpdate"))
            {
                // In-app events carry the conversation as JSON in "chosenConversation" and the
                // kind in "event_type"; four kinds are handled ("resolved", "assign",
                // "unresolved", "unassign") and any other is ignored.
                String chosenConversation = intent.getStringExtra("chosenConversation");
                String eventType = intent.getStringExtra("event_type");

                try
                {
                    JSONObject chosenObj = new JSONObject(chosenConversation);
                    String id = chosenObj.getString("id");
                    String assignedTo = chosenObj.getString("assign_to");
                    int removedPosition;
                    int dataSize;

                    if(eventType.equals("resolved"))
                    {
                        InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                        InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);

                        // With another inbox shown, the conversation leaves the assignee's list or
                        // joins the resolved list; with none shown, it is removed from the open
                        // list.
                        if (otherInboxFragment != null && otherInboxFragment.isVisible())
                        {
                            if (otherInboxFragment.whichInbox.equals(assignedTo))
                            {
                                //send for local update
                                removedPosition =  otherHolder.removeResolvedOrUnResolvedMessages(id);
                                if(removedPosition != -1)
                                {
                                    otherInboxFragment.inboxAdapter.updateInboxList();
                                    otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                    otherInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                                }
                            }
                            else if (otherInboxFragment.whichInbox.equals("resolved"))
                            {
                                dataSize = otherHolder.addResolvedOrUnresolvedMessages(chosenObj);
                                otherInboxFragment.inboxAdapter.updateInboxList();
                                otherInboxFragment.inboxAdapter.updateTypingStatusMap();

                                // Unlike the broadcast handlers, these insertions report row 0
                                // without scrolling up to it.
                                if (dataSize > 1)
                                {
                                    otherInboxFragment.inboxAdapter.notifyItemInserted(0);
                                }
                                else
                                {
                                    otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else
                        {
                            removedPosition =  openHolder.removeResolvedOrUnResolvedMessages(id);
                            if(removedPosition != -1)
                            {
                                if (openInboxFragment != null)
                                {
                                    openInboxFragment.inboxAdapter.updateInboxList();
                                    openInboxFragment.inboxAdapter.updateTypingStatusMap();
                                    openInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                                }
                            }
                        }

                    }
                    else if(eventType.equals("assign"))
                    {
                        InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                        InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);
                        // This check uses only the fragment's existence and whichInbox, not
                        // isVisible, before adding the conversation to the assignee's list; the
                        // open holder then always loses it.
                        if (otherInboxFragment != null && otherInboxFragment.whichInbox.equals(assignedTo))
                        {
                            dataSize = otherHolder.addResolvedOrUnresolvedMessages(chosenObj);
                            otherInboxFragment.inboxAdapter.updateInboxList();
                            otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                otherInboxFragment.inboxAdapter.notifyItemInserted(0);
                            }
                            else
                            {
                                otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }

                        removedPosition =  openHolder.removeResolvedOrUnResolvedMessages(id);
                        if(removedPosition != -1)
                        {
                            if (openInboxFragment != null)
                            {
                                openInboxFragment.inboxAdapter.updateInboxList();
                                openInboxFragment.inboxAdapter.updateTypingStatusMap();
                                openInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                            }
                        }
                    }
                    else if(eventType.equals("unresolved"))
                    {
                        InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);
                        InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                        // With another inbox shown, the resolved list drops the conversation, and
                        // then the assignee's list gains it, or the open list gains it when the
                        // assignee is "all". With none shown, the open list gains it whatever the
                        // assignee.
                        if (otherInboxFragment != null && otherInboxFragment.isVisible())
                        {
                            if (otherInboxFragment.whichInbox.equals("resolved"))
                            {
                                removedPosition =  otherHolder.removeResolvedOrUnResolvedMessages(id);
                                if(removedPosition != -1)
                                {
                                    otherInboxFragment.inboxAdapter.updateInboxList();
                                    otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                    otherInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                                }
                            }

                            if (otherInboxFragment.whichInbox.equals(assignedTo))
                            {
                                dataSize = otherHolder.addResolvedOrUnresolvedMessages(chosenObj);
                                otherInboxFragment.inboxAdapter.updateInboxList();
                                otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                if (dataSize > 1)
                                {
                                    otherInboxFragment.inboxAdapter.notifyItemInserted(0);
                                }
                                else
                                {
                                    otherInboxFragment.inboxAdapter.notifyDataSetChanged();
                                }
                            }
                            else if (assignedTo.equals("all"))
                            {
                                dataSize = openHolder.addResolvedOrUnresolvedMessages(chosenObj);
                                openInboxFragment.inboxAdapter.updateInboxList();
                                openInboxFragment.inboxAdapter.updateTypingStatusMap();
                                if (dataSize > 1)
                                {
                                    openInboxFragment.inboxAdapter.notifyItemInserted(0);
                                }
                                else
                                {
                                    openInboxFragment.inboxAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else
                        {
                            //Other inbox isn't visible, so update the open list locally.
                            dataSize = openHolder.addResolvedOrUnresolvedMessages(chosenObj);
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                openInboxFragment.inboxAdapter.notifyItemInserted(0);
                            }
                            else
                            {
                                openInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else if(eventType.equals("unassign"))
                    {
                        InboxDataHolder otherHolder =  InboxDataHolder.getOtherInboxInstance(context);
                        InboxDataHolder openHolder =  InboxDataHolder.getInstance(context);
                        // The previous assignee comes from "was_assigned_to" and names the list
                        // the conversation leaves; the open list gains it in both branches.
                        String wasAssignedTo = chosenObj.getString("was_assigned_to");


                        if (otherInboxFragment != null && otherInboxFragment.isVisible())
                        {
                            if (otherInboxFragment.whichInbox.equals(wasAssignedTo))
                            {
                                //Remove the conversation from the inbox it was assigned to.
                                removedPosition =  otherHolder.removeResolvedOrUnResolvedMessages(id);
                                if(removedPosition != -1)
                                {
                                    otherInboxFragment.inboxAdapter.updateInboxList();
                                    otherInboxFragment.inboxAdapter.updateTypingStatusMap();
                                    otherInboxFragment.inboxAdapter.notifyItemRemoved(removedPosition);
                                }
                            }
                            dataSize = openHolder.addResolvedOrUnresolvedMessages(chosenObj);
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                openInboxFragment.inboxAdapter.notifyItemInserted(0);
                            }
                            else
                            {
                                openInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            dataSize = openHolder.addResolvedOrUnresolvedMessages(chosenObj);
                            openInboxFragment.inboxAdapter.updateInboxList();
                            openInboxFragment.inboxAdapter.updateTypingStatusMap();
                            if (dataSize > 1)
                            {
                                openInboxFragment.inboxAdapter.notifyItemInserted(0);
                            }
                            else
                            {
                                openInboxFragment.inboxAdapter.notifyDataSetChanged();
                            }
                        }

                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            //Logout requested from Settings
            else if (intentAction.equals("logoutRequest"))
            {
                // All stored state is cleared before Login starts: credentials, both inbox holders
                // (both cleared through the open instance), the conversation holder, Pusher and
                // the subscriber registration. Then this activity finishes, so Back cannot return
                // to it.
                UserCredentialsUtil.getInstance(Inbox.this).removeLoginCredentials();

                InboxDataHolder inboxDataHolder = InboxDataHolder.getInstance(Inbox.this);
                inboxDataHolder.clearInboxDataHolder();
                inboxDataHolder.clearOtherInboxDataHolder();
                ConversationDataHolder.getInstance(Inbox.this, null).clearConversationDataHolder();
                PusherUtils.getPusherInstance(Inbox.this).clearPusherUtils();
                DraranixUtils.getInstance(Inbox.this).clearSubscriberRegistration();

                Intent loginIntent = new Intent(Inbox.this, Login.class);
                startActivity(loginIntent);
                finish();
            }

        }
    }

    @Override
    public void onNewsReceived()
    {
    }

    private void beginOpenInboxFragment()
    {
        // When no activity is visible nothing changes and the loading layout stays up. A later
        // "dataRefresh" broadcast tries again while that layout is still visible. Once the open
        // fragment is made, later calls change nothing.
        if (isAnyActivityVisible && openInboxFragment == null)
        {
            inboxLoadingLayout.setVisibility(View.GONE);
            inboxSwipeToRefreshLayout.setVisibility(View.VISIBLE);
            openInboxFragment = new OpenInboxFragment();
            // Registered only when the open fragment is made, so an empty back stack can put the
            // title and drawer check back on Open.
            getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener());
            // commit() throws IllegalStateException once the activity state has been saved. Here
            // it is logged to Crashlytics instead of crashing, and a later call tries again.
            try {
                // The open fragment is added, not put on the back stack, so it stays at the bottom
                // beneath any other inbox.
                getSupportFragmentManager().beginTransaction().add(R.id.inboxList, openInboxFragment).commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                openInboxFragment = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_inbox, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean optionsAction = true;
        if (id == R.id.action_search)
        {
            Intent intent = new Intent(this, InboxSearch.class);
            startActivity(intent);
        }
        else if (id == R.id.action_filter)
        {

        }
        else
        {
            optionsAction = super.onOptionsItemSelected(item);
        }
        return optionsAction;
    }

    /**
     * Every action that onReceive handles must be listed here; an action left out is never
     * delivered to it.
     */
    public IntentFilter getBroadcastIntentFilters()
    {
        IntentFilter intentFilter = new IntentFilter("inboxFetchComplete");
        intentFilter.addAction("inboxInAppMessageUpdate");
        intentFilter.addAction("pusherEventMessageReceiveFromCustomer");
        intentFilter.addAction("pusherEventMessageReceiveFromInbox");
        intentFilter.addAction("client-resolve-conversation");
        intentFilter.addAction("client-unresolve-conversation");
        intentFilter.addAction("client-assign-conversation");
        intentFilter.addAction("pusherEventMessageStatusChange");
        intentFilter.addAction("client-unassign-conversation");
        intentFilter.addAction("onVisitorEmailCaptured");
        intentFilter.addAction("inboxInAppEventUpdate");
        intentFilter.addAction("logoutRequest");
        intentFilter.addAction("networkReconnected");
        intentFilter.addAction("dataRefreshOnResume");
        intentFilter.addAction("dataRefresh");
        return intentFilter;
    }

    /**
     * Collects the three fetch results in any order. Only once all three have arrived is the inbox
     * fetched and this receiver unregistered. A failure only shows the connectivity message; the
     * receiver stays registered and keeps its flags until onDestroy.
     */
    private BroadcastReceiver userCredentialsReceiver = new BroadcastReceiver()
    {
        // Each flag is set once its broadcast arrives and is never cleared, so the three can
        // arrive in any order and the last one completes the set.
        private boolean userDetailsFetched;
        private boolean teamMembersFetched;
        private boolean countDetailsFetched;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (intentAction.equals("userDetails"))
            {
                userDetailsFetched = true;
                // Pusher starts as soon as user details arrive, without waiting for the team
                // members or counts.
                PusherUtils.getPusherInstance(Inbox.this).initializePusher();
            }
            else if (intentAction.equals("teamMembers"))
            {
                teamMembersFetched = true;
            }
            else if (intentAction.equals("countDetails"))
            {
                countDetailsFetched = true;
            }
            else if(intentAction.equals("userCredentialsFetchFail"))
            {
                setNetworkMessage();
            }

            if (userDetailsFetched && teamMembersFetched && countDetailsFetched)
            {
                // When no activity is visible, the inbox fetch is skipped, but the receiver still
                // unregisters.
                if(isAnyActivityVisible)
                    new FetchInbox(Inbox.this).fetchInbox(null);
                LocalBroadcastManager.getInstance(Inbox.this).unregisterReceiver(userCredentialsReceiver);
            }
        }
    };

    /**
     * Listens for the three success actions and the failure action of the user details fetch
     * started in onCreate.
     */
    private void registerForUserCredentialsBroadcast()
    {
        IntentFilter intentFilter = new IntentFilter("userDetails");
        intentFilter.addAction("teamMembers");
        intentFilter.addAction("countDetails");
        intentFilter.addAction("userCredentialsFetchFail");
        LocalBroadcastManager.getInstance(Inbox.this).registerReceiver(userCredentialsReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        //Nothing is saved.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Constants.isNetworkAvailable(this))
        {
            PusherUtils.getPusherInstance(this).initializePusher();
            if (createdNow)
            {
                createdNow = false;
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // onStop may have unregistered the receiver. It is registered again, with or without
        // network, so the refresh result and a later "networkReconnected" are received.
        inboxReceiver.registerForBroadcast();
        // On the first resume after onCreate, the fetch started there is still running, so no
        // refresh is requested.
        if(!createdNow)
        {
            if(Constants.isNetworkAvailable(this))
            {
                callToRefreshData();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (!isAnyActivityVisible)
        {
            PusherUtils.getPusherInstance(this).clearPusherUtils();
            inboxReceiver.unregisterFromBroadcast();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pusher is cleared only when no activity is visible; the inbox receiver is unregistered
        // in every case, and its flag makes that a no-op if onStop already did it.
        if (!isAnyActivityVisible)
        {
            PusherUtils.getPusherInstance(this).clearPusherUtils();
        }
            try
            {
                inboxReceiver.unregisterFromBroadcast();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        // Still registered when a user detail fetch failed or had not finished.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userCredentialsReceiver);
    }

    /**
     * Refreshes only when getPusherConnectionState returns false and user details are stored.
     * While Pusher reports a connection, live events keep the lists current without a full fetch.
     */
    public void callToRefreshData()
    {

        PusherUtils pusherUtils = PusherUtils.getPusherInstance(this);
        if (pusherUtils != null)
        {
            if (!pusherUtils.getPusherConnectionState() && UserCredentialsUtil.getInstance(this).getUserDetails() != null)
            {
                refreshData();
            }
        }
    }

    private void refreshData()
    {
        // The shown other inbox is fetched with the call that matches it: the resolved list, the
        // user's own inbox (its name equals the user's id), or a team mate's by key.
        if (otherInboxFragment != null && otherInboxFragment.isVisible())
        {
            if(otherInboxFragment.whichInbox.equals("resolved"))
            {
                new FetchInbox(this).fetchResolvedInbox("dataRefresh");
            }
            else if(otherInboxFragment.whichInbox.equals(UserCredentialsUtil.getInstance(this).getUserId()))
            {
                //The user's own inbox is visible.
                new FetchInbox(this).fetchMyInbox("dataRefresh");
            }
            else
            {
                new FetchInbox(this).fetchTeamMateInbox(otherInboxFragment.whichInbox, "dataRefresh");
            }
        }
        // The open list is always refreshed as well. Both fetches pass "dataRefresh", so the
        // receiver may get that action twice, and each time it stops the spinner and redraws.
        new FetchInbox(Inbox.this).fetchInbox("dataRefresh");
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The drawer closes first, whichever item was picked.
        drawerUtil.getDrawerLayout().closeDrawer(Gravity.START);
        LinkedHashMap<String, JSONObject> teamMates = UserCredentialsUtil.getInstance(this).getTeamMembers();
        // Open is honoured only once the open fragment exists. The other fragment is popped, the
        // kept open fragment is put back, and the other reference is cleared.
        if (id == R.id.inbox_open && openInboxFragment != null)
        {
            removeOtherFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.inboxList, openInboxFragment).commit();
            otherInboxFragment = null;
        }
        else if (id == R.id.inbox_mine)
        {
            // Picking Mine zeroes the own-inbox counter shown on the hamburger icon; without a
            // stored user id, nothing else happens.
            drawerUtil.myCountIncreasedTo = 0;
            drawerUtil.setCountOnHamburger();
            String userId = UserCredentialsUtil.getInstance(this).getUserId();
            if(userId != null)
                createOtherFragment(userId, "Mine");
        }
        else if (teamMates != null && id <= teamMates.size())
        {
            //Team mate menu items use their 1-based position as id.
            Set<String> keySet = teamMates.keySet();
            // LinkedHashMap keeps insertion order, so menu id n picks the n-th key. For example,
            // id 2 picks the second team mate added, and that key becomes the inbox type.
            String key = keySet.toArray()[id - 1].toString();
            String name = teamMates.get(key).optString("display_name");

            createOtherFragment(key, name);
        }
        else if (id == R.id.inbox_resolved)
        {
            createOtherFragment("resolved", "Resolved");
        }
        else if (id == R.id.inbox_settings)
        {
            startActivity(new Intent(this, Settings.class));
        }

        // Always reports the item as handled.
        return true;
    }


    /**
     * Only one other inbox is kept on the back stack. The shown one is popped first, which runs
     * the back stack listener and resets the title to Open; the new title is therefore set after
     * the pop, or it would be overwritten.
     */
    private void createOtherFragment(String otherType, String toolbarTitle)
    {
        // The fragment reads "inboxType" as the inbox to show: a user id, a team mate key or
        // "resolved".
        Bundle bundle = new Bundle();
        bundle.putString("inboxType", otherType);
        removeOtherFragment();
        toolbarUtil.setTitle(toolbarTitle);
        otherInboxFragment = new OtherInboxFragment();
        otherInboxFragment.setArguments(bundle);
        loadOtherFragment();
    }

    private void loadOtherFragment()
    {
        // Replacing while adding to the back stack means Back pops this fragment and brings the
        // open fragment back.
        getSupportFragmentManager().beginTransaction().replace(R.id.inboxList, otherInboxFragment).addToBackStack(null).commit();
    }

    private void removeOtherFragment()
    {
        // popBackStackImmediate runs the pop at once, so the listener has reset the title and
        // cleared otherInboxFragment before the caller goes on.
        if (otherInboxFragment != null && otherInboxFragment.isVisible())
        {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private FragmentManager.OnBackStackChangedListener backStackChangedListener()
    {
        return new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                // The support library reports a new entry before it swaps the fragments (the open
                // list still shows then), so an empty back stack is what means the open list.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    // The first drawer item is checked as the open inbox, and the other reference
                    // is dropped so that handlers stop updating it.
                    drawerUtil.navigationView.getMenu().getItem(0).setChecked(true);
                    toolbarUtil.setTitle("Open");
                    otherInboxFragment = null;
                }
            }
        };
    }
}
