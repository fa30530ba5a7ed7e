/*
 * Drives one conversation screen through local broadcasts. onCreate resolves the conversation key
 * and registers a receiver for every fetch and realtime action. It then either loads at once or
 * first waits for the user's details through a second receiver. Loading runs from the key to the
 * conversation object, then to the helpers, then to the message fetch, and the fields
 * chosenConversation and conversationLoaded decide which later steps may run. Realtime messages,
 * ticks and team events reach the helpers only when they belong to this key, and the menu is
 * rebuilt from chosenConversation after each change. Typing is debounced with a handler, and
 * onStop and onDestroy undo timers, alarms and receivers.
 */
package conversation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import conversation.conversationUtils.MessageReceiveUtil;
import conversation.conversationUtils.MessageSendUtil;
import conversation.conversationUtils.MessageStatusUtil;
import conversation.conversationUtils.MessegeRecyclerUtil;
import conversation.conversationUtils.TypingStatusUtil;

import inbox.FetchInbox;

import java.util.ArrayList;

import messenger.draranix.com.draranix.BaseAppCompatActivity;
import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.FetchUserDetails;
import messenger.draranix.com.draranix.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PusherUtils;
import utils.ToolbarUtil;
import utils.UserCredentialsUtil;

/**
 * The conversation screen. It is opened with the extras "parsedConversationKey" and
 * "chosenConversation" (an inbox row), or with only a conversation key (notification extras), in
 * which case the conversation is fetched first (FetchInbox.fetchSingleConversation, broadcast "5").
 * It loads the messages (FetchConversation, broadcast "conversationKeyAsFetchResult") into the list
 * of MessegeRecyclerUtil, marks the conversation read, and wires the helpers: MessageSendUtil
 * (send, resolve, assign, unassign), MessageReceiveUtil and MessageStatusUtil (realtime messages,
 * events and ticks) and TypingStatusUtil (typing both ways). Profile opens ProfileDetails; assign
 * opens TeamMates, whose choice comes back as the result "assigned_to".
 */
public class Message extends BaseAppCompatActivity {

    private static final String TAG = "Message";
    /**
     * Request code for TeamMates, matched in onActivityResult so that results of any other request
     * are ignored.
     */
    private static final int ASSIGN_REQUEST = 1;
    // Typing stops being announced after this long without a change in the text field.
    private static final long TYPING_IDLE_DELAY = 5000;

    /**
     * Normalised key from Constants.parseForConversationKey, or null when no extra supplied one,
     * in which case onCreate stops at the error panel. Every fetch result and event broadcast is
     * compared with this value.
     */
    private String conversationKey;
    /**
     * Null until the extras or broadcast "5" provide it. Its status and assign_to drive the menu,
     * and applyConversationState updates them in place.
     */
    private JSONObject chosenConversation;
    private View rootView;
    private ToolbarUtil toolbarUtil;
    private EditText messageInput;
    private RelativeLayout loadingLayout;
    private ProgressBar progress;
    private TextView loadingMessage;

    /**
     * The helpers stay null until setUpConversation runs, so every caller checks them for null
     * first.
     */
    private MessageSendUtil messageSendUtil;
    private MessageReceiveUtil messageReceiveUtil;
    private MessageStatusUtil messageStatusUtil;
    private TypingStatusUtil typingStatusUtil;

    /**
     * Set by the first matching fetch result. From then on, later "conversationKeyAsFetchResult"
     * broadcasts are ignored, and sending, events, assigning and refreshing are allowed.
     */
    private boolean conversationLoaded;
    /**
     * Whether the last announcement was "typing". This lets repeated keystrokes push the start
     * event only once.
     */
    private boolean typing;
    /**
     * Created while the activity is built on the main thread, so typingStopped also runs there.
     */
    private Handler typingHandler = new Handler();
    /**
     * Guard flags, so each receiver is unregistered at most once. credentialsReceiver can be
     * unregistered both when its wait ends and in onDestroy.
     */
    private boolean conversationReceiverRegistered;
    private boolean credentialsReceiverRegistered;

