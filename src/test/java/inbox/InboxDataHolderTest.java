/*
 * Tests the inbox data holder on its own. Each test clears the holder and fills it through
 * createInbox with rows whose id and conversation_key are equal. It then drives paging, realtime
 * messages, typing events and resolve or unresolve calls. The state helper reads the row list and
 * the typing map together, so every comparison also checks that each row's stored typing position
 * moved along with the row.
 */
package inbox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The holder rules that the lists, paging and realtime updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class InboxDataHolderTest {
    private InboxDataHolder holder;

    /**
     * Clearing happens before the holder is taken, so each test starts from an empty list whatever
     * an earlier test left in it.
     */
    @Before
    public void emptyHolder() {
        InboxDataHolder.getInstance(RuntimeEnvironment.getApplication()).clearInboxDataHolder();
        holder = InboxDataHolder.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The id and the conversation key get the same value, so a lookup by either key finds the same
     * row.
     */
    private static JSONObject row(String id) throws Exception {
        return new JSONObject().put("id", id).put("conversation_key", id);
    }

    /** The rows' ids, then each row's stored typing position, e.g. "a b | 0 1". */
    private String state() {
        List<String> ids = new ArrayList<>(), positions = new ArrayList<>();
        for (JSONObject row : holder.getInboxList()) {
            ids.add(row.optString("id"));
            JSONObject typing = holder.getTypingStatusMap().get(row.optString("id"));
            // A row with no typing entry shows as "?", so a missing entry shows up in the compared
            // string instead of throwing.
            positions.add(typing == null ? "?" : typing.optString("position"));
        }
        return String.join(" ", ids) + " | " + String.join(" ", positions);
    }

    @Test
    public void pagesAppendAfterTheHeldRowsAndTheLastKeyFollowsThePage() throws Exception {
        holder.createInbox(new JSONArray().put(row("a")).put(row("b")));
        holder.addLastEvaluatedKey(new JSONObject().put("id", "b"));
        // Two held rows plus a page of two give positions 0 to 3, and the page leaves the stored
        // last key unchanged.
        holder.updateInboxListOnNewMessage(new JSONArray().put(row("c")).put(row("d")));
        assertEquals("a b c d | 0 1 2 3", state());
        assertEquals("b", holder.getInboxLastEvaluatedKey().getString("id"));
        holder.addLastEvaluatedKey(null);
        assertNull(holder.getInboxLastEvaluatedKey());
        // Inside 0..size a row goes there; -1 or past the end appends.
        assertEquals(5, holder.addToInbox(row("x"), 1));
        // After x goes in at 1 there are five rows. y at -1 makes six, and z at 42 makes seven, so
        // the call returns the new size.
        holder.addToInbox(row("y"), -1);
        assertEquals(7, holder.addToInbox(row("z"), 42));
        assertEquals("a x b c d y z", state().split(" \\| ")[0]);
    }

    @Test
    public void aNewMessageMovesACustomerRowToTopUpdatesATeamRowInPlaceAndAddsAnUnknownOne() throws Exception {
        holder.createInbox(new JSONArray().put(row("a")).put(row("b")).put(row("c")));
        // c sat at index 2, so "removed" reports 2. c then goes to the top, and its
        // pusher_sender_type key is not kept in the stored row.
        assertEquals(2, holder.updateInboxListOnNewMessage(row("c").put("pusher_sender_type", "subscriber")).getInt("removed"));
        assertEquals("c a b | 0 1 2", state());
        assertFalse(holder.getInboxList().get(0).has("pusher_sender_type"));
        // After the move b sits at index 2. A team message replaces it there, and the new
        // last_content can be read back at that index.
        JSONObject status = holder.updateInboxListOnNewMessage(row("b").put("pusher_sender_type", "user").put("last_content", "hi"));
        assertEquals(2, status.getInt("updated"));
        assertEquals("hi", holder.getInboxList().get(2).getString("last_content"));
        assertEquals(0, holder.updateInboxListOnNewMessage(row("n").put("pusher_sender_type", "subscriber")).getInt("added"));
        assertEquals("n c a b | 0 1 2 3", state());
    }

    @Test
    public void typingStatusFollowsItsRowWhenRowsAreRemovedOrAdded() throws Exception {
        holder.createInbox(new JSONArray().put(row("a")).put(row("b")).put(row("c")));
        // The returned index is the row's own place in the list, 2 for c, whatever position the
        // caller passes.
        assertEquals(2, holder.updateTypingStatus("c", 1, "-1"));
        assertEquals(2, holder.updateTypingStatus("c", 1, "3"));
        holder.removeResolvedOrUnResolvedMessages("a");
        // The next typing event for "c" gets the row's new place.
        assertEquals(1, holder.updateTypingStatus("c", 0, "3"));
        JSONArray typing = holder.getTypingStatusMap().get("c").getJSONArray("typingStatus");
        assertEquals("1 -1", typing.length() + " " + typing.getString(0));
        holder.addResolvedOrUnresolvedMessages(row("z"));
        // z goes on top, pushing c to index 2. The -1 status then leaves typingStatus null.
        assertEquals(2, holder.updateTypingStatus("c", 0, "-1"));
        assertTrue(holder.getTypingStatusMap().get("c").isNull("typingStatus"));
        // An id with no row returns -1.
        assertEquals(-1, holder.updateTypingStatus("gone", 1, "-1"));
    }

    @Test
    public void removeGivesThePositionOrMinusOneAndAddPutsTheRowOnTop() throws Exception {
        holder.createInbox(new JSONArray().put(row("a")).put(row("b")).put(row("c")));
        // An unknown id removes nothing and gives -1. A known one gives its former index, and its
        // typing entry goes with it.
        assertEquals(-1, holder.removeResolvedOrUnResolvedMessages("nope"));
        assertEquals(1, holder.removeResolvedOrUnResolvedMessages("b"));
        assertEquals("a c | 0 1", state());
        assertFalse(holder.getTypingStatusMap().containsKey("b"));
        // The row goes back in at the top, and the call returns the new size, 3.
        assertEquals(3, holder.addResolvedOrUnresolvedMessages(row("b")));
        assertEquals("b a c | 0 1 2", state());
    }
}
