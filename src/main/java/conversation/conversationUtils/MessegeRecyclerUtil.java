/*
 * Keeps one shared object per conversation key that sets up the message list's RecyclerView,
 * swipe-to-refresh layout, layout manager and MessageAdapter, then forwards insert, remove, change
 * and full-refresh notices to that adapter. getInstance builds a new object only when none exists
 * or a non-null key differs from the stored static key, and releaseInstance drops it when its
 * context matches. initializeRecycler must run first, because every notify method does nothing
 * while the adapter is null.
 */
package conversation.conversationUtils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import conversation.ConversationDataHolder;
import conversation.MessageAdapter;
import conversation.MessageLinearLayoutManager;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONObject;

import utils.RecyclerVerticalSpaceDecoration;

public class MessegeRecyclerUtil {

    private Context context;
    private RecyclerView messageRecycler;
    private MessageAdapter messageAdapter;
    private SwipeRefreshLayout messageSwipeRefreshLayout;
    /**
     * Static, so the object and its key outlive any one screen until releaseInstance or a key
     * change replaces them.
     */
    private static MessegeRecyclerUtil instance;
    private static String conversationKey;

    private MessegeRecyclerUtil(Context context, String conversationKey) {
        this.context = context;
        MessegeRecyclerUtil.conversationKey = conversationKey;
    }

    public static MessegeRecyclerUtil getInstance(Context context, String convoKey) {

        // A null key reuses whatever exists; calling with key "A" then "B" builds a new object,
        // while "A" again returns the same one with its first context.
        if (instance == null || (convoKey != null && !convoKey.equals(conversationKey)))
            instance = new MessegeRecyclerUtil(context, convoKey);

        return instance;
    }

    /**
     * Forgets the shared instance when it was built for this screen, so a closed screen's views
     * and adapter are not kept.
     */
    public static void releaseInstance(Context context) {
        if (instance != null && instance.context == context)
            instance = null;
    }

    public void initializeRecycler(View view, final String conversationKey, JSONObject chosenConversation) {
        messageRecycler = (RecyclerView) view.findViewById(R.id.message_recycler);
        messageSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.loadMoreMessages);
        messageSwipeRefreshLayout.setColorSchemeColors(Color.parseColor("#673AB7"));
        messageSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With the network up, the adapter's swipeToRefresh flag is cleared before
                // loading; refreshRecycler sets it back to true.
                boolean networkAvail = false;
                if (Constants.isNetworkAvailable(context)) {
                    networkAvail = true;
                    messageAdapter.swipeToRefresh = false;
                }
                // Older messages are requested only while the data holder reports a non-null last
                // evaluated key.
                if (ConversationDataHolder.getInstance(context, conversationKey).getMessageLastEvaluatedKey() != null)
                    messageAdapter.downloadMoreContent(networkAvail);
            }
        });
        messageRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator) messageRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        MessageLinearLayoutManager layoutManager = new MessageLinearLayoutManager(context);
        // Stacking from the end fills the list from the bottom, as a chat expects.
        layoutManager.setStackFromEnd(true);
        layoutManager.setExceptionHandler(exceptionHandler);
        messageRecycler.setLayoutManager(layoutManager);
        messageRecycler.addItemDecoration(new RecyclerVerticalSpaceDecoration(20));
        messageAdapter = new MessageAdapter(context, conversationKey, chosenConversation, messageRecycler, messageSwipeRefreshLayout);
        messageRecycler.setAdapter(messageAdapter);
    }

    /**
     * Built when the object is constructed, on the creating thread's Looper; any message from the
     * layout manager makes the adapter redraw every row.
     */
    protected Handler exceptionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            messageAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The adapter reloads its list before the insert notice so its item count already includes the
     * new row.
     */
    public void notifyItemAdded(int position) {
        if (messageAdapter != null) {
            messageAdapter.updateMessageList();
            messageAdapter.notifyItemInserted(position);
            messageAdapter.scrollDownTheChat();
        }
    }

    public void notifyItemRemoved(int position) {

        if (messageAdapter != null) {
            messageAdapter.updateMessageList();
            messageAdapter.notifyItemRemoved(position);
            messageAdapter.scrollDownTheChat();
        }

    }

    public void updateRecycler(int updatedPosition) {
        if (messageAdapter != null) {
            messageAdapter.updateMessageList();
            messageAdapter.notifyItemChanged(updatedPosition);
            messageAdapter.scrollDownTheChat();
        }
    }

    /**
     * Order matters: the data holder is reloaded before the list and last evaluated key are read
     * from it, and only then are all rows redrawn.
     */
    public void refreshRecycler() {

        if (messageAdapter != null) {
            messageAdapter.updateConversationDataHolder();
            messageAdapter.updateMessageList();
            messageAdapter.updateMessageLastEvaluatedKey();
            messageAdapter.notifyDataSetChanged();
            messageAdapter.swipeToRefresh = true;
        }

    }

    public boolean isRecyclerInitialized() {
        if (messageRecycler != null && messageAdapter != null)
            return true;
        else
            return false;
    }
}