    /**
     * Posted after each non-empty text change and removed before the next one. It therefore fires
     * only after five seconds with no change, and then announces that typing stopped.
     */
    private Runnable typingStopped = new Runnable() {
        @Override
        public void run() {
            pushTyping(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The content root is handed to the recycler and typing helpers as the view they work in.
        rootView = findViewById(android.R.id.content);

        toolbarUtil = new ToolbarUtil(this);
        toolbarUtil.applyCustomToolBar();
        toolbarUtil.setTitle("");
        toolbarUtil.setHomeAsUp();
        // Tapping the title, which shows the customer name, opens the profile, as the menu item
        // does.
        toolbarUtil.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
        progress = (ProgressBar) findViewById(R.id.progress);
        loadingMessage = (TextView) findViewById(R.id.message);
        messageInput = (EditText) findViewById(R.id.messageInput);
        Button sendButton = (Button) findViewById(R.id.sendButton);

        messageInput.setTypeface(Constants.getMeLightRoboto(this));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Only afterTextChanged is used. It sees the final text, including the empty text set
        // after a send.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onComposeTextChanged(s.toString());
            }
        });

        // Must run before the key check below, which reads the conversationKey set here.
        readExtras();

        // Registered before any fetch starts, so no result broadcast goes unheard.
        registerConversationReceiver();

        // With no usable key the error shows and nothing is fetched. The helpers stay null, so
        // their guards make later broadcasts do nothing.
        if (conversationKey == null || conversationKey.isEmpty()) {
            showLoadingError("Oops, looks like an error. Let's try again");
            return;
        }

