/*
 * Builds the inbox's navigation drawer from stored account data held by UserCredentialsUtil.
 * setUpDrawer creates the toggle with a badged hamburger icon, setUpUserDetails fills the header,
 * setUpTeamMembers adds one menu item per team member, and setMenuCounter shows the counts and
 * registers a receiver that rereads them on each later "countDetails" broadcast. The shared
 * baseTitles map keeps each item's plain title, so each count update replaces the bracketed suffix
 * instead of adding another. setUpDrawer must run before any badge can appear, because
 * setCountOnHamburger does nothing while hamburger is null.
 */
package utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;
import java.util.Map;

import messenger.draranix.com.draranix.ImageTransform;
import messenger.draranix.com.draranix.R;

import org.json.JSONObject;

/**
 * Inbox's navigation drawer: the DrawerLayout and its toggle on the toolbar, the header with the
 * user's name, email and avatar, one menu item per team member (id = 1-based position in
 * getTeamMembers() order), the unreplied counts on the items (refreshed on each local
 * "countDetails" broadcast) and a badge on the hamburger icon with the new "mine" count.
 */
public class NavigationDrawerUtil {

    private static final String TAG = "NavigationDrawerUtil";

    public NavigationView navigationView;
    /** The "mine" count shown on the hamburger; set when the mine count rises, 0 shows nothing. */
    public int myCountIncreasedTo;

    private Activity activity;
    private View root;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private BadgeDrawerArrowDrawable hamburger;

    // The items' own titles, before a count is appended.
    private SparseArray<CharSequence> baseTitles = new SparseArray<>();
    /**
     * Number of team member items now in the menu; their ids run from 1 to this value.
     * setUpTeamMembers removes exactly that range before adding the new set, and showCounts skips
     * members beyond it, because their items were never added.
     */
    private int teamMemberItems;
    /**
     * -1 means no mine count has been seen yet, so the first count received only sets the baseline
     * and never raises the badge.
     */
    private int lastMineCount = -1;
    /**
     * Keeps countReceiver from being registered twice, and tells setUpTeamMembers whether counts
     * should be refreshed at once.
     */
    private boolean counterRegistered;

