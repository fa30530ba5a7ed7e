/*
 * Drives the conversation screen end to end under Robolectric, from the inbox into the Message
 * activity, against the server the AppUnderTest rule provides. open() signs in and starts the app
 * once per test, keeps the Inbox, taps a conversation's row and records the opened Message in
 * current, which send(), the menu test and the typing test then act on. Results are read from
 * three sides: held rows through rows(), views through at() and text(), and the server through
 * app.server and widget(). Background work is awaited with waitFor, while at() and tap() idle the
 * main looper themselves.
 */
package conversation;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import conversation.conversationUtils.MessegeRecyclerUtil;
import inbox.Inbox;
import inbox.InboxDataHolder;
import messenger.draranix.com.draranix.R;
import testsupport.AppUnderTest;
import utils.PusherUtils;
import utils.UserCredentialsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppUnderTest.waitFor;

/** The conversation screen, opened from the app's start on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Rule
    public AppUnderTest app = new AppUnderTest();
    /**
     * Null until the first open() in a test, after which later opens reuse it.
     */
    private Inbox inbox;
    /**
     * The Message activity last opened by open().
     */
    private Message current;

    @Test
    public void anInboxRowOpensTheLatestPageOldestFirstWithDayHeadersAndMarksItRead() throws Exception {
        RecyclerView list = open("1001");
        List<JSONObject> rows = rows();
        // Ten rows is the latest page only; older pages arrive by pulling down.
        assertEquals(10, rows.size());
        assertEquals("Got it, thanks!", rows.get(0).getString("content"));
        assertEquals("And would the same warranty apply?", rows.get(9).getString("content"));
        Set<String> days = new HashSet<>();
        int headers = 0;
        // Every row here is a message, so view type 1 marks a day header, and there must be
        // exactly one header per distinct calendar day of sent_at.
        for (int i = 0; i < rows.size(); i++) {
            days.add(new SimpleDateFormat("yyyyMMdd").format(rows.get(i).getLong("sent_at")));
            headers += list.getAdapter().getItemViewType(i) == 1 ? 1 : 0;
        }
        assertEquals(days.size(), headers);
        assertEquals("Yesterday", text(at(list, 0), R.id.sentOnDate));
        // Index 24 is the newest of the server's messages for 1001; opening the conversation must
        // record it as read by user 2 in the widget's read_by.
        String newest = app.server.messages("1001").getJSONObject(24).getString("id");
        waitFor("the conversation read", () -> newest.equals(widget("1001", "read_by").optString("2")));

        // 1003's last message is the team's; its root is still the customer's, drawn on the left.
        RecyclerView answered = open("1003");
        // Read through the list's adapter: rows() would make a holder while the fetch is under way.
        waitFor("the root and the reply", () -> answered.getAdapter() != null && answered.getAdapter().getItemCount() == 2);
        // Once the adapter holds both rows, rows() reads the same holder with the root first.
        assertEquals("Hi, do you offer discounts for schools?", rows().get(0).getString("content"));
        assertTrue(drawnAsTheCustomers(at(answered, 0)));
    }

    @Test
    public void withOnlyAConversationKeyItFetchesTheConversationFirstAndAFailedFetchSaysSo() throws Exception {
        // Signs in directly because this screen is started by intent rather than from the inbox.
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        Message screen = start(new Intent().putExtra("conversation_key", "1002::acc_demo"));
        // The conversation is fetched from the key alone before the messages, so the toolbar title
        // is checked only after the list is ready.
        waitFor("the messages", () -> MessegeRecyclerUtil.getInstance(screen, null).isRecyclerInitialized());
        assertEquals("Visitor #4821", text(screen.findViewById(android.R.id.content), R.id.toolbar_title));
        assertEquals("Hello, is anyone there? I have a question about pricing.", rows().get(0).getString("content"));

        // A copy of 1002's conversation with id and key changed to 9999.
        JSONObject unknown = app.server.conversation("1002").put("id", "9999").put("conversation_key", "9999");
        View failed = start(new Intent().putExtra("parsedConversationKey", "9999").putExtra("chosenConversation", unknown.toString()))
                .findViewById(R.id.loadingLayout);
        // With the whole conversation passed in, id 9999 must end in the loading layout's error
        // text, with its progress hidden.
        waitFor("the error", () -> text(failed, R.id.message).equals("Oops, looks like an error. Let's try again"));
        assertEquals(View.GONE, failed.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void pullingDownLoadsOlderPagesUntilTheRootMessage() throws Exception {
        // The team answers last, so the conversation's sender is the team's.
        String token = app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        app.call("POST", "/inbox/conversations/1001/messages", "{\"message_content\":\"Checking now\"}", AppUnderTest.DEMO_EMAIL, token);
        RecyclerView list = open("1001");
        // The message list sits directly inside the SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // A pull ends in the layout's refresh listener, after an animation Robolectric does not run.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The reflection ties the test to this private field name of the support library.
        listener.setAccessible(true);
        // Pages hold ten rows: one pull gives 20, and the second brings the remaining six down to
        // the root, for 26 in all.
        for (int expected : new int[] {20, 26}) {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // Both the holder and the adapter must reach the count, which shows the adapter was
            // told of the insert.
            waitFor(expected + " rows", () -> rows().size() == expected && list.getAdapter().getItemCount() == expected);
        }
        List<JSONObject> rows = rows();
        assertEquals(app.server.messages("1001").getJSONObject(0).getString("content"), rows.get(0).getString("content"));
        // The root is drawn on the customer's side even though the team is now the conversation's
        // latest sender.
        assertTrue(drawnAsTheCustomers(at(list, 0)));
        for (int i = 1; i < rows.size(); i++) {
            // Merged pages stay oldest first, with equal times allowed.
            assertTrue(rows.get(i - 1).getLong("sent_at") <= rows.get(i).getLong("sent_at"));
        }
        // Once the root has arrived nothing older remains, so pulling is switched off and its
        // spinner is stopped.
        assertFalse(swipe.isEnabled() || swipe.isRefreshing());
    }

    @Test
    public void sendShowsTheMessageAtOnceStoresItMarksItSentAndARefusedOneIsRemoved() throws Exception {
        RecyclerView list = open("1004");
        // The test waits until PusherUtils reports the connection up before sending.
        waitFor("the realtime connection", () -> PusherUtils.getPusherInstance(list.getContext()).getPusherConnectionState());
        List<String> shown = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Records each inserted row as it stands at the moment of insertion, marked
                // "(sent)" only if it already had sent_at.
                JSONObject row = rows().get(rows().size() - 1);
                shown.add(row.optString("content") + (row.has("sent_at") ? " (sent)" : ""));
            }
        });
        // Whitespace-only text is never inserted; shown below has no entry for it.
        send("   ");
        send("Shipped today");
        // The row joins the list on the main thread, with its notice, not on the worker before it.
        Thread.sleep(300);
        // After 300 ms of real time, with the main looper not idled, the list still has one row,
        // so the insert waits for the main thread.
        assertEquals(1, rows().size());
        waitFor("the message marked sent", () -> rows().size() == 2 && rows().get(1).has("sent_at"));
        JSONObject stored = app.server.messages("1004").getJSONObject(1);
        assertEquals("Shipped today", stored.getString("content"));
        // The held row takes both id and sent_at from the stored message; they are compared as one
        // joined string.
        assertEquals(stored.getString("id") + stored.getLong("sent_at"), rows().get(1).getString("id") + rows().get(1).getLong("sent_at"));
        // 1004's inbox row must show the new text as its last content and flag a user reply.
        waitFor("the inbox row updated", () -> "Shipped today".equals(openRow("1004").optString("last_content"))
                && openRow("1004").optBoolean("is_user_replied"));

        // Replacing the stored token with one the server refuses makes the next send fail.
        UserCredentialsUtil.getInstance(inbox).storeLoginValidation(AppUnderTest.DEMO_EMAIL, "revoked-token");
        send("Lost words");
        waitFor("the refusal", () -> "Oops, message cannot be sent. Try again".equals(ShadowToast.getTextOfLatestToast()));
        // Both sends were shown on insertion without sent_at, and the refused one was then taken
        // out: two rows held, two stored.
        assertEquals("[Shipped today, Lost words]", shown.toString());
        assertEquals(2, rows().size());
        assertEquals(2, app.server.messages("1004").length());
    }

    @Test
    public void composingAnnouncesTypingAndItsEndOnClearingOrAfterAPause() throws Exception {
        open("1004");
        EditText field = (EditText) current.findViewById(R.id.messageInput);
        // Applied in order. Null means no edit, only five seconds of main-looper time, after which
        // the state must fall back to nottyping on its own.
        String[] texts = {"Let me", "", "Let me check", null};
        String[] expected = {"typing", "nottyping", "typing", "nottyping"};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            } else {
                field.setText(texts[i]);
            }
            String status = expected[i];
            // Each state is read from the widget's team_typing entry for user 2.
            waitFor(status, () -> status.equals(widget("1004", "team_typing").optString("2")));
        }
    }

    @Test
    public void theMenuResolvesReopensAssignsThroughTeamMatesAndUnassignsWithEventRowsStoredAndRowsMoved() throws Exception {
        RecyclerView list = open("1004");
        // item; status and assignee stored; whether the open inbox lists 1004; the open count; the event row
        Object[][] steps = {{R.id.action_resolve, "resolved all", false, 8, "You marked this message as resolved"},
                {R.id.action_resolve, "open all", true, 9, "You marked this message as unresolved"},
                {R.id.action_assign, "open 3", false, 8, "You assigned this message to Sam Carter"},
                {R.id.action_unassign, "open all", true, 9, "You unassigned this message from Sam Carter"}};
        for (Object[] step : steps) {
            // clickMenuItem hands the item to the activity's menu handler, as a tap on it would.
            shadowOf(current).clickMenuItem((int) step[0]);
            if ((int) step[0] == R.id.action_assign) {
                // Assigning starts TeamMates for a result. Robolectric does not return that result
                // on its own, so the test passes TeamMates's result code and intent back by hand
                // below.
                Intent request = shadowOf(current).getNextStartedActivityForResult().intent;
                TeamMates mates = AppUnderTest.follow(current, TeamMates.class).get();
                RecyclerView matesList = (RecyclerView) mates.findViewById(R.id.teamMateRecycler);
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    // Each team mate row shows a name and the number of conversations assigned to
                    // them.
                    shown.add(text(at(matesList, i), R.id.teamMateName) + " " + text(at(matesList, i), R.id.assignedCount));
                }
                assertEquals("[Alex Demo 2, Lee Wong 1, Sam Carter 1]", shown.toString());
                tap(matesList, 2);
                shadowOf(current).receiveResult(request, shadowOf(mates).getResultCode(), shadowOf(mates).getResultIntent());
            }
            // The status and assignee are compared as one string, for example "open 3" after
            // choosing the third team mate. Resolving or assigning away takes 1004 out of the open
            // inbox and lowers the open count from 9 to 8; reopening or unassigning puts it back.
            waitFor(step[4].toString(), () -> step[1].equals(widget("1004", "conversation").optString("status") + " "
                    + widget("1004", "conversation").optString("assign_to")) && step[2].equals(openRow("1004") != null)
                    && step[3].equals(counts().optInt("open")));
            // Each action also appends an event row, last in the list, with its wording.
            assertEquals(step[4], lastEvent(list));
        }
        // One message plus one stored event per step: 1 + 4 = 5.
        assertEquals(5, app.server.messages("1004").length());
    }

    @Test
    public void profileShowsTheSubscriberTheVisitorAndTheLead() throws Exception {
        String[] ids = {"1001", "1002", "1003"};
        String[] shown = {"Ana Souza / ana.souza@example.com [About, Properties]", "Visitor / Austin, United States [About]",
                "maria.lopez@example.com / Madrid, Spain [About]"};
        for (int i = 0; i < ids.length; i++) {
            open(ids[i]);
            shadowOf(current).clickMenuItem(R.id.action_profile);
            RecyclerView list = (RecyclerView) AppUnderTest.follow(current, ProfileDetails.class).get().findViewById(R.id.profile_recycler);
            waitFor("the profile of " + ids[i], () -> list.getAdapter() != null);
            List<String> sections = new ArrayList<>();
            // Position 0 is the header with title and subtitle; section headings start at position
            // 1.
            for (int s = 1; s < list.getAdapter().getItemCount(); s++) {
                sections.add(text(at(list, s), R.id.sectionHeading));
            }
            // Only the subscriber shows a Properties section besides About; the lead's title is
            // its email.
            assertEquals(shown[i], text(at(list, 0), R.id.title) + " / " + text(at(list, 0), R.id.subTitle) + " " + sections);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in and starts the app once, then taps the conversation's row in the open inbox; gives its message list. */
    private RecyclerView open(String id) throws Exception {
        // The first call in a test signs in, launches from the splash screen and waits for ten
        // open conversations.
        if (inbox == null) {
            app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
            inbox = AppUnderTest.startAtSplash(Inbox.class).get();
            waitFor("the open inbox", () -> InboxDataHolder.getInstance(inbox).getInboxList().size() == 10);
        }
        // The row is found in the inbox holder's list and tapped through touch events.
        tap((RecyclerView) inbox.findViewById(R.id.inbox_recycler), InboxDataHolder.getInstance(inbox).getInboxList().indexOf(openRow(id)));
        current = AppUnderTest.follow(inbox, Message.class).get();
        // The list is ready once MessegeRecyclerUtil reports its recycler initialised.
        waitFor("conversation " + id, () -> MessegeRecyclerUtil.getInstance(current, null).isRecyclerInitialized());
        return (RecyclerView) current.findViewById(R.id.message_recycler);
    }

    private static Message start(Intent extras) {
        // setup() takes the activity through create, start and resume with this intent.
        return Robolectric.buildActivity(Message.class, extras.setClass(RuntimeEnvironment.getApplication(), Message.class)).setup().get();
    }

    /** Types into the conversation last opened and taps send. */
    private void send(String text) {
        ((EditText) current.findViewById(R.id.messageInput)).setText(text);
        // The click sends whatever the field holds, blank text included.
        current.findViewById(R.id.sendButton).performClick();
    }

    private static JSONObject openRow(String id) {
        for (JSONObject row : InboxDataHolder.getInstance(RuntimeEnvironment.getApplication()).getInboxList()) {
            if (row.optString("id").equals(id)) {
                return row;
            }
        }
        // Null when the conversation is not listed, which the menu test uses as "not in the open
        // inbox".
        return null;
    }

    private static List<JSONObject> rows() {
        // The null key reaches the holder that the screen opened last has filled.
        return ConversationDataHolder.getInstance(RuntimeEnvironment.getApplication(), null).getMessageList();
    }

    private static JSONObject counts() {
        return UserCredentialsUtil.getInstance(RuntimeEnvironment.getApplication()).getCountDetails();
    }

    /** What the stand-in shows the customer's widget of a conversation. */
    private JSONObject widget(String id, String part) {
        try {
            // Asked without body or credentials, as the customer's side reads it. Checked
            // exceptions become IllegalStateException, so widget() can be called inside waitFor
            // lambdas.
            return new JSONObject(app.call("GET", "/widget/conversations/" + id, null, null, null)).getJSONObject(part);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String lastEvent(RecyclerView list) {
        // The last adapter position, which after a menu action is the new event row.
        return text(at(list, list.getAdapter().getItemCount() - 1), R.id.event);
    }

    /** The row at this position, scrolled into view. */
    private static View at(RecyclerView list, int position) {
        // Scrolling alone does not lay rows out; idling the main looper runs the layout pass so
        // findViewByPosition can return the row.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Customers' bubbles have the avatar at the left edge, the team's at the right. */
    private static boolean drawnAsTheCustomers(View row) {
        RelativeLayout.LayoutParams avatar = (RelativeLayout.LayoutParams) row.findViewById(R.id.avatar).getLayoutParams();
        // RelativeLayout.TRUE is what getRule returns for a verb rule that is set.
        return avatar.getRule(RelativeLayout.ALIGN_PARENT_LEFT) == RelativeLayout.TRUE;
    }

    /** A finger's tap on the row, which the list's touch listener turns into a click. */
    private static void tap(RecyclerView list, int position) {
        View row = at(list, position);
        // The row's centre in the list's own coordinates, since getX and getY are relative to the
        // parent.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and then an up 20 ms later at the same point, which the list's touch listener
        // reads as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
