/*
 * Tests the conversation data rules without opening a screen. FetchConversation turns a page
 * string into held rows, MessageSendUtil reacts to local broadcasts about sends, and
 * MessageAdapter with RealtiveTimeUtil decides day headers and day names. Each test fills a
 * ConversationDataHolder under a conversation key, acts on it, then reads it back through rows(),
 * which renders every row as its id or content followed by its sent_at. The send test signs in and
 * builds a MessageSendUtil before broadcasting, and every broadcast idles the main looper so the
 * receivers have run before the assertions.
 */
package conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import conversation.conversationUtils.MessageSendUtil;
import messenger.draranix.com.draranix.MessengerApp;
import testsupport.AppUnderTest;
import utils.RealtiveTimeUtil;
import utils.UserCredentialsUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the conversation screen rests on: paging, reconciling sends, day headers. (Event data: MessageTest.) */
@RunWith(RobolectricTestRunner.class)
public class ConversationRulesTest {
    @Rule
    public AppUnderTest app = new AppUnderTest();
    /**
     * The Robolectric application context; every holder, adapter and receiver below is built on
     * it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFirstPageIsHeldOldestFirstWithTheRootOnTopWhenItIsAlsoTheLast() throws Exception {
        // Older pages and the last of several: MessageTest.pullingDownLoadsOlderPagesUntilTheRootMessage.
        String[] keys = {"c", null, null};
        // Each page lists newest first, and a null key marks the last page. Example i=1: {"y","x"}
        // with no further key is held as Root, x, y, which is reversed to oldest first and topped
        // with the root row built from conversation() (content Root, sent_at 10).
        String[][] pages = {{"d", "c"}, {"y", "x"}, {}};
        // The root row has no id, so rows() shows its content, and page messages carry no sent_at,
        // so they show "-". At i=2 an empty last page still yields the root alone.
        String[] held = {"[c -, d -]", "[Root 10, x -, y -]", "[Root 10]"};
        for (int i = 0; i < pages.length; i++) {
            // Separate keys c0, c1 and c2 keep each iteration's holder apart, so one page's rows
            // are not read in the next.
            ConversationDataHolder holder = ConversationDataHolder.getInstance(context, "c" + i);
            new FetchConversation(context, conversation()).addDataToHolder(holder, page(keys[i], pages[i]));
            assertEquals(held[i], rows("c" + i));
            // The holder keeps a next-page key exactly when the page carried one: key "c" stays
            // set, and a JSON null leaves none.
            assertEquals(keys[i] == null, holder.getMessageLastEvaluatedKey() == null);
        }
    }

    @Test
    public void sendResultsFindTheirRowByTimestampKey() throws Exception {
        // Stores sender id 2 as the signed-in user, the same id that resolved_by carries in the
        // failed event below.
        signedIn();
        ConversationDataHolder holder = ConversationDataHolder.getInstance(context, "7");
        holder.createMessage(new JSONArray().put(new JSONObject().put("id", "t0").put("sent_at", 1)), "7");
        // t1 and t2 share content "Hi" and have no sent_at, so only the timestamp key can tell
        // which pending row a result belongs to; position -1 appends, as rows() shows.
        holder.addMessage(new JSONObject().put("id", "t1").put("content", "Hi").put("is_message", true), -1);
        holder.addMessage(new JSONObject().put("id", "t2").put("content", "Hi").put("is_message", true), -1);
        // An event row with neither id nor content, so rows() renders it "- 555"; the failed-event
        // broadcast below carries the same sent_at.
        holder.addMessage(new JSONObject().put("event_type", "resolved").put("sent_at", "555").put("is_message", false), -1);
        // The instance is not kept; building it is enough for the broadcasts below to change the
        // holder.
        new MessageSendUtil(context, "7", conversation());
        JSONObject request = new JSONObject().put("conversation_id", "7").put("message_content", "Hi").put("timestamp_key", "t2");
        // The response's sent_at 999 lands on t2, the row whose id equals the request's
        // timestamp_key, and t1 stays pending with "-".
        broadcast(new Intent("postMessage").putExtra("response", "{\"sent_at\":999}").putExtra("dataNeedBack", posted(request)));
        assertEquals("[t0 1, t1 -, t2 999, - 555]", rows("7"));

        // put changes the same request object, so this failure carries timestamp_key t1; that
        // pending row is dropped and a toast is shown.
        broadcast(new Intent("postMessageFailed").putExtra("dataNeedBack", posted(request.put("timestamp_key", "t1"))));
        assertEquals("[t0 1, t2 999, - 555]", rows("7"));
        assertEquals("Oops, message cannot be sent. Try again", ShadowToast.getTextOfLatestToast());
        JSONObject event = new JSONObject().put("resolved_by", 2).put("conversation", new JSONObject().put("sent_at", "555"));
        // This failure is matched by the nested conversation.sent_at "555" and removes the event
        // row, leaving t0 and t2.
        broadcast(new Intent("postMessageEventFailed").putExtra("dataNeedBack", posted(event)));
        assertEquals("[t0 1, t2 999]", rows("7"));
    }

    @Test
    public void dayHeadersMarkTheFirstRowAndEachNewDayAndNameTheDay() throws Exception {
        Calendar late = Calendar.getInstance();
        late.set(2026, Calendar.MARCH, 4, 23, 50, 0);
        // 23:50 is chosen so that rows 20 and 30 minutes later, and the one 10 hours later, fall
        // on the next day.
        long t = late.getTimeInMillis(), hour = 3600000L;
        // Newest first, as a page comes: an event the next morning after a message not yet sent,
        // an event and a message after midnight, two messages the evening before.
        JSONArray page = new JSONArray().put(row(false, t + 10 * hour)).put(row(true, 0)).put(row(false, t + hour / 2))
                .put(row(true, t + hour / 3)).put(row(true, t)).put(row(true, t - hour));
        // Held oldest first: message 22:50, message 23:50, message 00:10, event 00:20, unsent
        // message, event 09:50.
        ConversationDataHolder.getInstance(context, "7").createMessage(page, "7");
        MessageAdapter adapter = new MessageAdapter(context, "7", conversation(), new RecyclerView(context), new SwipeRefreshLayout(context));
        List<Integer> types = new ArrayList<>();
        // Trace: row 0 is headed as the first row (1); 23:50 shares its day (0); 00:10 starts a
        // new day (1); the 00:20 event shares it (2); the unsent message gets no header (0); the
        // 09:50 event, on that same day, is still headed (3) because it follows the row without
        // sent_at.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        // 1: message with a day header, 0: message, 2: event, 3: event with a day header.
        assertEquals("[1, 0, 1, 2, 0, 3]", types.toString());

        Calendar day = Calendar.getInstance();
        assertEquals("Today", RealtiveTimeUtil.getMeWhichDay(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Yesterday", RealtiveTimeUtil.getMeWhichDay(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_MONTH, -2);
        // Three days back the day is named by its weekday. The expected text uses the same pattern
        // and default locale as the code under test.
        assertEquals(new SimpleDateFormat("EEEE").format(day.getTime()), RealtiveTimeUtil.getMeWhichDay(day.getTimeInMillis()));
        day.add(Calendar.YEAR, -1);
        // A further year back, the full date is given instead.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(day.getTime()), RealtiveTimeUtil.getMeWhichDay(day.getTimeInMillis()));
        // The inbox's relative time counts months with their year too.
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        // A time exactly one calendar year back reads "1 year ago".
        assertEquals("1 year ago", RealtiveTimeUtil.getRelativeTime(yearAgo.getTimeInMillis(), 1));
    }

    @Test
    public void aKeyAfterAKeylessHolderGetsItsOwnAndOnePastTheEndAppends() throws Exception {
        // A holder made with a null key first must not absorb the "7" holder, which rows("7") then
        // shows holds only its own rows.
        ConversationDataHolder.getInstance(context, null);
        ConversationDataHolder holder = ConversationDataHolder.getInstance(context, "7");
        holder.createMessage(new JSONArray().put(new JSONObject().put("id", "t0")), "7");
        // On a one-row list, position 2 still appends t1 after t0, and addMessage returns 2.
        assertEquals(2, holder.addMessage(new JSONObject().put("id", "t1"), 2));
        assertEquals("[t0 -, t1 -]", rows("7"));
    }

    @Test
    public void aSubscribersAboutShowsTheEmailItsPropertiesHold() throws Exception {
        // The app-wide subscriber profile list is initialised before the adapter is built.
        MessengerApp.initiateSubscriberProfileList();
        JSONObject profile = new JSONObject().put("properties", new JSONObject().put("email", "ana@example.com"));
        ProfileSectionAdapter adapter = new ProfileSectionAdapter(context, profile, false, true);
        ProfileSectionAdapter.ProfileSectionViewHolder row = (ProfileSectionAdapter.ProfileSectionViewHolder) adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Binding position 5 of a view-type-0 row shows the email found under properties, not at
        // the top level of the profile.
        adapter.onBindViewHolder(row, 5);
        assertEquals("ana@example.com", row.value.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject conversation() throws Exception {
        JSONObject subscriber = new JSONObject().put("id", "501").put("uid", "ana").put("display_name", "Ana").put("is_visitor", false);
        // root_content and sent_at become the root row that the paging test expects on top of a
        // last page.
        return new JSONObject().put("id", "7").put("conversation_key", "7").put("root_content", "Root").put("sent_at", 10)
                .put("sender_type", "subscriber").put("status", "open").put("assign_to", "all").put("subscriber", subscriber);
    }

    /** A page as the back end answers it: the messages newest first, and the key of the next page or null. */
    private static String page(String lastKey, String... newestFirst) throws Exception {
        JSONArray messages = new JSONArray();
        for (String content : newestFirst) {
            messages.put(new JSONObject().put("id", content).put("content", content).put("is_message", true));
        }
        // JSONObject.NULL rather than a Java null, because put with null removes the key instead
        // of writing a JSON null.
        Object key = lastKey == null ? JSONObject.NULL : new JSONObject().put("id", lastKey).put("sent_at", 5);
        return new JSONObject().put("messages", messages).put("last_evaluated_key", key).toString();
    }

