package inbox;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import messenger.draranix.com.draranix.Constants;

/**
 * LinearLayoutManager for the inbox list. When the adapter's data changed without a matching notify,
 * layout throws IndexOutOfBoundsException; it is caught here and a message is sent to the
 * exception handler, which redraws the whole list.
 */
public class InboxLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "InboxLinearLayoutManager";
    private Handler exceptionHandler;

    public InboxLinearLayoutManager(Context context) {
        super(context);
    }

    public void setExceptionHandler(Handler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Constants.showLog(TAG, "inconsistent adapter during layout: " + e.getMessage());
            if (exceptionHandler != null) {
                exceptionHandler.sendEmptyMessage(0);
            }
        }
    }
}
