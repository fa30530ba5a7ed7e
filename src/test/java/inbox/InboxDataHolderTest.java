package inbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the inbox holder that the lists, paging and realtime updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class InboxDataHolderTest {
    private InboxDataHolder holder;

    @Before
    public void freshHolder() {
        InboxDataHolder.getInstance(RuntimeEnvironment.getApplication()).clearInboxDataHolder();
        holder = InboxDataHolder.getInstance(RuntimeEnvironment.getApplication());
    }

    private static JSONObject row(String id) throws JSONException {
        return new JSONObject().put("id", id).put("conversation_key", id).put("sender_type", "subscriber");
    }

    private static JSONArray rows(String... ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            array.put(row(id));
        }
        return array;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (JSONObject row : holder.getInboxList()) {
            ids.add(row.optString("id"));
        }
        return ids;
    }

    private int position(String id) {
        return holder.getTypingStatusMap().get(id).optInt("position");
    }

    @Test
    public void pagesAppendAfterTheHeldRowsAndTheLastKeyFollowsThePage() throws Exception {
        holder.createInbox(rows("a", "b"));
        holder.addLastEvaluatedKey(new JSONObject().put("id", "b").put("last_sent_at", 5));
        holder.updateInboxListOnNewMessage(rows("c", "d"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), ids());
        assertEquals(3, position("d"));
        assertEquals("b", holder.getInboxLastEvaluatedKey().getString("id"));
        holder.addLastEvaluatedKey(null);
        assertNull(holder.getInboxLastEvaluatedKey());
        // An insert inside 0..size goes there; -1 or past the end appends.
        assertEquals(5, holder.addToInbox(row("x"), 1));
        assertEquals(6, holder.addToInbox(row("y"), -1));
        assertEquals(7, holder.addToInbox(row("z"), 42));
        assertEquals(Arrays.asList("a", "x", "b", "c", "d", "y", "z"), ids());
    }

    @Test
    public void aNewMessageMovesACustomerRowToTopUpdatesATeamRowInPlaceAndAddsAnUnknownOne() throws Exception {
        holder.createInbox(rows("a", "b", "c"));
        JSONObject status = holder.updateInboxListOnNewMessage(row("c").put("pusher_sender_type", "subscriber"));
        assertEquals(2, status.getInt("removed"));
        assertEquals(Arrays.asList("c", "a", "b"), ids());
        assertEquals(0, position("c"));
        assertEquals(2, position("b"));
        assertFalse(holder.getInboxList().get(0).has("pusher_sender_type"));

        status = holder.updateInboxListOnNewMessage(row("b").put("pusher_sender_type", "user").put("last_content", "hi"));
        assertEquals(2, status.getInt("updated"));
        assertEquals("hi", holder.getInboxList().get(2).getString("last_content"));

        status = holder.updateInboxListOnNewMessage(row("n").put("pusher_sender_type", "subscriber"));
        assertEquals(0, status.getInt("added"));
        assertEquals(Arrays.asList("n", "c", "a", "b"), ids());
        assertEquals(3, position("b"));
    }

    @Test
    public void typingStatusFollowsItsRowWhenRowsAreRemovedOrAdded() throws Exception {
        holder.createInbox(rows("a", "b", "c"));
        assertEquals(2, holder.updateTypingStatus("c", 1, "-1"));
        assertEquals(2, holder.updateTypingStatus("c", 1, "3"));
        holder.removeResolvedOrUnResolvedMessages("a");
        // The next event for "c" is told the row's new place.
        assertEquals(1, holder.updateTypingStatus("c", 0, "3"));
        JSONArray typing = holder.getTypingStatusMap().get("c").getJSONArray("typingStatus");
        assertEquals(1, typing.length());
        assertEquals("-1", typing.getString(0));
        holder.addResolvedOrUnresolvedMessages(row("z"));
        assertEquals(2, holder.updateTypingStatus("c", 0, "-1"));
        assertTrue(holder.getTypingStatusMap().get("c").isNull("typingStatus"));
        assertEquals(-1, holder.updateTypingStatus("gone", 1, "-1"));
    }

    @Test
    public void removeGivesThePositionOrMinusOneAndAddPutsTheRowOnTop() throws Exception {
        holder.createInbox(rows("a", "b", "c"));
        assertEquals(-1, holder.removeResolvedOrUnResolvedMessages("nope"));
        assertEquals(3, holder.getInboxList().size());
        assertEquals(1, holder.removeResolvedOrUnResolvedMessages("b"));
        assertEquals(Arrays.asList("a", "c"), ids());
        assertFalse(holder.getTypingStatusMap().containsKey("b"));
        assertEquals(3, holder.addResolvedOrUnresolvedMessages(row("b")));
        assertEquals(Arrays.asList("b", "a", "c"), ids());
        assertEquals(2, position("c"));
    }
}