        // With stored credentials the load starts now. Otherwise credentialsReceiver calls
        // loadConversation once all three detail broadcasts have arrived.
        if (UserCredentialsUtil.getInstance(this).isUserCredentialsPresent()) {
            loadConversation();
        } else {
            // The list and the helpers read the user's details (sender, name, team), so they are
            // fetched first, as Inbox does.
            registerCredentialsReceiver();
            new FetchUserDetails(this).fetchUserDetails();
        }
    }

    /**
     * The key comes from "parsedConversationKey" (an inbox row) or "conversation_key"
     * (notification extras), else from the chosen conversation.
     */
    private void readExtras() {
        Intent intent = getIntent();
        String key = intent.getStringExtra("parsedConversationKey");
        if (key == null || key.isEmpty()) {
            key = intent.getStringExtra("conversation_key");
        }

        // The conversation is parsed independently of the key. Unreadable JSON leaves it null,
        // which later forces the single-conversation fetch.
        String conversation = intent.getStringExtra("chosenConversation");
        if (conversation != null) {
            try {
                chosenConversation = new JSONObject(conversation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Example: opened with only a chosenConversation whose conversation_key is set, the key is
        // taken from it.
        if ((key == null || key.isEmpty()) && chosenConversation != null) {
            key = chosenConversation.optString("conversation_key");
        }
        if (key != null && !key.isEmpty()) {
            // Normalised so it compares equal with keys parsed from broadcasts in
            // isThisConversation and in the fetch-result check.
            conversationKey = Constants.parseForConversationKey(key);
        }
    }

    /**
     * With the conversation at hand its messages are fetched; with only a key the conversation
     * is fetched first (broadcast "5").
     */
    private void loadConversation() {
        // With the row already at hand, the helpers are built and messages fetched at once;
        // otherwise the wait continues in the "5" branch of conversationReceiver.
        if (chosenConversation != null) {
            setUpConversation();
            fetchMessages();
        } else {
            new FetchInbox(this).fetchSingleConversation(conversationKey);
        }
    }

    /**
     * Builds the helpers for this conversation. MessageSendUtil and TypingStatusUtil register their
     * receivers as they are built; onDestroy unregisters them.
     */
    private void setUpConversation() {
        // The title stays empty when the subscriber has no display_name.
        toolbarUtil.setTitle(getCustomerName());
        messageSendUtil = new MessageSendUtil(this, conversationKey, chosenConversation);
        messageReceiveUtil = new MessageReceiveUtil(this, conversationKey, chosenConversation);
        messageStatusUtil = new MessageStatusUtil(this, conversationKey);
        typingStatusUtil = new TypingStatusUtil(this, conversationKey, rootView);
        // Rebuilds the menu now that chosenConversation exists, which makes resolve, assign and
        // profile visible.
        supportInvalidateOptionsMenu();
    }

    private void fetchMessages() {
        showLoading();
        // A fresh holder for this conversation, so what comes back is this fetch's only.
        ConversationDataHolder.getInstance(this, conversationKey).clearConversationDataHolder();
        // false selects the initial load, whose result arrives as "conversationKeyAsFetchResult".
        new FetchConversation(this, chosenConversation).fetchConversation(conversationKey, false);
    }

    /**
     * Reloads the first page (FetchConversation's refresh path, broadcast "dataRefresh"), e.g.
     * after the connection came back.
     */
    private void refreshMessages() {
        // Skipped before the first load, so a resume or reconnect during the initial fetch does
        // not start a second fetch.
        if (conversationLoaded && chosenConversation != null) {
            new FetchConversation(this, chosenConversation).fetchConversation(conversationKey, true);
        }
    }

    private void onMessagesFetched() {
        conversationLoaded = true;
        loadingLayout.setVisibility(View.GONE);
        // The recycler is built only here, after the holder is filled. markConversationAsRead then
        // reads that same holder.
        MessegeRecyclerUtil.getInstance(this, conversationKey).initializeRecycler(rootView, conversationKey, chosenConversation);
        markConversationAsRead();
    }

    /**
     * Marks the conversation read up to its newest customer message (else its newest message, else the root).
     */
    private void markConversationAsRead() {
        ArrayList<JSONObject> messages = ConversationDataHolder.getInstance(this, conversationKey).getMessageList();
        String timestampKey = "";
        // Walks from newest to oldest, skipping non-messages and entries without an id. The first
        // subscriber message wins and ends the loop; otherwise the newest message with an id is
        // kept as a fallback. Example: for [A subscriber id a, B agent id b, C event], C is
        // skipped, B sets b, and then A replaces it with a.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.get(i);
            if (message == null || !message.optBoolean("is_message") || message.optString("id").isEmpty()) {
                continue;
            }
            JSONObject sender = message.optJSONObject("sender");
            if (sender != null && "subscriber".equals(sender.optString("type"))) {
                timestampKey = message.optString("id");
                break;
            }
            if (timestampKey.isEmpty()) {
                timestampKey = message.optString("id");
            }
        }
        // Only the root message, which the holder keeps without an id: its key is the conversation's sent_at.
        if (timestampKey.isEmpty()) {
            timestampKey = chosenConversation.optString("sent_at");
        }
        // Posts the opened state with the chosen id, or with sent_at when only the root message
        // exists.
        new FetchInbox(this).postConversationOpened(conversationKey, timestampKey);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        loadingMessage.setVisibility(View.GONE);
    }

    /**
     * Reuses the loading panel, with the spinner hidden and the text shown. Nothing retries from
     * this state.
     */
    private void showLoadingError(String text) {
        loadingLayout.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        loadingMessage.setVisibility(View.VISIBLE);
        loadingMessage.setText(text);
    }

    /**
     * Returns an empty string, never null, so setTitle always gets text.
     */
    private String getCustomerName() {
        String name = "";
        if (chosenConversation != null) {
            JSONObject subscriber = chosenConversation.optJSONObject("subscriber");
            if (subscriber != null) {
                name = subscriber.optString("display_name");
            }
        }
        return name;
    }

    /**
     * The message shows at once and is posted by MessageSendUtil; an empty field sends nothing.
     */
    private void sendMessage() {
        // Trimmed, so a field holding only spaces sends nothing.
        String text = messageInput.getText().toString().trim();
        // All guards must pass. Empty text, a tap before the first fetch, before
        // setUpConversation, or before the recycler exists returns with the field left unchanged.
        if (text.isEmpty() || !conversationLoaded || messageSendUtil == null
                || !MessegeRecyclerUtil.getInstance(this, conversationKey).isRecyclerInitialized()) {
            return;
        }
        // The inner AsyncTask runs on the thread pool instead of the serial executor, so a send
        // does not wait behind other AsyncTasks. Its arguments are the text and the current time
        // in milliseconds as a string.
        messageSendUtil.new UpdateDataWithNewSentMessage()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text, String.valueOf(System.currentTimeMillis()));
        // Clearing the field also announces that typing stopped.
        messageInput.setText("");
    }

    private void onComposeTextChanged(String text) {
        if (typingStatusUtil == null) {
            return;
        }
        // Example: typing "h" pushes true and arms the five-second timer. Typing "hi" a second
        // later only re-arms it. Deleting back to empty pushes false at once and leaves no timer.
        typingHandler.removeCallbacks(typingStopped);
        if (text.trim().length() > 0) {
            if (!typing) {
                pushTyping(true);
            }
            typingHandler.postDelayed(typingStopped, TYPING_IDLE_DELAY);
        } else if (typing) {
            pushTyping(false);
        }
    }

    private void pushTyping(boolean nowTyping) {
        if (typingStatusUtil == null) {
            return;
        }
        // Updated before the push, so onComposeTextChanged and onStop see the state that was
        // announced last.
        typing = nowTyping;
        typingStatusUtil.pushTypingEvent(nowTyping);
    }

    private void openProfile() {
        if (chosenConversation != null) {
            Intent intent = new Intent(this, ProfileDetails.class);
            intent.putExtra("chosenConversation", chosenConversation.toString());
            startActivity(intent);
        }
    }

    private boolean isResolved() {
        return chosenConversation != null && "resolved".equals(chosenConversation.optString("status"));
    }

    /**
     * "all" stands for no assignee and is used when assign_to is missing or empty.
     * onPrepareOptionsMenu, unassign and onActivityResult all compare against it.
     */
    private String getAssignee() {
        String assignedTo = "all";
        if (chosenConversation != null && !chosenConversation.optString("assign_to").isEmpty()) {
            assignedTo = chosenConversation.optString("assign_to");
        }
        return assignedTo;
    }

    /**
     * Adds the event row and posts the event (MessageSendUtil.UpdateDataWithEvents); its success
     * broadcasts "inboxInAppEventUpdate", which brings the new state back here.
     */
    private void postEvent(String eventType, String assigneeName, String assigneeId) {
        // Events need the loaded conversation, so menu taps before the first fetch do nothing.
        if (!conversationLoaded || messageSendUtil == null) {
            return;
        }
        // The conversation is passed as JSON text. Resolve and reopen pass null for the name and
        // id.
        messageSendUtil.new UpdateDataWithEvents(chosenConversation.toString(), eventType, assigneeName, assigneeId).execute();
    }

    private void unassign() {
        String assigneeId = getAssignee();
        if (assigneeId.equals("all")) {
            return;
        }
        UserCredentialsUtil util = UserCredentialsUtil.getInstance(this);
        String assigneeName;
        // The name comes from the user's own details when the assignee is this user, otherwise
        // from the team list. It falls back to the raw id when that mate is missing.
        if (assigneeId.equals(util.getUserId())) {
            assigneeName = util.getUserName();
        } else {
            JSONObject member = util.getTeamMemeber(assigneeId);
            assigneeName = member != null ? member.optString("display_name") : assigneeId;
        }
        postEvent("unassign", assigneeName, assigneeId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items show only once chosenConversation exists, and unassign also needs an assignee.
        // Example: with status "resolved" and an empty assign_to, the menu shows "Reopen" and
        // hides unassign.
        boolean loaded = chosenConversation != null;
        MenuItem resolve = menu.findItem(R.id.action_resolve);
        resolve.setVisible(loaded);
        resolve.setTitle(isResolved() ? "Reopen" : "Resolve");
        menu.findItem(R.id.action_assign).setVisible(loaded);
        menu.findItem(R.id.action_unassign).setVisible(loaded && !getAssignee().equals("all"));
        menu.findItem(R.id.action_profile).setVisible(loaded);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id == R.id.action_resolve) {
            // Flips the current status: a resolved conversation posts "unresolved", and any other
            // status posts "resolved".
            postEvent(isResolved() ? "unresolved" : "resolved", null, null);
        } else if (id == R.id.action_assign) {
            if (conversationLoaded) {
                // Needs the loaded conversation. The chosen mate comes back through
                // onActivityResult.
                startActivityForResult(new Intent(this, TeamMates.class), ASSIGN_REQUEST);
            }
        } else if (id == R.id.action_unassign) {
            unassign();
        } else if (id == R.id.action_profile) {
            openProfile();
        } else {
            // Other ids, such as home-as-up, are passed to the base class.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result with data counts, so leaving TeamMates without a choice keeps
        // the assignment.
        if (requestCode == ASSIGN_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            String assignedTo = data.getStringExtra("assigned_to");
            if (assignedTo == null) {
                return;
            }
            try {
                JSONObject member = new JSONObject(assignedTo);
                // getString throws when the member has no id, which ends in the catch and posts
                // nothing.
                String memberId = member.getString("id");
                // Already assigned to that mate: nothing changes.
                if (!memberId.equals(getAssignee())) {
                    postEvent("assign", member.optString("display_name"), memberId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the status and assignee of an event's conversation when it is this one.
     */
    private void applyConversationState(JSONObject conversation) {
        // Objects for other conversations, or ones arriving before chosenConversation is known,
        // change nothing.
        if (conversation == null || chosenConversation == null || !isThisConversation(conversation)) {
            return;
        }
        try {
            // Only the fields present are copied, so an event carrying only a status keeps the
            // current assignee.
            if (conversation.has("status")) {
                chosenConversation.put("status", conversation.optString("status"));
            }
            if (conversation.has("assign_to")) {
                chosenConversation.put("assign_to", conversation.optString("assign_to"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        supportInvalidateOptionsMenu();
    }

    private boolean isThisConversation(JSONObject conversation) {
        // Uses conversation_key, or id when it is missing, and normalises it as readExtras does so
        // either form matches. An object with neither key never matches.
        String key = conversation.optString("conversation_key");
        if (key.isEmpty()) {
            key = conversation.optString("id");
        }
        return !key.isEmpty() && Constants.parseForConversationKey(key).equals(conversationKey);
    }

    private void registerConversationReceiver() {
        // One receiver covers every action of this screen. It is registered in onCreate and kept
        // until onDestroy, so broadcasts also arrive while the screen is stopped.
        IntentFilter filter = new IntentFilter("conversationKeyAsFetchResult");
        filter.addAction("5");
        filter.addAction("dataRefresh");
        filter.addAction("dataRefreshOnResume");
        filter.addAction("networkReconnected");
        filter.addAction("pusherEventMessageReceiveFromCustomer");
        filter.addAction("pusherEventMessageReceiveFromInbox");
        filter.addAction("pusherEventMessageStatusChange");
        filter.addAction("client-resolve-conversation");
        filter.addAction("client-unresolve-conversation");
        filter.addAction("client-assign-conversation");
        filter.addAction("client-unassign-conversation");
        filter.addAction("inboxInAppEventUpdate");
        LocalBroadcastManager.getInstance(this).registerReceiver(conversationReceiver, filter);
        conversationReceiverRegistered = true;
    }

    private BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("conversationKeyAsFetchResult")) {
                // Only the first matching result loads the list. Later updates come through
                // dataRefresh.
                if (conversationLoaded) {
                    return;
                }
                String result = intent.getStringExtra("conversationKeyAsFetchResult");
                // "1" is the failure value; a conversation whose key is "1" is told apart by the
                // holder, which a successful fetch never leaves empty.
                boolean fetched = result != null && Constants.parseForConversationKey(result).equals(conversationKey)
                        && !ConversationDataHolder.getInstance(Message.this, conversationKey).getMessageList().isEmpty();
                // A result for another key, or a mismatch that is not "1", is ignored and the
                // spinner keeps turning.
                if (fetched) {
                    onMessagesFetched();
                } else if ("1".equals(result)) {
                    showLoadingError("Oops, looks like an error. Let's try again");
                }
            } else if (action.equals("5")) {
                // Only the first matching conversation is taken; loadConversation requested it
                // when only the key was known.
                if (chosenConversation != null) {
                    return;
                }
                try {
                    JSONObject conversation = new JSONObject(intent.getStringExtra("chosenConversation"));
                    // A conversation for another key is ignored, and the wait goes on.
                    if (isThisConversation(conversation)) {
                        chosenConversation = conversation;
                        setUpConversation();
                        fetchMessages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable conversation ends the wait with the error text.
                    showLoadingError("Oops, looks like an error. Let's try again");
                }
            } else if (action.equals("dataRefresh")) {
                if (conversationLoaded) {
                    // Before the first load there is no recycler to redraw, so the refresh is
                    // skipped.
                    MessegeRecyclerUtil.getInstance(Message.this, conversationKey).refreshRecycler();
                }
            } else if (action.equals("dataRefreshOnResume") || action.equals("networkReconnected")) {
                // Both actions reload the first page through refreshMessages, which does nothing
                // before the first load.
                refreshMessages();
            } else if (action.equals("pusherEventMessageReceiveFromCustomer") || action.equals("pusherEventMessageReceiveFromInbox")) {
                if (messageReceiveUtil != null) {
                    // The helper gets the action along with the message, which tells the two
                    // sources apart.
                    messageReceiveUtil.addNewMessage(intent.getStringExtra("message"), action);
                }
            } else if (action.equals("pusherEventMessageStatusChange")) {
                if (messageStatusUtil != null) {
                    // Delivery and read ticks go to the status helper once it exists.
                    messageStatusUtil.updateMessageStatus(intent.getStringExtra("message"));
                }
            } else if (action.equals("client-resolve-conversation") || action.equals("client-unresolve-conversation")
                    || action.equals("client-assign-conversation") || action.equals("client-unassign-conversation")) {
                // Another team mate's event: MessageReceiveUtil adds it to whatever it is given, so
                // only this conversation's events go to it.
                String eventData = intent.getStringExtra("message");
                try {
                    // The event's inner conversation decides the match. An event without one is
                    // dropped.
                    JSONObject conversation = new JSONObject(eventData).optJSONObject("conversation");
                    if (messageReceiveUtil != null && conversation != null && isThisConversation(conversation)) {
                        messageReceiveUtil.addNewEvent(eventData, action);
                        // After the event row is added, the local status and assignee follow, and
                        // the menu is rebuilt.
                        applyConversationState(conversation);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("inboxInAppEventUpdate")) {
                // This screen's own event was stored: its conversation carries the new state.
                try {
                    applyConversationState(new JSONObject(intent.getStringExtra("chosenConversation")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void registerCredentialsReceiver() {
        // The three detail broadcasts and the failure broadcast of FetchUserDetails.
        IntentFilter filter = new IntentFilter("userDetails");
        filter.addAction("teamMembers");
        filter.addAction("countDetails");
        filter.addAction("userCredentialsFetchFail");
        LocalBroadcastManager.getInstance(this).registerReceiver(credentialsReceiver, filter);
        credentialsReceiverRegistered = true;
    }

    private void unregisterCredentialsReceiver() {
        if (credentialsReceiverRegistered) {
            credentialsReceiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(credentialsReceiver);
        }
    }

    /**
     * Waits for the user's details, team and counts (FetchUserDetails), then loads the
     * conversation.
     */
    private BroadcastReceiver credentialsReceiver = new BroadcastReceiver() {
        // Per-receiver flags that stay set across broadcasts, so the three details can arrive in
        // any order.
        private boolean userDetailsFetched;
        private boolean teamMembersFetched;
        private boolean countDetailsFetched;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("userDetails")) {
                userDetailsFetched = true;
                // Realtime starts as soon as the user is known, before the team and counts arrive.
                PusherUtils.getPusherInstance(Message.this).initializePusher();
            } else if (action.equals("teamMembers")) {
                teamMembersFetched = true;
            } else if (action.equals("countDetails")) {
                countDetailsFetched = true;
            } else if (action.equals("userCredentialsFetchFail")) {
                // A failure shows the error but keeps the receiver, so a later complete set of
                // details still loads the conversation.
                showLoadingError("Looks like you're having connectivity issues. Check and try again?");
            }

            if (userDetailsFetched && teamMembersFetched && countDetailsFetched) {
                // Unregistered before loading, so loadConversation runs only once even if details
                // are broadcast again.
                unregisterCredentialsReceiver();
                loadConversation();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (typingStatusUtil != null) {
            // Lets the typing helper recheck its indicators after the screen returns.
            typingStatusUtil.checkTypingStatusOnResume();
        }
        // Realtime is needed here too when this screen was opened without the inbox; a second
        // call while connected does nothing.
        if (Constants.isNetworkAvailable(this) && UserCredentialsUtil.getInstance(this).getUserDetails() != null) {
            PusherUtils.getPusherInstance(this).initializePusher();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels the pending stop and, if typing was announced, announces that
        // it ended, so mates do not see this user typing on a closed screen.
        typingHandler.removeCallbacks(typingStopped);
        if (typing) {
            pushTyping(false);
        }
        if (typingStatusUtil != null) {
            // Both typing alarms are dismissed and cleared, so none fires while the screen is
            // stopped.
            if (typingStatusUtil.customerNotTypingAlarm != null) {
                typingStatusUtil.customerNotTypingAlarm.dismissAlarm();
                typingStatusUtil.customerNotTypingAlarm = null;
            }
            if (typingStatusUtil.teamNotTypingAlarm != null) {
                typingStatusUtil.teamNotTypingAlarm.dismissAlarm();
                typingStatusUtil.teamNotTypingAlarm = null;
            }
        }
        // As in Inbox: the realtime connection is released once no screen of the app is visible.
        if (!isAnyActivityVisible) {
            PusherUtils.getPusherInstance(this).clearPusherUtils();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed again, so no pending stop can call pushTyping after the helpers have released
        // their receivers.
        typingHandler.removeCallbacks(typingStopped);
        if (conversationReceiverRegistered) {
            conversationReceiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(conversationReceiver);
        }
        // Does nothing when the wait already ended, because of the registration flag.
        unregisterCredentialsReceiver();
        // The helpers registered their own receivers when built, so they unregister them here.
        if (messageSendUtil != null) {
            messageSendUtil.unregisterReceiver();
        }
        if (typingStatusUtil != null) {
            typingStatusUtil.unregisterReceiver();
        }
        // Releases the shared recycler helper used for this screen's list.
        MessegeRecyclerUtil.releaseInstance(this);
    }
}