    private static JSONObject row(boolean message, long sentAt) throws Exception {
        // Every row has content x and event_type resolved, so one shape serves as either message
        // or event and only is_message differs.
        JSONObject row = new JSONObject().put("is_message", message).put("content", "x").put("event_type", "resolved");
        // sentAt 0 leaves sent_at out, which is how a message not yet sent is built.
        return sentAt == 0 ? row : row.put("sent_at", sentAt);
    }

    /** Each held row as its id (or content) and sent_at. */
    private String rows(String key) {
        List<String> rows = new ArrayList<>();
        for (JSONObject row : ConversationDataHolder.getInstance(context, key).getMessageList()) {
            // Rows without an id (the root, events) fall back to content and then to "-", and a
            // missing sent_at also shows "-".
            rows.add(row.optString("id", row.optString("content", "-")) + " " + row.optString("sent_at", "-"));
        }
        return rows.toString();
    }

    private static String posted(JSONObject request) {
        // The request goes in as a quoted JSON string inside postRequest, not as a nested object.
        return "{\"postRequest\":" + JSONObject.quote(request.toString()) + "}";
    }

    private void signedIn() throws Exception {
        JSONObject sender = new JSONObject().put("id", "2").put("type", "user").put("display_name", "Alex Demo").put("avatar_url", "");
        // Stored in the shape of a sign-in response, with the user under sender and id 2.
        UserCredentialsUtil.getInstance(context).storeUserDetails(new JSONObject().put("sender", sender).toString());
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so idling the main looper
        // runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
