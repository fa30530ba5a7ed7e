package inbox;

import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import messenger.draranix.com.draranix.R;
import testsupport.AppUnderTest;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public AppUnderTest app = new AppUnderTest();

    @Test
    public void firstLoadFetchesUserDetailsAndShowsTheOpenInbox() throws Exception {
        app.signIn(AppUnderTest.DEMO_EMAIL, AppUnderTest.DEMO_PASSWORD);
        ActivityController<Inbox> inbox = AppUnderTest.startAtSplash(Inbox.class);
        AppUnderTest.waitFor("the open inbox rows", () -> {
            RecyclerView list = (RecyclerView) inbox.get().findViewById(R.id.inbox_recycler);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        assertTrue(InboxDataHolder.getInstance(inbox.get()).getInboxList().size() > 1);
    }
}