    /**
     * Registered by setMenuCounter for local "countDetails" broadcasts; it ignores the intent's
     * contents and rereads the stored counts.
     */
    private BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCounts();
        }
    };

    /**
     * Only stores the references; no views are looked up until the setUp methods run, so root must
     * contain R.id.drawerLayout by the time setUpDrawer is called.
     */
    public NavigationDrawerUtil(Activity activity, View root, Toolbar toolbar, NavigationView navigationView) {
        this.activity = activity;
        this.root = root;
        this.toolbar = toolbar;
        this.navigationView = navigationView;
    }

    public void setUpDrawer() {
        drawerLayout = (DrawerLayout) root.findViewById(R.id.drawerLayout);
        // The two 0s are the open and close content-description string resources the toggle takes.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, 0, 0);
        // Replaces the toggle's default arrow drawable, so setCountOnHamburger has an icon to draw
        // the count on.
        hamburger = new BadgeDrawerArrowDrawable(toolbar.getContext());
        drawerToggle.setDrawerArrowDrawable(hamburger);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the icon to the drawer's current open or closed state; without it the icon can
        // be wrong until the first drawer event.
        drawerToggle.syncState();
        // Applies any count recorded before the icon existed.
        setCountOnHamburger();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void setUpUserDetails() {
        // Null until user details are stored; the header then keeps its layout's defaults.
        JSONObject userDetails = UserCredentialsUtil.getInstance(activity).getUserDetails();
        if (userDetails == null) {
            return;
        }
        View header = navigationView.getHeaderView(0);
        TextView name = (TextView) header.findViewById(R.id.navHeaderName);
        TextView email = (TextView) header.findViewById(R.id.navHeaderEmail);
        ImageView avatar = (ImageView) header.findViewById(R.id.navHeaderAvatar);

        JSONObject sender = userDetails.optJSONObject("sender");
        // optString gives "" for a missing key, so a sender without a display_name or avatar_url
        // leaves an empty name and falls back to the launcher icon.
        String displayName = sender != null ? sender.optString("display_name") : "";
        String avatarUrl = sender != null ? sender.optString("avatar_url") : "";
        name.setText(displayName);
        email.setText(userDetails.optString("email"));
        if (!avatarUrl.isEmpty()) {
            // Picasso loads the image asynchronously, passes it through ImageTransform, and shows
            // the launcher icon if the load fails.
            Picasso.with(activity)
                    .load(avatarUrl)
                    .error(R.mipmap.launcher_icon)
                    .transform(new ImageTransform(avatar))
                    .into(avatar);
        } else {
            avatar.setImageResource(R.mipmap.launcher_icon);
        }
    }

    /**
     * Replaces the team member items. Each goes into the menu's default group (after Resolved when
     * Settings has a higher orderInCategory, else at the end), checkable like the inbox items.
     */
    public void setUpTeamMembers() {
        // Removes the previous set by id, since items were added with ids 1..teamMemberItems.
        // Their base titles are dropped too, so a new member at the same position gets its own
        // title.
        Menu menu = navigationView.getMenu();
        for (int id = 1; id <= teamMemberItems; id++) {
            menu.removeItem(id);
            baseTitles.remove(id);
        }
        teamMemberItems = 0;

        LinkedHashMap<String, JSONObject> teamMembers = UserCredentialsUtil.getInstance(activity).getTeamMembers();
        if (teamMembers == null) {
            return;
        }
        int position = 0;
        // position is 1-based and doubles as the item id: with members A then B, A gets id 1 and B
        // gets id 2. showCounts relies on the same iteration order to match counts to ids.
        for (Map.Entry<String, JSONObject> entry : teamMembers.entrySet()) {
            position++;
            String displayName = entry.getValue().optString("display_name");
            MenuItem item = menu.add(Menu.NONE, position, Menu.NONE, displayName);
            item.setCheckable(true);
            // Exclusive checking unchecks the other items in the same group, as the inbox items
            // do. Only MenuItemImpl exposes it, so other MenuItem implementations stay plainly
            // checkable.
            if (item instanceof MenuItemImpl) {
                ((MenuItemImpl) item).setExclusiveCheckable(true);
            }
            // Stores the plain name, so later counts are appended to it and not to a title that
            // already carries a count.
            baseTitles.put(position, displayName);
        }
        teamMemberItems = position;
        // New items show no count until refreshed. The refresh runs only once the counter is set
        // up, so this method works before or after setMenuCounter.
        if (counterRegistered) {
            showCounts();
        }
    }

    /**
     * Shows the counts now and on each later local "countDetails" broadcast (registered once).
     */
    public void setMenuCounter() {
        if (!counterRegistered) {
            counterRegistered = true;
            LocalBroadcastManager.getInstance(activity).registerReceiver(countReceiver, new IntentFilter("countDetails"));
        }
        showCounts();
    }

    /**
     * optInt reads a missing key as 0, which shows the bare title.
     */
    private void showCounts() {
        JSONObject counts = UserCredentialsUtil.getInstance(activity).getCountDetails();
        if (counts == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        showCount(menu.findItem(R.id.inbox_open), counts.optInt("open"));
        showCount(menu.findItem(R.id.inbox_mine), counts.optInt("mine"));
        showCount(menu.findItem(R.id.inbox_resolved), counts.optInt("resolved"));

        // Walks the members in the order setUpTeamMembers used, so position n matches item id n;
        // each count is looked up under the member's map key.
        LinkedHashMap<String, JSONObject> teamMembers = UserCredentialsUtil.getInstance(activity).getTeamMembers();
        if (teamMembers != null) {
            int position = 0;
            for (String memberId : teamMembers.keySet()) {
                position++;
                if (position <= teamMemberItems) {
                    showCount(menu.findItem(position), counts.optInt(memberId));
                }
            }
        }

        // The badge takes the new mine count only when it rises above the last one seen, and drops
        // to it when mine falls below the badge. Example: last 3, now 5 gives badge 5; then 2
        // gives badge 2; then 2 again leaves it unchanged. Without a "mine" key, neither the badge
        // nor lastMineCount changes.
        if (counts.has("mine")) {
            int mine = counts.optInt("mine");
            if (lastMineCount != -1 && mine > lastMineCount) {
                myCountIncreasedTo = mine;
            } else if (myCountIncreasedTo > mine) {
                myCountIncreasedTo = mine;
            }
            lastMineCount = mine;
            setCountOnHamburger();
        }
    }

    /**
     * The item's title followed by its count in brackets, or the title alone at 0.
     */
    private void showCount(MenuItem item, int count) {
        // findItem returns null when the menu has no item with that id.
        if (item == null) {
            return;
        }
        // The first time an item is seen, its current title becomes its base. This must happen
        // before its first setTitle here, since afterwards the title carries a count; team member
        // items already have a base from setUpTeamMembers.
        CharSequence base = baseTitles.get(item.getItemId());
        if (base == null) {
            base = item.getTitle();
            baseTitles.put(item.getItemId(), base);
        }
        // Example: base "Open" with count 4 gives "Open (4)"; a count of 0 or less gives "Open".
        item.setTitle(count > 0 ? base + " (" + count + ")" : base);
    }

    /**
     * Public so that callers changing myCountIncreasedTo directly can push it to the icon; does
     * nothing before setUpDrawer.
     */
    public void setCountOnHamburger() {
        if (hamburger != null) {
            hamburger.setCount(myCountIncreasedTo);
        }
    }

    /**
     * The toggle's hamburger with a round count badge at its top end; no badge at 0.
     */
    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect textBounds = new Rect();
        private final float density;
        private int count;

        BadgeDrawerArrowDrawable(Context context) {
            super(context);
            // Density converts the dp sizes used here to pixels: 9dp text and a 7dp badge radius.
            density = context.getResources().getDisplayMetrics().density;
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9 * density);
            textPaint.setFakeBoldText(true);
        }

        void setCount(int count) {
            // Redraws only when the value actually changes.
            if (this.count != count) {
                this.count = count;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // The hamburger or arrow is drawn first, so the badge sits on top of it.
            super.draw(canvas);
            if (count <= 0) {
                return;
            }
            // Caps the text at three characters so it fits the circle: 150 shows "99+".
            String text = count > 99 ? "99+" : String.valueOf(count);
            Rect bounds = getBounds();
            float radius = 7 * density;
            // The circle touches the top and right edges of the bounds. Example: at density 2 with
            // bounds 0..48, the radius is 14 and the centre is (34, 14).
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            canvas.drawCircle(cx, cy, radius, badgePaint);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // CENTER alignment centres the text horizontally on cx; placing the baseline half the
            // measured glyph height below cy centres the glyphs vertically.
            canvas.drawText(text, cx, cy + textBounds.height() / 2f, textPaint);
        }
    }
}
