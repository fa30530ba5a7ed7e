package conversation;

import android.content.Context;

import inbox.InboxLinearLayoutManager;

/**
 * LinearLayoutManager for the conversation list: like the inbox's, an IndexOutOfBoundsException of
 * an inconsistent adapter during layout is caught and the exception handler redraws the list.
 */
public class MessageLinearLayoutManager extends InboxLinearLayoutManager {

    public MessageLinearLayoutManager(Context context) {
        super(context);
    }
}
