/*
 * Shows the inbox as a RecyclerView list and keeps its rows in step with local broadcasts. One
 * receiver, registered on attach, handles customer and team-mate typing events and inbox change
 * reports. For each, it updates the shared InboxDataHolder, refreshes the adapter's typing map and
 * then tells InboxAdapter which row changed. Each typing event also arms a 20-second
 * AlarmForNotTypingStatus that clears the indicator if no not-typing event arrives first. The
 * alarms live in two maps, are paused in onStop and re-armed in onStart, while scrolling to the
 * end of the list asks the adapter for the next page.
 */
package inbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.RecyclerViewClickListener;
import utils.RecyclerViewTouchListener;

/**
 * Also the base of OtherInboxFragment, which replaces onCreateView but reuses initializeRecycler,
 * the common receiver and the alarm handling.
 */
public class OpenInboxFragment extends Fragment implements RecyclerViewClickListener{
    protected static final String TAG = OpenInboxFragment.class.getSimpleName();
    /**
     * Taken from getActivity() in onAttach; used for broadcast registration, holder lookup and the
     * adapter.
     */
    protected Context context;
    /**
     * Read by the alarm runnables when they fire, so they update whichever holder is current at
     * that moment.
     */
    protected InboxDataHolder holder;
    protected NewsFromOpen newsFromOpenInbox;
    protected RecyclerView inboxRecycler;
    /**
     * Null until initializeRecycler runs, which is why every receiver branch and the alarms check
     * it before notifying.
     */
    public InboxAdapter inboxAdapter;
    // One alarm per conversation for the customer, and per conversation and user for team mates.
    protected HashMap<String, AlarmForNotTypingStatus> customerNotTypingAlarms = new HashMap<>();
    /**
     * Keys are the conversation key and the user id joined with a colon, so each team mate in a
     * conversation gets its own alarm.
     */
    protected HashMap<String, AlarmForNotTypingStatus> teamNotTypingAlarms = new HashMap<>();
    /**
     * Guards against registering commonInboxReceiver twice; cleared again by
     * unergisterLocalBroadcast.
     */
    private boolean commonReceiverRegistered;

    protected View rootView;

