/*
 * UI tests for the Inbox screen, run under Robolectric against the AppUnderTest rule, which signs
 * in, serves the app's calls and polls with waitFor. The helpers read the inbox adapter's item
 * count, the open holder's ids, the registered local broadcast receivers and the rows on screen.
 * They also pick drawer items, tap rows and trigger a pull to refresh. Each test signs in, starts
 * at the splash screen and waits for the open inbox's first page. It then changes data through
 * server calls or injected realtime broadcasts, and checks that the screen and both holders (the
 * open one and the other inbox's) agree.
 */
package inbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import conversation.Message;
import messenger.draranix.com.draranix.R;
import testsupport.AppUnderTest;
import utils.UserCredentialsUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppUnderTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /** Sam Carter's drawer item: team members are sorted by name (Lee Wong 1, Sam Carter 2). */
    private static final int SAM_ITEM = 2;

    /**
     * The rule supplies the server, sign-in and the waitFor polling used by every test.
     */
    @Rule
    public AppUnderTest app = new AppUnderTest();

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.inbox_recycler);
    }

    private static int rows(Activity activity) {
        RecyclerView list = list(activity);
        // -1 while the list or its adapter is not there yet, so waitFor conditions can be polled
        // from the moment the activity starts without a null dereference.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> openIds() {
        List<String> ids = new ArrayList<>();
        // Only the open inbox's holder is read here, not the one getOtherInboxInstance returns for
        // the other inboxes.
        for (JSONObject row : InboxDataHolder.getInstance(RuntimeEnvironment.getApplication()).getInboxList()) {
            ids.add(row.optString("id"));
        }
        return ids;
    }

    /** Signs in, starts the app and waits for the open inbox's first page: 10 rows and the progress row. */
    private ActivityController<Inbox> openInbox() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        waitFor("the open inbox rows", () -> rows(inbox.get()) == 11);
        return inbox;
    }

    /** Every conversation row on screen shows the conversation the holder has at its position. */
    private static void assertShownAsHeld(Inbox inbox, InboxDataHolder holder) {
        RecyclerView list = list(inbox);
        List<JSONObject> held = holder.getInboxList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are compared. Adapter positions outside the held
            // list, such as the progress row or a row being removed, are skipped.
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            int at = row.getAdapterPosition();
            if (at >= 0 && at < held.size()) {
                assertEquals("row " + at, held.get(at).optJSONObject("subscriber").optString("display_name"), text(row.itemView, R.id.senderName));
            }
        }
    }

    /** The receivers registered for this local broadcast. */
    @SuppressWarnings("unchecked")
    private static int receivers(String action) throws Exception {
        // LocalBroadcastManager keeps its receivers per action in the private mActions map. An
        // action with no entry counts as zero receivers.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> entries = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        return entries == null ? 0 : entries.size();
    }

    private static void pick(Inbox inbox, int itemId) {
        ((NavigationView) inbox.findViewById(R.id.drawer)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Row coordinates are relative to the list, so dispatching at the row's centre hits that
        // row.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make the list handle a click on the
        // row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A call Sam Carter makes from his own device. */
    private String asSam(String path, String body) throws Exception {
        // Signs in as the second team member to get a token, then sends the call under that
        // account. The change therefore comes from another session, and the app is not told of it.
        String signIn = "{\"user\":{\"email\":\"sam@messenger.test\",\"password\":\"sam-password\"}}";
        String token = new JSONObject(app.call("POST", "/201507/signin", signIn, null, null)).getString("X-User-Token");
        return app.call("POST", path, body, "sam@messenger.test", token);
    }

    @Test
    public void firstLoadFetchesUserDetailsAndShowsTheOpenInbox() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("userDetails");
        filter.addAction("teamMembers");
        filter.addAction("countDetails");
        // Registered before the app starts, so the first three broadcasts are caught in the order
        // they are sent.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Inbox inbox = openInbox().get();
        assertEquals(Arrays.asList("userDetails", "teamMembers", "countDetails"), broadcasts.subList(0, 3));
        UserCredentialsUtil user = UserCredentialsUtil.getInstance(inbox);
        // Member ids come in the order the drawer lists the members.
        assertEquals(Arrays.asList("4", "3"), new ArrayList<>(user.getTeamMembers().keySet()));
        JSONObject counts = user.getCountDetails();
        // Checks the open, mine and resolved totals, then the count for each member, keyed by
        // member id.
        assertEquals("9 2 3 1 1", counts.getInt("open") + " " + counts.getInt("mine") + " " + counts.getInt("resolved")
                + " " + counts.getInt("3") + " " + counts.getInt("4"));

        // Latest first: 1002 (customer waiting), 1001, 1004, 1003 (reply delivered), 1006, 1005 (reply opened).
        RecyclerView list = list(inbox);
        View waiting = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Visitor #4821", text(waiting, R.id.senderName));
        assertEquals("Hello, is anyone there? I have a question about pricing.", text(waiting, R.id.latestMsg));
        assertTrue(text(waiting, R.id.eventStatus).endsWith(" ago"));
        // The status line of the conversation where the customer is waiting is coloured, and it
        // gives a relative time that ends in " ago".
        assertEquals(Color.parseColor("#673AB7"), ((TextView) waiting.findViewById(R.id.eventStatus)).getCurrentTextColor());
        ImageView delivered = (ImageView) list.getLayoutManager().findViewByPosition(3).findViewById(R.id.repliedTag);
        assertEquals(R.mipmap.double_tick_gray, shadowOf(delivered.getDrawable()).getCreatedFromResId());
        list.scrollToPosition(5);
        // Idling the main looper for 100 ms lets the list bind position 5 before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView opened = (ImageView) list.getLayoutManager().findViewByPosition(5).findViewById(R.id.repliedTag);
        assertEquals(R.mipmap.double_tick_blue, shadowOf(opened.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRefusedUserDetailsFetchShowsTheConnectivityMessage() throws Exception {
        // A stored token the server refuses makes the user details fetch fail. The screen must
        // then show the connectivity message and hide the progress view.
        UserCredentialsUtil.getInstance(RuntimeEnvironment.getApplication()).storeLoginValidation(AppUnderTest.DEMO_EMAIL, "stale-token");
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        TextView message = (TextView) inbox.get().findViewById(R.id.message);
        waitFor("the connectivity message", () -> message.getText().toString()
                .equals("Looks like you're having connectivity issues. Check and try again?"));
        assertEquals(View.GONE, inbox.get().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void drawerShowsUserTeamCountsAndTheNewMineBadge() throws Exception {
        Inbox inbox = openInbox().get();
        NavigationView drawer = (NavigationView) inbox.findViewById(R.id.drawer);
        assertEquals("Alex Demo", text(drawer.getHeaderView(0), R.id.navHeaderName));
        assertEquals("demo@messenger.test", text(drawer.getHeaderView(0), R.id.navHeaderEmail));
        List<String> titles = new ArrayList<>();
        Menu menu = drawer.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Open (9)", "Mine (2)", "Resolved (3)", "Lee Wong (1)", "Sam Carter (1)", "Settings"), titles);

        // A customer writes again in 1017, which is assigned to the user and was answered.
        app.call("POST", "/widget/conversations/1017/messages", "{\"content\":\"One more thing\"}", null, null);
        // A customer message in a conversation of the user's raises the badge value to 3. Picking
        // Mine resets it to 0.
        waitFor("the new mine count", () -> inbox.drawerUtil.myCountIncreasedTo == 3);
        assertEquals("Mine (3)", menu.findItem(R.id.inbox_mine).getTitle().toString());
        pick(inbox, R.id.inbox_mine);
        assertEquals(0, inbox.drawerUtil.myCountIncreasedTo);
    }

    @Test
    public void otherInboxesLoadWithTheirTitleAndBackReturnsToOpen() throws Exception {
        Inbox inbox = openInbox().get();
        TextView title = (TextView) inbox.findViewById(R.id.toolbar_title);
        Menu menu = ((NavigationView) inbox.findViewById(R.id.drawer)).getMenu();
        int[] items = {R.id.inbox_mine, SAM_ITEM, R.id.inbox_resolved};
        String[] titles = {"Mine", "Sam Carter", "Resolved"};
        // Expected adapter counts for Mine, the second member's inbox and Resolved, in the order
        // of items.
        int[] sizes = {3, 2, 3};
        for (int i = 0; i < items.length; i++) {
            pick(inbox, items[i]);
            int size = sizes[i];
            waitFor(titles[i] + " rows", () -> rows(inbox) == size);
            assertEquals(titles[i], title.getText().toString());
            // Back from any other inbox must restore the Open title, check the Open item and show
            // its first page of 11 again.
            inbox.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Open", title.getText().toString());
            assertTrue(menu.findItem(R.id.inbox_open).isChecked());
            assertEquals(11, rows(inbox));
        }
    }

    @Test
    public void pullToRefreshReloadsTheVisibleAndTheOpenList() throws Exception {
        ActivityController<Inbox> screen = openInbox();
        Inbox inbox = screen.get();
        pick(inbox, R.id.inbox_mine);
        waitFor("the mine rows", () -> rows(inbox) == 3);
        // Sam assigns the top open conversation to the user; no event tells the app.
        asSam("/inbox/conversations/1002/assign", "{\"assign_to\":\"2\"}");
        SwipeRefreshLayout swipe = pullToRefresh(inbox);
        // The pull must refresh both the list on screen (Mine grows to 4) and the open holder
        // (1002 leaves it).
        waitFor("the refreshed lists", () -> rows(inbox) == 4 && !openIds().contains("1002"));
        assertFalse(swipe.isRefreshing());
        assertEquals("1002", InboxDataHolder.getOtherInboxInstance(inbox).getInboxList().get(0).getString("id"));

        // The app leaves and comes back while the network is down; a pull once it is up again still ends.
        ConnectivityManager network = (ConnectivityManager) inbox.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = network.getActiveNetworkInfo();
        // The activity stops and comes back while there is no active network. The network is then
        // restored before the next assignment and pull.
        screen.pause().stop();
        shadowOf(network).setActiveNetworkInfo(null);
        screen.restart().resume();
        shadowOf(network).setActiveNetworkInfo(up);
        asSam("/inbox/conversations/1001/assign", "{\"assign_to\":\"2\"}");
        pullToRefresh(inbox);
        // The spinner must also stop, which shows that a pull after the return still runs to its
        // end.
        waitFor("the lists refreshed after the return", () -> rows(inbox) == 5 && !openIds().contains("1001") && !swipe.isRefreshing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfEveryInbox() throws Exception {
        // Nine more conversations for the user, for Sam and for Resolved: each list then spans two pages.
        for (String to : new String[] {"2", "3", "resolved"}) {
            for (int i = 0; i < 9; i++) {
                // Each conversation is started from the widget endpoint without credentials. It is
                // then assigned or resolved under the second member's account.
                String id = new JSONObject(app.call("POST", "/widget/conversations", "{\"content\":\"Hi " + i + "\"}", null, null)).getString("id");
                String body = to.equals("resolved") ? "{\"resolved_by\":\"3\"}" : "{\"assign_to\":\"" + to + "\"}";
                asSam("/inbox/conversations/" + id + (to.equals("resolved") ? "/resolve" : "/assign"), body);
            }
        }
        Inbox inbox = openInbox().get();
        // 0 means no drawer pick, so the first round pages the open inbox.
        int[] items = {0, R.id.inbox_mine, SAM_ITEM, R.id.inbox_resolved};
        int[] totals = {14, 12, 11, 12};
        for (int i = 0; i < items.length; i++) {
            if (items[i] != 0) {
                pick(inbox, items[i]);
            }
            // The first page: 10 rows and the progress row.
            waitFor("the first page", () -> rows(inbox) == 11);
            List<String> told = new ArrayList<>();
            // The observer is registered only after the first page is shown, so it records only
            // the changes that paging makes.
            list(inbox).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int start, int count) {
                    told.add("removed " + start + " " + count);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    told.add("inserted " + start + " " + count);
                }
            });
            // Scrolling far past the end brings the progress row into view, which asks for the
            // next page.
            list(inbox).scrollBy(0, 100000);
            waitFor("the page told", () -> told.size() == 2);
            int total = totals[i];
            waitFor("the last page", () -> rows(inbox) == total);
            // The list is told: the progress row at 10 went, and the page's rows came at 10.
            assertEquals(Arrays.asList("removed 10 1", "inserted 10 " + (total - 10)), told);
            if (items[i] == R.id.inbox_mine) {
                // After a pull to refresh, Mine pages again.
                pullToRefresh(inbox);
                waitFor("the refreshed first page", () -> rows(inbox) == 11);
                // Scrolling back to the top and down again brings the end back into view, so the
                // refreshed list must page once more.
                list(inbox).scrollBy(0, -100000);
                list(inbox).scrollBy(0, 100000);
                waitFor("the last page after the refresh", () -> rows(inbox) == total);
            }
        }
    }

    /** A pull ends in the layout's refresh listener, after an animation Robolectric does not run. */
    private static SwipeRefreshLayout pullToRefresh(Inbox inbox) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) inbox.findViewById(R.id.inboxSwipeRefreshLayout);
        // setRefreshing only shows the spinner. The listener, read by reflection from the private
        // mListener field, is then called directly to start the reload.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    @Test
    public void searchFiltersOpenConversationsByNameAndOpensTheTappedOne() throws Exception {
        Inbox inbox = openInbox().get();
        inbox.findViewById(R.id.action_search).performClick();
        InboxSearch search = AppUnderTest.follow(inbox, InboxSearch.class).get();
        RecyclerView results = (RecyclerView) search.findViewById(R.id.searchRecycler);
        EditText field = (EditText) search.findViewById(R.id.searchField);
        // The query differs in case from the shown name, and it must still match the one
        // conversation.
        field.setText("OKAFOR");
        waitFor("the filtered rows", () -> results.getAdapter().getItemCount() == 1
                && results.getAdapter().getItemViewType(0) != InboxAdapter.INBOX_MESSAGE);
        assertEquals("Ben Okafor", text(results.getLayoutManager().findViewByPosition(0), R.id.senderName));
        tap(results, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(Message.class.getName(), opened.getComponent().getClassName());
        // Tapping the result opens Message and passes the conversation's key as
        // parsedConversationKey.
        assertEquals("1004", opened.getStringExtra("parsedConversationKey"));

        field.setText("nobody by this name");
        waitFor("no rows", () -> results.getAdapter().getItemViewType(0) == InboxAdapter.INBOX_MESSAGE);
        assertEquals(1, results.getAdapter().getItemCount());
    }

    @Test
    public void aResolveEventRemovesItsRowAndOneForAnUnlistedConversationRemovesNothing() throws Exception {
        Inbox inbox = openInbox().get();
        asSam("/inbox/conversations/1004/resolve", "{\"resolved_by\":\"3\"}");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(inbox);
        JSONObject resolved = new JSONObject().put("conversation", app.server.conversation("1004"));
        // The server resolves 1004 first. The test then sends the realtime event itself, carrying
        // the conversation as the server now holds it.
        broadcasts.sendBroadcast(new Intent("client-resolve-conversation").putExtra("message", resolved.toString()));
        waitFor("the removed row", () -> rows(inbox) == 10 && !openIds().contains("1004"));
        List<String> before = openIds();

        JSONObject elsewhere = new JSONObject().put("conversation", new JSONObject().put("id", "9999").put("assign_to", "all"));
        // An event for a conversation that is not listed, assigned to all, must leave the ids and
        // the 10 rows unchanged.
        broadcasts.sendBroadcast(new Intent("client-resolve-conversation").putExtra("message", elsewhere.toString()));
        // Idling runs the receiver before the lists are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, openIds());
        assertEquals(10, rows(inbox));

        // The same in the user's own inbox: its rows stay as they are.
        pick(inbox, R.id.inbox_mine);
        waitFor("the mine rows", () -> rows(inbox) == 3);
        // Assigned to the user's id, as in the assign calls above, so it targets Mine, where the
        // conversation is not listed either.
        JSONObject notMine = new JSONObject().put("conversation", new JSONObject().put("id", "9999").put("assign_to", "2"));
        broadcasts.sendBroadcast(new Intent("client-resolve-conversation").putExtra("message", notMine.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(inbox));
        assertShownAsHeld(inbox, InboxDataHolder.getOtherInboxInstance(inbox));
    }

    @Test
    public void eventsBeforeTheOpenListIsMadeLeaveItToTheFirstFetch() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        // The unassign happens before the app starts, so the first fetch already reflects it.
        asSam("/inbox/conversations/1017/unassign", "{\"unassigned_from\":\"2\",\"unassigned_by\":3}");
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        // Realtime events that come while the inbox still loads.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(inbox.get());
        JSONObject lead = new JSONObject().put("visitor_key", "v-4821").put("lead_key", "nia@example.com");
        // These broadcasts arrive while the open list is still loading. The first page must still
        // show exactly what the holder holds.
        broadcasts.sendBroadcast(new Intent("onVisitorEmailCaptured").putExtra("message", lead.toString()));
        JSONObject unassigned = new JSONObject().put("unassigned_from", "2").put("conversation", app.server.conversation("1017"));
        broadcasts.sendBroadcast(new Intent("client-unassign-conversation").putExtra("message", unassigned.toString()));
        waitFor("the open inbox rows", () -> rows(inbox.get()) == 11);
        assertShownAsHeld(inbox.get(), InboxDataHolder.getInstance(inbox.get()));
    }

    @Test
    public void aMineRowMovesOnceAndARotationLeavesOneOfEachListAndNoOldReceiver() throws Exception {
        ActivityController<Inbox> inbox = openInbox();
        pick(inbox.get(), R.id.inbox_mine);
        waitFor("the mine rows", () -> rows(inbox.get()) == 3);
        // A customer writes again in the last Mine conversation: it moves to the top, and every row shows its own.
        app.call("POST", "/widget/conversations/1017/messages", "{\"content\":\"One more thing\"}", null, null);
        // The new customer message must move 1017 to the top of Mine's holder, and each row on
        // screen must follow its conversation.
        waitFor("1017 on top", () -> InboxDataHolder.getOtherInboxInstance(inbox.get()).getInboxList().get(0).optString("id").equals("1017"));
        assertShownAsHeld(inbox.get(), InboxDataHolder.getOtherInboxInstance(inbox.get()));

        // recreate destroys the activity and builds a new one, as a rotation does.
        inbox.recreate();
        waitFor("the open rows after the rotation", () -> rows(inbox.get()) == 11);
        // Only the new open list listens; the old screen's lists let go.
        assertEquals(1, receivers("client-typing"));
        assertEquals(0, receivers("other"));
        pick(inbox.get(), R.id.inbox_mine);
        waitFor("the mine rows after the rotation", () -> rows(inbox.get()) == 3);
    }
}
