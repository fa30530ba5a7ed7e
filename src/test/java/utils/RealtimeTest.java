package utils;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import inbox.Inbox;
import inbox.InboxDataHolder;
import messenger.draranix.com.draranix.R;
import testsupport.AppUnderTest;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    @Rule
    public AppUnderTest app = new AppUnderTest();

    @org.junit.Before
    public void tmpFix() throws Exception {
        java.lang.reflect.Field f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mLock");
        f.setAccessible(true);
        if (f.get(null) == null) f.set(null, new Object());
    }

    @Test
    public void scratch() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        long t0 = System.currentTimeMillis();
        AppUnderTest.waitFor("up", () -> PusherUtils.getPusherInstance(inbox.get()).getPusherConnectionState()
                && InboxDataHolder.getInstance(inbox.get()).getInboxList().size() > 1);
        System.out.println("XX up after " + (System.currentTimeMillis() - t0));
        RecyclerView list = (RecyclerView) inbox.get().findViewById(R.id.inbox_recycler);
        System.out.println("XX children " + list.getChildCount() + " h=" + list.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        System.out.println("XX children " + list.getChildCount() + " h=" + list.getHeight());
        app.call("POST", "/widget/conversations/1005/messages", "{\"content\":\"Still there?\"}", null, null);
        AppUnderTest.waitFor("moved", () -> InboxDataHolder.getInstance(inbox.get()).getInboxList().get(0).optString("id").equals("1005"));
        System.out.println("XX row0 " + InboxDataHolder.getInstance(inbox.get()).getInboxList().get(0));
        System.out.println("XX vh0 " + list.findViewHolderForAdapterPosition(0) + " children " + list.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        System.out.println("XX vh0 " + list.findViewHolderForAdapterPosition(0));
    }
}