    /**
     * Given to InboxLinearLayoutManager in initializeRecycler; any message it posts makes the
     * adapter rebind every row, since the message carries no position.
     */
    protected Handler exceptionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            inboxAdapter.notifyDataSetChanged();
        }
    }; //Handler ends here

    private BroadcastReceiver commonInboxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Customer typing events pass "-1" as the user id to updateTypingStatus, where
            // team-mate events pass the sender's user_id.
            if (intentAction.equals("onTypingStatusChange")) {
                String message = intent.getStringExtra("message");
                try {
                    JSONObject messageObj = new JSONObject(message);
                    String convoKey = messageObj.getString("conversation_key");
                    String typingStatus = messageObj.getString("ns_typing_indicator");

                    // Stays -1 when ns_typing_indicator is neither "typing" nor "not_typing", and
                    // the holder is then left untouched.
                    int updatedPosition = -1;
                    if (typingStatus.equals("typing")) {
                        // updateTypingStatus returns the row position that notifyItemChanged is
                        // later given.
                        updatedPosition = holder.updateTypingStatus(convoKey, 1,"-1");
                        // Later "typing" events for the same conversation only re-arm its alarm.
                        AlarmForNotTypingStatus customerNotTypingAlarm = customerNotTypingAlarms.get(convoKey);
                        if(customerNotTypingAlarm == null) {
                            customerNotTypingAlarm = new AlarmForNotTypingStatus(messageObj);
                            customerNotTypingAlarms.put(convoKey, customerNotTypingAlarm);
                        }
                        customerNotTypingAlarm.setAlarm();
                    } else if (typingStatus.equals("not_typing")) {
                        updatedPosition = holder.updateTypingStatus(convoKey, 0,"-1");
                        // Removed rather than read, so the next "typing" event for this
                        // conversation builds a fresh alarm.
                        AlarmForNotTypingStatus customerNotTypingAlarm = customerNotTypingAlarms.remove(convoKey);
                        if(customerNotTypingAlarm!= null) {
                            customerNotTypingAlarm.dismissAlarm();
                        }
                    }
                    if (inboxAdapter != null) {
                        // The typing map is refreshed before the notify so the rebound row reads
                        // the new state.
                        inboxAdapter.updateTypingStatusMap();
                        inboxAdapter.notifyItemChanged(updatedPosition);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intentAction.equals("client-typing")) {
                String message = intent.getStringExtra("message");
                try {
                    JSONObject messageObj = new JSONObject(message);
                    String convoKey = messageObj.getString("conversation_key");
                    String id = messageObj.getString("user_id");
                    int updatedPosition = holder.updateTypingStatus(convoKey, 1, id);
                    if(inboxAdapter != null) {
                        inboxAdapter.updateTypingStatusMap();
                        inboxAdapter.notifyItemChanged(updatedPosition);
                    }
                    // Later events of the same team mate in the same conversation only re-arm
                    // its alarm.
                    AlarmForNotTypingStatus teamNotTypingAlarm = teamNotTypingAlarms.get(convoKey + ":" + id);
                    if(teamNotTypingAlarm == null) {
                        teamNotTypingAlarm = new AlarmForNotTypingStatus(messageObj);
                        teamNotTypingAlarms.put(convoKey + ":" + id, teamNotTypingAlarm);
                    }
                    teamNotTypingAlarm.setAlarm();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(intentAction.equals("client-notTyping")) {
                String message = intent.getStringExtra("message");
                try {
                    JSONObject messageObj = new JSONObject(message);
                    String convoKey = messageObj.getString("conversation_key");
                    String id = messageObj.getString("user_id");
                    int updatedPosition = holder.updateTypingStatus(convoKey, 0, id);
                    if(inboxAdapter!=null){
                        inboxAdapter.updateTypingStatusMap();
                        inboxAdapter.notifyItemChanged(updatedPosition);
                    }
                    // Only the alarm of the conversation and user it names is cancelled.
                    AlarmForNotTypingStatus teamNotTypingAlarm = teamNotTypingAlarms.remove(convoKey + ":" + id);
                    if(teamNotTypingAlarm!=null){
                        teamNotTypingAlarm.dismissAlarm();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intentAction.equals("inboxUpdate")){
                try {
                    JSONObject status = new JSONObject(intent.getStringExtra("status"));
                    if(inboxAdapter!=null) {
                        // The adapter reloads its list before the notifications so their positions
                        // match the holder's new list.
                        inboxAdapter.updateInboxList();
                        inboxAdapter.updateTypingStatusMap();
                        if (status.has("removed")) {
                            int removedPosition = status.getInt("removed");
                            // With {"removed":4}, row 4 is removed, a row is inserted at the top
                            // and the list scrolls up, showing the conversation moving to the
                            // first place.
                            inboxAdapter.notifyItemRemoved(removedPosition);
                            inboxAdapter.notifyItemInserted(0);
                            inboxAdapter.scrollUpTheInboxList();
                        } else if (status.has("updated")) {
                            int updatedPosition = status.getInt("updated");
                            inboxAdapter.notifyItemChanged(updatedPosition);
                        } else if(status.has("added")){
                            int addedPosition = status.getInt("added");
                            inboxAdapter.notifyItemInserted(addedPosition);
                            inboxAdapter.scrollUpTheInboxList();
                        }
                        inboxAdapter.updateInboxList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Throws ClassCastException if the context is not an Activity; the NewsFromOpen cast below
        // rethrows with a message naming the activity.
        Activity activity = (Activity)context;
        this.context = getActivity();
        try{
            newsFromOpenInbox = (NewsFromOpen) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement NewsFromOpen");
        }
        // Registering on attach means events can arrive before onCreateView; with inboxAdapter
        // still null, typing events update only the holder and alarms, and inbox updates are
        // ignored.
        registerForCommonLocalBroadcast();

    }
    @Override
    public void onDetach(){
        super.onDetach();
        // Released with the attachment that registered it.
        unergisterLocalBroadcast();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.content_inbox,container,false);
        // InboxDataHolder.getInstance supplies the open inbox's holder, while OtherInboxFragment
        // uses getOtherInboxInstance instead.
        holder = InboxDataHolder.getInstance(context);
        initializeRecycler(holder,"https://api.inbox.example/inbox/conversations?last_key=");
        return rootView;
    }
    /**
     * Does not call super, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Fetches the current holder instance and hands it to the adapter, but only once the adapter
     * exists; before that, onCreateView fetches it anyway.
     */
    public void updateDataHolder(){
        if(inboxAdapter!=null){
            holder = InboxDataHolder.getInstance(context);
            inboxAdapter.updateDataHolder(holder);
        }
    }

    /**
     * OtherInboxFragment calls this again each time its "other" broadcast arrives, and each call
     * builds a new adapter and adds new touch and scroll listeners.
     */
    protected void initializeRecycler(InboxDataHolder holder, String downloadUrl){
        inboxRecycler = (RecyclerView) rootView.findViewById(R.id.inbox_recycler);
        inboxRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator)inboxRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        final InboxLinearLayoutManager layoutManager = new InboxLinearLayoutManager(context);
        layoutManager.setExceptionHandler(exceptionHandler);
        inboxRecycler.setLayoutManager(layoutManager);

        inboxAdapter = new InboxAdapter(context,inboxRecycler,holder,downloadUrl);
        inboxRecycler.setAdapter(inboxAdapter);

        inboxRecycler.addOnItemTouchListener(new RecyclerViewTouchListener(context,inboxRecycler,this));
        inboxRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0){ //Check for scroll down
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if(inboxAdapter.limitlessScroll){
                        // With 8 rows visible, the first visible at position 42 and 50 items in
                        // all, 42 + 8 = 50 is at least 50, so the next page is requested.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount){
                            // Do pagination.. i.e. fetch new data
                            boolean networkAvail = false;
                            // limitlessScroll is cleared only when the network is up, which blocks
                            // further triggers until it is set true again. Offline, it stays true,
                            // so the next scroll tries again, and downloadMoreContent receives
                            // false.
                            if (Constants.isNetworkAvailable(context)){
                                networkAvail = true;
                                inboxAdapter.limitlessScroll = false;
                            }
                            // A null last evaluated key means there are no further pages to fetch.
                            if(OpenInboxFragment.this.holder.getInboxLastEvaluatedKey()!=null){
                                inboxAdapter.downloadMoreContent(networkAvail);
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Registers once: a second call, such as OtherInboxFragment's after onAttach, does nothing.
     */
    protected void registerForCommonLocalBroadcast(){
        if(commonReceiverRegistered) {
            return;
        }
        commonReceiverRegistered = true;
        IntentFilter filter = new IntentFilter("onTypingStatusChange");
        filter.addAction("onTypingStatusChange");
        filter.addAction("client-typing");
        filter.addAction("client-notTyping");
        filter.addAction("inboxUpdate");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(commonInboxReceiver,filter);
    }

    /**
     * OtherInboxFragment calls this in onDestroy; onDetach calls it for both fragments.
     */
    protected void unergisterLocalBroadcast(){
        // Cleared so that a later onAttach registers the receiver again.
        commonReceiverRegistered = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(commonInboxReceiver);
    }

    @Override
    public void onClick(View view, int position) {
        String conversationKey = "";
        JSONObject chosenConversation = null;
        ArrayList<JSONObject> inboxList = holder.getInboxList();
        // An empty list, or a tap at the position equal to the list size, one past the last
        // conversation, opens nothing.
        if(holder!=null && inboxList.size() > 0 && position != inboxList.size()) {
            try {
                chosenConversation = inboxList.get(position);
                conversationKey = chosenConversation.getString("conversation_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Opens conversation.Message with the conversation key and the whole conversation JSON
            // as a string.
            Intent intent = new Intent(context, conversation.Message.class);
            intent.putExtra("parsedConversationKey", conversationKey);
            intent.putExtra("chosenConversation",chosenConversation.toString());
            startActivity(intent);
        }
    }

    @Override
    public void onLongClick(View view, int position) {
    }
    @Override
    public void onStart(){
        super.onStart();
        // Re-arms the alarms onStop cancelled, so their typing indicators still clear.
        for(AlarmForNotTypingStatus alarm : customerNotTypingAlarms.values()){
            alarm.setAlarm();
        }
        for(AlarmForNotTypingStatus alarm : teamNotTypingAlarms.values()){
            alarm.setAlarm();
        }
    }
    @Override
    public void onStop(){
        super.onStop();
        //This is to make sure we stop observing the EVENT when there is no point in doing it.
        //The alarms are kept for onStart.
        for(AlarmForNotTypingStatus alarm : customerNotTypingAlarms.values()){
            alarm.dismissAlarm();
        }
        for(AlarmForNotTypingStatus alarm : teamNotTypingAlarms.values()){
            alarm.dismissAlarm();
        }
    }
    /**
     * A null id marks a customer alarm, and a set id marks a team mate's; setAlarm and
     * dismissAlarm use it to choose which runnable to post or cancel.
     */
    private class AlarmForNotTypingStatus{
        private Handler observeHandler;
        private String conversationKey;
        /**
         * Milliseconds, as Handler.postDelayed expects, so 20 seconds.
         */
        private long postDelay = 20000l;
        private String id;

        public AlarmForNotTypingStatus(JSONObject event) {
            conversationKey = event.optString("conversation_key");
            // optString returns an empty string for a missing key, so an event without user_id
            // yields a customer alarm.
            if(!event.optString("user_id").isEmpty()){ //Team Mate Event
                id = event.optString("user_id");
            }
        }

        public void setAlarm(){
            if(id == null){
                addCallBack(customerTypingobserver,postDelay);
            } else{
                addCallBack(teamTypingObserver,postDelay);
            }
        }

        /**
         * Through removeCallBack this also drops the Handler, so the next setAlarm creates a new
         * one.
         */
        public void dismissAlarm(){
            if(id==null){
                removeCallBack(customerTypingobserver);
            } else{
                removeCallBack(teamTypingObserver);
            }
        }
        /**
         * Each arm fires delay ms from now. Re-arming first removes the pending runnable, so at
         * most one is queued.
         */
        private void addCallBack(Runnable runnable, long delay){
            if(observeHandler == null){
                observeHandler = new Handler();
                observeHandler.postDelayed(runnable,delay);// This one starts it.
            } else{
                observeHandler.removeCallbacks(runnable);
                observeHandler.postDelayed(runnable,delay);
            }
        }
        /**
         * Does nothing if the alarm was never armed or was already dismissed.
         */
        private void removeCallBack(Runnable runnable){
            if(observeHandler != null){
                observeHandler.removeCallbacks(runnable);
                observeHandler = null;
            }
        }
        /**
         * On firing, it clears the customer's typing state and removes its own map entry, so a
         * later "typing" event creates a new alarm.
         */
        private Runnable customerTypingobserver = new Runnable() {
            @Override
            public void run() {
                int updatedPosition = holder.updateTypingStatus(conversationKey, 0,"-1");
                customerNotTypingAlarms.remove(conversationKey);
                informAdapter(updatedPosition);
            }
        };

        private Runnable teamTypingObserver = new Runnable() {
            @Override
            public void run() {
                // Clears only this team mate's typing state in the conversation, using the user id
                // captured from the event.
                int updatedPosition = holder.updateTypingStatus(conversationKey, 0,id);
                teamNotTypingAlarms.remove(conversationKey + ":" + id);
                informAdapter(updatedPosition);

            }
        };
        private void informAdapter(int updatedPosition){
            if(inboxAdapter != null){
                inboxAdapter.updateTypingStatusMap();
                inboxAdapter.notifyItemChanged(updatedPosition);
            }
        }
    }
    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface NewsFromOpen{
        void onNewsReceived();
    }
}
