/*
 * Shows one of the other inboxes, the user's own, the resolved one or a team mate's, chosen by the
 * "inboxType" argument. onCreateView starts a FetchInbox request for that inbox and shows a
 * progress bar. When the "other" local broadcast arrives, the receiver hides the bar, takes the
 * other-inbox holder and builds the list with the matching paging address through the inherited
 * initializeRecycler. The typing and update receiver is inherited, while this fragment's own
 * receiver is unregistered in onDetach and onDestroy, and onDestroy also clears the other-inbox
 * holder.
 */
package inbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import messenger.draranix.com.draranix.R;

import utils.UserCredentialsUtil;

public class OtherInboxFragment extends OpenInboxFragment {
    /**
     * Compared against the user's id and "resolved", and otherwise put into the query as the
     * conversation type.
     */
    public String whichInbox;
    private ProgressBar inboxProgress;
    private String userId;


    //Receivers for getting the response from Async
    private BroadcastReceiver otherInboxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("other")){
                inboxProgress.setVisibility(View.GONE);
                // FetchInbox fills a new holder on each first load.
                holder = InboxDataHolder.getOtherInboxInstance(context);
                // Uses the same three-way choice as onCreateView, so the paging address matches
                // the inbox that was fetched.
                if(whichInbox.equals(userId)){
                    initializeRecycler(holder,"https://api.inbox.example/inbox/conversations/user_conversations?last_key=");
                } else if(whichInbox.equals("resolved")){
                    initializeRecycler(holder,"https://api.inbox.example/inbox/conversations?conversation_type=resolved&last_key=");
                }else{
                    String teamMateInboxAddress = String.format("https://api.inbox.example/inbox/conversations?conversation_type=%s",whichInbox);
                    initializeRecycler(holder,teamMateInboxAddress+"&last_key=");
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.content_inbox, container, false);
        // A retained instance keeps whichInbox, holder and the alarm maps across configuration
        // changes.
        setRetainInstance(true);
        whichInbox = getArguments().getString("inboxType");
        context = getActivity();
        // A no-op after onAttach has already registered, unless a detach has cleared the flag
        // since.
        registerForCommonLocalBroadcast();
        registerForOtherLocalBroadcast();
        holder = InboxDataHolder.getOtherInboxInstance(context);
        inboxProgress = (ProgressBar)rootView.findViewById(R.id.inboxProgress);
        inboxProgress.setVisibility(View.VISIBLE);
        userId = UserCredentialsUtil.getInstance(getActivity()).getUserId();
        if(whichInbox.equals(userId)){
            // The FetchInbox call answers through the "other" broadcast, so the receiver must
            // already be registered above.
            new FetchInbox(context).fetchMyInbox(null);
        } else if(whichInbox.equals("resolved")){
            new FetchInbox(context).fetchResolvedInbox(null);
        }else{
            new FetchInbox(context).fetchTeamMateInbox(whichInbox,null);
        }
        return rootView;
    }
    public void updateOtherDataHolder(){
        holder = InboxDataHolder.getOtherInboxInstance(context);
        inboxAdapter.updateDataHolder(holder);
    }
    private void registerForOtherLocalBroadcast(){
        IntentFilter filter = new IntentFilter("other");
        LocalBroadcastManager.getInstance(context).registerReceiver(otherInboxReceiver,filter);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the other-inbox data before both receivers are unregistered.
        holder.clearOtherInboxDataHolder();
        unergisterLocalBroadcast();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(otherInboxReceiver);
    }
    @Override
    public void onDetach(){
        super.onDetach();
        // A rotation detaches this retained fragment without onDestroy, and Inbox restores no
        // fragment, so the receiver onCreateView registered is dropped here as well.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(otherInboxReceiver);
    }
}
