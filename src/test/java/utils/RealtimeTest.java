/*
 * End-to-end Robolectric tests of the app's realtime handling. Each test signs in as the demo
 * user, user id 2, and starts at the splash until the open inbox loads and the app's Pusher
 * account channel is subscribed. Events then come from the customer widget API, from the SAM
 * account through HTTP calls and a second Pusher client, or from local broadcasts. Each test polls
 * inbox rows, the conversation screen or the server until the expected state shows. Helpers find
 * rows by conversation id, read views and reach the realtime socket server by reflection;
 * samPusher and samToken are per-test state.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.util.HttpChannelAuthorizer;

import conversation.ConversationDataHolder;
import conversation.Message;
import conversation.conversationUtils.MessegeRecyclerUtil;
import inbox.Inbox;
import inbox.InboxAdapter;
import inbox.InboxDataHolder;
import inbox.OpenInboxFragment;
import messenger.draranix.com.draranix.Login;
import messenger.draranix.com.draranix.R;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.AppUnderTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppUnderTest.waitFor;

/** The realtime jobs, from the app's start on the stand-in, the events caused by its customer side or by Sam. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    private static final String SAM = "sam@messenger.test";
    @Rule
    public AppUnderTest app = new AppUnderTest();
    /**
     * Set by start() and read by the row, latest and tap helpers; null until start() runs.
     */
    private ActivityController<Inbox> inbox;
    /**
     * Created only by samChannel(), so disconnectSam acts only in tests that made the second
     * client.
     */
    private Pusher samPusher;
    /**
     * Cached by samToken() after the first sign-in, so later calls reuse one token.
     */
    private String samToken;
    /**
     * Events heard by the second client; copy-on-write because the Pusher listener adds from its
     * own thread while waitFor reads on the test thread.
     */
    private final List<String> samHeard = new CopyOnWriteArrayList<>();

    /**
     * Runs after each test so the second client's socket does not stay open.
     */
    @After
    public void disconnectSam() {
        if (samPusher != null) {
            samPusher.disconnect();
        }
    }

    @Test
    public void customerMessageMovesTheRowUpAndAnOpenConversationShowsAndReadsIt() throws Exception {
        start();
        // A customer message on 1005 must move it to position 0 as a not-replied row holding the
        // new text.
        customer("1005/messages", "{\"content\":\"Still there?\"}");
        waitFor("1005 on top, unreplied", () -> index(open(), "1005") == 0 && row(0) instanceof InboxAdapter.InboxNotRepliedDataViewHolder
                && ((InboxAdapter.InboxNotRepliedDataViewHolder) row(0)).latestMsg.getText().toString().equals("Still there?"));
        // With 1001 open, its read marker for user 2 must become the timestamp_key the server
        // returned for the new message.
        ActivityController<Message> m = tap("1001");
        String key = new JSONObject(customer("1001/messages", "{\"content\":\"Hello again\"}")).getString("timestamp_key");
        waitFor("the message shown and read", () -> shows(m.get().findViewById(R.id.message_recycler), "Hello again")
                && key.equals(readBy("1001")));
    }

    @Test
    public void teamMateReplyUpdatesTheRowThenTheTickAndAnOpenConversation() throws Exception {
        start();
        ActivityController<Message> m = tap("1004");
        // The reply goes through the HTTP API; row 2, which holds 1004, first shows who replied
        // with the name cut short.
        app.call("POST", "/inbox/conversations/1004/messages", "{\"message_content\":\"On it\"}", SAM, samToken());
        waitFor("who replied", () -> row(2) instanceof InboxAdapter.InboxRepliedDataViewHolder
                && latest(2).equals("Sam Cart... replied to this conversation"));
        waitFor("the reply in the conversation", () -> shows(m.get().findViewById(R.id.message_recycler), "On it"));
        // Ten seconds on the looper clock lets the delayed update replace the who-replied text
        // with the reply and a gray single tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        InboxAdapter.InboxRepliedDataViewHolder row = (InboxAdapter.InboxRepliedDataViewHolder) row(2);
        assertEquals("On it", row.latestMsg.getText().toString());
        assertEquals(View.VISIBLE, row.repliedTag.getVisibility());
        // getCreatedFromResId tells which mipmap the drawable was built from.
        assertEquals(R.mipmap.single_tick_gray, shadowOf(row.repliedTag.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowRecycledBeforeTheTickLeavesTheReplyToItsOwnConversation() throws Exception {
        start();
        // 1002 is at position 0, so row 0 shows who replied until the delayed update.
        app.call("POST", "/inbox/conversations/1002/messages", "{\"message_content\":\"On it\"}", SAM, samToken());
        waitFor("who replied", () -> latest(0).equals("Sam Cart... replied to this conversation"));
        // Scrolled down within the ten seconds, so the row's holder shows another conversation.
        RecyclerView list = (RecyclerView) inbox.get().findViewById(R.id.inbox_recycler);
        // Scrolls in 40-pixel steps until the first visible position is at least 5, so the holder
        // that showed 1002 is recycled for another conversation before the delayed update runs.
        while (((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() < 5) {
            list.scrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets the ten-second delay pass while the holder shows another conversation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Each visible row with a sender name must match the conversation at its own adapter
        // position; rows without a senderName view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            View name = row.itemView.findViewById(R.id.senderName);
            if (name != null) {
                assertEquals(open().get(row.getAdapterPosition()).getJSONObject("subscriber").getString("display_name"), ((TextView) name).getText().toString());
            }
        }
    }

    @Test
    public void typingInSeveralConversationsEndsInEachOnItsOwn() throws Exception {
        start();
        // Customers type in 1002 and 1001, rows 0 and 1; user 3 sends client-typing for 1004 and
        // 1003, rows 2 and 3.
        PrivateChannel sam = samChannel();
        customer("1002/typing", "{\"status\":\"typing\"}");
        customer("1001/typing", "{\"status\":\"typing\"}");
        sam.trigger("client-typing", "{\"conversation_key\":\"1004\",\"user_id\":\"3\"}");
        sam.trigger("client-typing", "{\"conversation_key\":\"1003\",\"user_id\":\"3\"}");
        waitFor("all four typing", () -> customerTyping(0) && customerTyping(1) && latest(2).equals("Sam Carter is Replying")
                && latest(3).equals("Sam Carter is Replying"));
        // Sam stops in 1004 only; the rest end on their own timeouts.
        sam.trigger("client-notTyping", "{\"conversation_key\":\"1004\",\"user_id\":\"3\"}");
        waitFor("Sam stopped in 1004", () -> !latest(2).endsWith("Replying"));
        // Thirty seconds on the looper clock lets the remaining typing timeouts run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("no one typing", () -> !customerTyping(0) && !customerTyping(1) && !latest(3).endsWith("Replying"));
    }

    @Test
    public void typingMarksTheRowAndConversationAndStopsOnNotTypingOrTimeout() throws Exception {
        start();
        PrivateChannel sam = samChannel();
        ActivityController<Message> m = tap("1002");
        View customerTyping = m.get().findViewById(R.id.customerTypingStatusLayout);
        // Steps through typing, not_typing and typing, then null, which advances the clock 30 s
        // instead so the last typing state times out; after each step the row 0 icon and the
        // conversation's bar must match.
        for (String status : new String[] {"typing", "not_typing", "typing", null}) {
            if (status == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            } else {
                customer("1002/typing", "{\"status\":\"" + status + "\"}");
            }
            boolean typing = "typing".equals(status);
            waitFor("customer " + status, () -> row(0) != null && typing == row(0).itemView.findViewById(R.id.customerTypingImage).isShown()
                    && typing == customerTyping.isShown());
        }
        // Team typing on the open conversation must mark both row 0 and the team bar on the
        // conversation screen.
        sam.trigger("client-typing", "{\"conversation_key\":\"1002\",\"user_id\":\"3\"}");
        waitFor("Sam is replying", () -> latest(0).equals("Sam Carter is Replying")
                && m.get().findViewById(R.id.teamTypingStatusLayout).isShown());
    }

    @Test
    public void customerReadingTurnsTheTicksOfTheUsersMessage() throws Exception {
        start();
        ActivityController<Message> m = tap("1004");
        ((EditText) m.get().findViewById(R.id.messageInput)).setText("Shipped today");
        // The send must reach the server before read statuses can change the message's tick.
        m.get().findViewById(R.id.sendButton).performClick();
        waitFor("the message stored", () -> stored("1004", "Shipped today"));
        // Pairs each read status with its tick by index: delivered gives the gray double tick,
        // opened the blue one.
        int[] ticks = {R.mipmap.double_tick_gray, R.mipmap.double_tick_blue};
        String[] steps = {"delivered", "opened"};
        for (int i = 0; i < 2; i++) {
            customer("1004/read", "{\"status\":\"" + steps[i] + "\"}");
            // Copied into an effectively final local because the lambda cannot capture the loop
            // variable i.
            int tick = ticks[i];
            waitFor(steps[i] + " tick", () -> tick == tickOf(m.get(), "Shipped today"));
        }
    }

    @Test
    public void teamMateEventsMoveTheConversationBetweenListsAndRefreshCounts() throws Exception {
        start();
        PrivateChannel sam = samChannel();
        ActivityController<Message> m = tap("1004");
        Menu drawer = inbox.get().drawerUtil.navigationView.getMenu();
        // Selecting Mine loads that list into the other-inbox holder, where 3 rows are expected.
        inbox.get().onNavigationItemSelected(drawer.findItem(R.id.inbox_mine));
        waitFor("the Mine inbox", () -> other().size() == 3);
        // Assigning 1004 to user 2 removes it from the open list, puts it first in Mine and sets
        // the Mine count to (3); unassigning reverses all three.
        samEvent(sam, "assign", "{\"assign_to\":\"2\",\"assign_by\":3}", "client-assign-conversation");
        waitFor("assigned to me", () -> index(open(), "1004") == -1 && index(other(), "1004") == 0
                && drawer.findItem(R.id.inbox_mine).getTitle().toString().endsWith("(3)"));
        samEvent(sam, "unassign", "{\"unassigned_from\":\"2\",\"unassigned_by\":3}", "client-unassign-conversation");
        waitFor("unassigned", () -> index(open(), "1004") == 0 && index(other(), "1004") == -1
                && drawer.findItem(R.id.inbox_mine).getTitle().toString().endsWith("(2)"));
        // Resolving removes 1004 from the open list and sets the Resolved count to (4);
        // unresolving puts it back first with (3).
        samEvent(sam, "resolve", "{\"resolved_by\":3}", "client-resolve-conversation");
        waitFor("resolved", () -> index(open(), "1004") == -1 && drawer.findItem(R.id.inbox_resolved).getTitle().toString().endsWith("(4)"));
        samEvent(sam, "resolve", "{\"unresolved_by\":3}", "client-unresolve-conversation");
        waitFor("reopened", () -> index(open(), "1004") == 0 && drawer.findItem(R.id.inbox_resolved).getTitle().toString().endsWith("(3)"));
        // Collects the non-message rows of the conversation in order as event_type by upd_by;
        // upd_by holds the teammate's display name, not the id 3 that was sent.
        List<String> events = new ArrayList<>();
        for (JSONObject row : ConversationDataHolder.getInstance(m.get(), null).getMessageList()) {
            if (!row.optBoolean("is_message")) {
                events.add(row.optString("event_type") + " by " + row.optString("upd_by"));
            }
        }
        assertEquals("[assign by Sam Carter, unassign by Sam Carter, resolved by Sam Carter, unresolved by Sam Carter]", events.toString());
    }

    @Test
    public void visitorLeavingAnEmailShowsTheLeadKeyOnTheVisitorsRows() throws Exception {
        start();
        Menu drawer = inbox.get().drawerUtil.navigationView.getMenu();
        // Switching to Resolved fills the other-inbox holder, where 3 rows are expected.
        inbox.get().onNavigationItemSelected(drawer.findItem(R.id.inbox_resolved));
        waitFor("the resolved inbox", () -> other().size() == 3);
        // The email set on 1002 must show as lead_key and display_name on that open row and on row
        // 1023 in the resolved list, which belongs to the same visitor.
        customer("1002/email", "{\"email\":\"nia@example.com\"}");
        waitFor("the lead key on both rows", () -> shows(inbox.get().findViewById(R.id.inboxList), "nia@example.com")
                && lead(open(), "1002") && lead(other(), "1023"));
    }

    @Test
    public void ownTypingReachesTeamMatesAndLeavingOrLogoutDisconnects() throws Exception {
        start();
        // Connects the second client so that samHeard collects the app's client-typing events.
        samChannel();
        ActivityController<Message> m = tap("1004");
        ((EditText) m.get().findViewById(R.id.messageInput)).setText("Let me check");
        waitFor("Sam hears the typing", () -> samHeard.contains("client-typing {\"conversation_key\":\"1004\",\"user_id\":\"2\"}"));
        // Stopping both screens disconnects the app, leaving the second client's socket alone on
        // the server.
        m.pause().stop();
        inbox.pause().stop();
        waitFor("left: only Sam connected", () -> sockets() == 1);
        m.destroy();
        // Destroying the conversation screen resets the recycler holder's initialised flag.
        assertEquals(false, MessegeRecyclerUtil.getInstance(inbox.get(), null).isRecyclerInitialized());
        // Bringing Inbox back and giving it focus must reconnect and subscribe again, making two
        // sockets.
        inbox.restart().resume().windowFocusChanged(true);
        waitFor("back: connected again", () -> subscribed() && sockets() == 2);
        // The logoutRequest broadcast must drop the app's connection and start Login.
        LocalBroadcastManager.getInstance(inbox.get()).sendBroadcast(new Intent("logoutRequest"));
        waitFor("logged out: only Sam connected", () -> sockets() == 1);
        assertEquals(Login.class.getName(), shadowOf(inbox.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void droppedConnectionRefreshesTheInboxAndAWaitingMessagePostsOnReEstablish() throws Exception {
        start();
        ActivityController<Message> m = tap("1004");
        // Resolved over HTTP alone, with no client event, so the open list can lose 1001 only
        // through the refresh after reconnecting.
        app.call("POST", "/inbox/conversations/1001/resolve", "{\"resolved_by\":3}", SAM, samToken());
        List<Boolean> postedBefore = new ArrayList<>();
        // Records whether the waiting message is already on the server when PuserReEstablished is
        // broadcast; the assert below expects a single false, so it is posted after that
        // broadcast.
        LocalBroadcastManager.getInstance(m.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postedBefore.add(stored("1004", "Back soon"));
            }
        }, new IntentFilter("PuserReEstablished"));
        // Closes every socket from the server side so the app's client sees its connection drop.
        for (WebSocket socket : realtime().getConnections()) {
            socket.close(4099, "dropped by the test");
        }
        waitFor("the connection dropped", () -> !PusherUtils.getPusherInstance(m.get()).getPusherConnectionState());
        ((EditText) m.get().findViewById(R.id.messageInput)).setText("Back soon");
        m.get().findViewById(R.id.sendButton).performClick();
        waitFor("posted after re-establishing", () -> stored("1004", "Back soon"));
        assertEquals(Collections.singletonList(false), postedBefore);
        waitFor("the inbox refreshed", () -> index(open(), "1001") == -1 && subscribed());
    }

    @Test
    public void theTeamRowGoesWhenTheLastTypingMateStopsOrFallsSilentWhileTheCustomerTypes() throws Exception {
        start();
        PrivateChannel sam = samChannel();
        ActivityController<Message> m = tap("1002");
        View customerTyping = m.get().findViewById(R.id.customerTypingStatusLayout), team = m.get().findViewById(R.id.teamTypingStatusLayout);
        customer("1002/typing", "{\"status\":\"typing\"}");
        waitFor("the customer typing", customerTyping::isShown);
        // Typing payload for 1002, with the teammate's user id filled in.
        String mate = "{\"conversation_key\":\"1002\",\"user_id\":\"%s\"}";
        sam.trigger("client-typing", String.format(mate, "3"));
        waitFor("Sam and the customer typing", () -> team.isShown() && customerTyping.isShown());
        sam.trigger("client-notTyping", String.format(mate, "3"));
        waitFor("only the customer typing", () -> !team.isShown() && customerTyping.isShown());
        // Sam types again, then Lee; Sam stops and Lee falls silent.
        sam.trigger("client-typing", String.format(mate, "3"));
        // User 4 types too, though both events come from the same client; after user 3 stops, row
        // 0 names user 4 as replying.
        sam.trigger("client-typing", String.format(mate, "4"));
        sam.trigger("client-notTyping", String.format(mate, "3"));
        waitFor("Lee left typing", () -> latest(0).equals("Lee Wong is Replying") && team.isShown());
        // User 4 never sends notTyping, so only the 30 s timeout can hide the team bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("Lee timed out", () -> !team.isShown());
    }

    @Test
    public void aCustomerMessageWithoutTimestampOrSeparatorAndAnEventByAnUnknownMateShowAndUnreadableOnesAddNoRow() throws Exception {
        start();
        PrivateChannel sam = samChannel();
        ActivityController<Message> m = tap("1004");
        RecyclerView list = (RecyclerView) m.get().findViewById(R.id.message_recycler);
        List<Integer> inserted = new ArrayList<>();
        // Counts inserted rows so the final assert can show that only two of the four inputs added
        // a row.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start);
            }
        });
        // No metadata, then an event that names no one: neither adds a row. A mate who joined since sign-in is named by id.
        String[] fromCustomer = {"{\"conversation_key\":\"1004\",\"sender_key\":\"502::acc_demo\"}",
                "{\"conversation_key\":\"1004\",\"sender_key\":\"502\",\"metadata\":{\"content\":\"No keys here\"}}"};
        // Delivered straight as the local broadcast the conversation screen listens on, so a
        // payload without metadata can be sent.
        LocalBroadcastManager.getInstance(m.get()).sendBroadcast(new Intent("pusherEventMessageReceiveFromCustomer").putExtra("message", fromCustomer[0]));
        JSONObject conversation = app.server.conversation("1004");
        sam.trigger("client-resolve-conversation", new JSONObject().put("conversation", conversation).toString());
        sam.trigger("client-resolve-conversation", new JSONObject().put("resolved_by", 7).put("conversation", conversation).toString());
        waitFor("the new mate's event", () -> shows(list, "7 marked this message as resolved"));
        LocalBroadcastManager.getInstance(m.get()).sendBroadcast(new Intent("pusherEventMessageReceiveFromCustomer").putExtra("message", fromCustomer[1]));
        waitFor("the message", () -> shows(list, "No keys here"));
        // The two inserts are the event resolved by 7 and the message without keys.
        assertEquals(2, inserted.size());
    }

    // ---------------------------------------------------------------- helpers

    /** Signed in as demo, the app started at its splash, the open inbox shown and the account channel subscribed. */
    private void start() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        inbox = AppUnderTest.startAtSplash(Inbox.class).windowFocusChanged(true);
        // Waits until the open inbox has more than one row and the app's private channel is
        // subscribed.
        waitFor("the open inbox and realtime", () -> open().size() > 1 && subscribed());
    }

    /**
     * Reads PusherUtils' private channel field by reflection; true only when connected and that
     * channel reports subscribed, so a connection without a subscription does not count.
     */
    private static boolean subscribed() {
        PusherUtils pusher = PusherUtils.getPusherInstance(RuntimeEnvironment.getApplication());
        PrivateChannel channel = (PrivateChannel) field(pusher, "channel");
        return pusher.getPusherConnectionState() && channel != null && channel.isSubscribed();
    }

    /** Opens a conversation as a tap on its open inbox row does. */
    private ActivityController<Message> tap(String id) {
        ((OpenInboxFragment) inbox.get().getSupportFragmentManager().findFragmentById(R.id.inboxList)).onClick(null, index(open(), id));
        // Follows the Message intent that the fragment's onClick started, then waits until the
        // message recycler is initialised.
        ActivityController<Message> m = AppUnderTest.follow(inbox.get(), Message.class);
        waitFor("conversation " + id, () -> MessegeRecyclerUtil.getInstance(m.get(), null).isRecyclerInitialized());
        return m;
    }

    /**
     * Posts to the customer widget API without credentials, as a customer would, and returns the
     * response body.
     */
    private String customer(String path, String body) throws Exception {
        return app.call("POST", "/widget/conversations/" + path, body, null, null);
    }

    /**
     * Signs the SAM account in only once per test and caches the token.
     */
    private String samToken() throws Exception {
        if (samToken == null) {
            JSONObject user = new JSONObject().put("email", SAM).put("password", "sam-password");
            String answer = app.call("POST", "/201507/signin", new JSONObject().put("user", user).toString(), null, null);
            samToken = new JSONObject(answer).getString("X-User-Token");
        }
        return samToken;
    }

    /** Sam's own app: a second connection, authorised as Sam, on the account channel. */
    private PrivateChannel samChannel() throws Exception {
        // Authorises the private channel through the server's /pusher/auth with the SAM headers,
        // so the subscription is made as that user.
        HttpChannelAuthorizer authorizer = new HttpChannelAuthorizer(app.server.httpBase() + "/pusher/auth");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-User-Email", SAM);
        headers.put("X-User-Token", samToken());
        authorizer.setHeaders(headers);
        URI socket = URI.create(app.server.realtimeBase());
        // Host and port come from realtimeBase, with TLS off.
        samPusher = new Pusher("demo-pusher-key", new PusherOptions().setHost(socket.getHost()).setWsPort(socket.getPort())
                .setUseTLS(false).setChannelAuthorizer(authorizer));
        samPusher.connect();
        // The trailing argument binds the listener to client-typing only, so samHeard records just
        // those events.
        PrivateChannel channel = samPusher.subscribePrivate("private-acc_demo", new PrivateChannelEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                samHeard.add(event.getEventName() + " " + event.getData());
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
            }
        }, "client-typing");
        // The channel is returned only once subscribed, so triggers made right after are not lost
        // before the subscription.
        waitFor("Sam's connection", channel::isSubscribed);
        return channel;
    }

    /** Sam changes 1004 at the back end, then his app sends the client event with the data the app itself sends. */
    private void samEvent(PrivateChannel sam, String path, String body, String event) throws Exception {
        // The server's answer is the updated conversation, which is added as the conversation
        // field next to the body's keys; the assign event carries assign_to, assign_by and
        // conversation.
        JSONObject conversation = new JSONObject(app.call("POST", "/inbox/conversations/1004/" + path, body, SAM, samToken()));
        sam.trigger(event, new JSONObject(body).put("conversation", conversation).toString());
    }

    /**
     * Rows of the open inbox holder.
     */
    private static ArrayList<JSONObject> open() {
        return InboxDataHolder.getInstance(RuntimeEnvironment.getApplication()).getInboxList();
    }

    /**
     * Rows of the other-inbox holder, which holds whichever list the drawer last selected.
     */
    private static ArrayList<JSONObject> other() {
        return InboxDataHolder.getOtherInboxInstance(RuntimeEnvironment.getApplication()).getInboxList();
    }

    /**
     * Position of the first row whose id equals id, or -1; lead uses the result directly, so the
     * row must exist there.
     */
    private static int index(List<JSONObject> rows, String id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).optString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both lead_key and display_name must equal the email that the visitor left.
     */
    private static boolean lead(List<JSONObject> rows, String id) {
        JSONObject subscriber = rows.get(index(rows, id)).optJSONObject("subscriber");
        return "nia@example.com".equals(subscriber.optString("lead_key")) && "nia@example.com".equals(subscriber.optString("display_name"));
    }

    /**
     * Null when the position has no bound holder, such as after it scrolls off screen; latest and
     * customerTyping treat null as empty text or not typing.
     */
    private RecyclerView.ViewHolder row(int position) {
        return ((RecyclerView) inbox.get().findViewById(R.id.inbox_recycler)).findViewHolderForAdapterPosition(position);
    }

    private boolean customerTyping(int position) {
        return row(position) != null && row(position).itemView.findViewById(R.id.customerTypingImage).isShown();
    }

    private String latest(int position) {
        RecyclerView.ViewHolder row = row(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.latestMsg)).getText().toString();
    }

    /**
     * Depth-first search for a shown TextView with exactly this text; a hidden match returns false
     * for that view and the search goes on among its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The tick drawn beside the user's message with this content, or 0. */
    private static int tickOf(Message screen, String content) {
        // Only laid-out children are searched, so the message must be on screen; the tick is the
        // resource its status view's background was built from.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.message_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View status = row.findViewById(R.id.status);
            if (shows(row, content) && status != null && status.getBackground() != null) {
                return shadowOf(status.getBackground()).getCreatedFromResId();
            }
        }
        return 0;
    }

    private String readBy(String id) {
        try {
            // The read_by entry for user 2 as the widget API returns it, or an empty string when
            // there is none.
            return new JSONObject(app.call("GET", "/widget/conversations/" + id, null, null, null)).getJSONObject("read_by").optString("2");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean stored(String id, String content) {
        try {
            // Substring match on the serialised message list for a content field with exactly this
            // text.
            return app.server.messages(id).toString().contains("\"content\":\"" + content + "\"");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private WebSocketServer realtime() {
        // Reaches the server's private realtime field to count open sockets.
        return (WebSocketServer) field(app.server, "realtime");
    }

    private int sockets() {
        return realtime().getConnections().size();
    }

    /**
     * Reads a field declared on the owner's own class, private ones included; fields inherited
     * from a superclass are not found.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
