/*
 * Tracks who is typing in one conversation, shows or hides the customer and teammate typing
 * indicators, and sends the local user's own typing events. Local broadcasts carry JSON events;
 * those whose conversation_key matches add or remove ids in typingIds, and updateTypingStatusOnUi
 * redraws the layouts from that list alone. One timer for the customer and one shared by all
 * teammates clear the matching ids 20 s after the last typing event if no stop event arrives. The
 * constructor registers the receiver, so unregisterReceiver must be called when the screen goes
 * away. pushTypingEvent sends the local user's state through PusherUtils and PostMessage.
 */
package conversation.conversationUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import conversation.PostMessage;

import java.util.ArrayList;
import java.util.Collections;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PusherUtils;
import utils.UserCredentialsUtil;

public class TypingStatusUtil {

    // "-1" stands for the customer; other entries are teammate user ids
    private ArrayList<String> typingIds;
    private Context context;
    /**
     * Holds the most recently started indicator animation; stopTypingAnimation stops this one.
     */
    private AnimationDrawable animationDrawable;
    private String conversationKey;
    private View view;
    /**
     * Created lazily on the first typing event and set to null when dismissed.
     */
    public AlarmForNotTypingStatus customerNotTypingAlarm;
    public AlarmForNotTypingStatus teamNotTypingAlarm;

    public BroadcastReceiver typingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Customer events arrive under one action, teammate events under two; the second
            // argument below is 1 for typing and 0 for not typing.
            if (intent.getAction().equals("onTypingStatusChange")) {
                String message = intent.getStringExtra("message");
                updateCustomerTypingStatus(message);
            } else if (intent.getAction().equals("client-typing")) {
                String message = intent.getStringExtra("message");
                updateTeamMateTypingStatus(message, 1);
            } else if (intent.getAction().equals("client-notTyping")) {
                String message = intent.getStringExtra("message");
                updateTeamMateTypingStatus(message, 0);
            }

        }
    };

    public TypingStatusUtil(Context context, String conversationKey, View view) {
        this.context = context;
        this.conversationKey = conversationKey;
        this.view = view;
        typingIds = new ArrayList<>();
        IntentFilter filter = new IntentFilter("onTypingStatusChange");
        filter.addAction("client-typing");
        filter.addAction("client-notTyping");
        // Registered here so events are received from construction on.
        LocalBroadcastManager.getInstance(context).registerReceiver(typingStatusReceiver, filter);
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(typingStatusReceiver);
    }

    /**
     * Starts from an empty list and hidden indicators; fresh events rebuild them.
     */
    public void checkTypingStatusOnResume() {
        if (typingIds != null) {
            typingIds.clear();
            RelativeLayout customerTypingLayout = (RelativeLayout) view.findViewById(R.id.customerTypingStatusLayout);
            RelativeLayout teamTypingStatusLayout = (RelativeLayout) view.findViewById(R.id.teamTypingStatusLayout);
            ImageView teamTypingImage = (ImageView) view.findViewById(R.id.teamTypingImage);
            ImageView customerTypingImage = (ImageView) view.findViewById(R.id.customerTypingImage);
            stopTypingAnimation(teamTypingImage, customerTypingImage);
            customerTypingLayout.setVisibility(View.GONE);
            teamTypingStatusLayout.setVisibility(View.GONE);
        }
    }

    public void updateCustomerTypingStatus(String typingMessage) {
        try {
            JSONObject event = new JSONObject(typingMessage);
            String convokey = event.getString("conversation_key");
            // Events for other conversations are ignored entirely, without a redraw.
            if (conversationKey.equals(convokey)) {

                // A missing field throws JSONException, so the whole event is dropped and logged.
                String status = event.getString("ns_typing_indicator");

                // Each typing event restarts the timer, so the indicator clears about 20 s after
                // the last typing event if no not_typing arrives. Any other status only redraws.
                if (status.equals("typing")) {
                    if (!typingIds.contains("-1")) {
                        typingIds.add("-1");
                    }
                    // The alarm kind is fixed by the event it is built from: with no user_id it
                    // runs the customer observer.
                    if (customerNotTypingAlarm == null)
                        customerNotTypingAlarm = new AlarmForNotTypingStatus(event);

                    customerNotTypingAlarm.setAlarm();
                } else if (status.equals("not_typing")) {
                    if (typingIds.contains("-1")) {
                        typingIds.remove("-1");
                    }
                    if (customerNotTypingAlarm != null) {
                        customerNotTypingAlarm.dismissAlarm();
                        customerNotTypingAlarm = null;
                    }
                }
                updateTypingStatusOnUi();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void updateTeamMateTypingStatus(String typingMessage, int typingOrNot) {

        try {
            JSONObject event = new JSONObject(typingMessage);

            String convoKey = event.getString("conversation_key");
            if (conversationKey.equals(convoKey)) {

                // Adding only when absent keeps each teammate listed once, however many typing
                // events arrive.
                String userId = event.getString("user_id");

                if (typingOrNot == 1) {
                    if (!typingIds.contains(userId)) {
                        typingIds.add(userId);
                    }
                    if (teamNotTypingAlarm == null)
                        teamNotTypingAlarm = new AlarmForNotTypingStatus(event);

                    teamNotTypingAlarm.setAlarm();
                } else {
                    if (typingIds.contains(userId))
                        typingIds.remove(userId);
                    // The one team alarm stands for every typing teammate, so it goes with the last.
                    if (teamNotTypingAlarm != null && typingIds.size() == (typingIds.contains("-1") ? 1 : 0)) {
                        teamNotTypingAlarm.dismissAlarm();
                        teamNotTypingAlarm = null;
                    }
                }
                updateTypingStatusOnUi();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Redraws all indicators from typingIds alone, so it can run after any change to the list.
     */
    public void updateTypingStatusOnUi() {
        RelativeLayout typingStatusLayout = (RelativeLayout) view.findViewById(R.id.typingStatusLayout);
        RelativeLayout customerTypingLayout = (RelativeLayout) view.findViewById(R.id.customerTypingStatusLayout);
        RelativeLayout teamTypingStatusLayout = (RelativeLayout) view.findViewById(R.id.teamTypingStatusLayout);
        ImageView teamTypingImage = (ImageView) view.findViewById(R.id.teamTypingImage);
        ImageView customerTypingImage = (ImageView) view.findViewById(R.id.customerTypingImage);

        if (typingIds.size() == 0) {
            typingStatusLayout.setVisibility(View.GONE);
            customerTypingLayout.setVisibility(View.GONE);
            teamTypingStatusLayout.setVisibility(View.GONE);
            if (animationDrawable != null) {
                stopTypingAnimation(teamTypingImage, customerTypingImage);
            }
        } else {
            typingStatusLayout.setVisibility(View.VISIBLE);
            // With ids ["-1","7"] both indicators show; with only ["-1"] the team indicator is
            // hidden.
            if (typingIds.contains("-1")) {
                customerTypingLayout.setVisibility(View.VISIBLE);
                startTypingAnimation(customerTypingImage);
                if (typingIds.size() > 1)
                    updateTeamMatesTyping(teamTypingStatusLayout);
                else
                    teamTypingStatusLayout.setVisibility(View.GONE);
            } else {
                // No customer id: the customer indicator is hidden and the team one shown, since
                // the list is not empty.
                if (customerTypingLayout.getVisibility() == View.VISIBLE) {
                    customerTypingLayout.setVisibility(View.GONE);
                }
                updateTeamMatesTyping(teamTypingStatusLayout);
            }
        }

    }

    public void updateTeamMatesTyping(RelativeLayout teamTypingStatusLayout) {
        teamTypingStatusLayout.setVisibility(View.VISIBLE);
        ImageView teamTypingImage = (ImageView) view.findViewById(R.id.teamTypingImage);
        startTypingAnimation(teamTypingImage);
    }

    /**
     * The image's background must be an AnimationDrawable, or the cast throws ClassCastException.
     */
    public void startTypingAnimation(ImageView imageView) {
        Constants.showLog("TypingStatusUtil", "get background - " + imageView.getBackground());
        animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
    }

    public void stopTypingAnimation(ImageView imageView, ImageView customerImageView) {
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
    }

    /**
     * Nothing is sent unless the stored user details hold a "sender" object; when one is found the
     * event goes both to PusherUtils and to PostMessage.
     */
    public void pushTypingEvent(boolean typingOrNot) {
        JSONObject sender = null;
        PusherUtils pusherUtils = PusherUtils.getPusherInstance(context);
        try {
            if (UserCredentialsUtil.getInstance(context).getUserDetails() != null)
                sender = UserCredentialsUtil.getInstance(context).getUserDetails().getJSONObject("sender");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (sender != null) {
            if (typingOrNot)
                pusherUtils.triggerUserTypingEvent(generateUserTypingData(sender));
            else
                pusherUtils.triggerUserNotTypingEvent(generateUserTypingData(sender));
            new PostMessage(context).postSubscriberTyping(generateSubscriberTypingData(sender, typingOrNot).toString(), Constants.parseForConversationKey(conversationKey));
        }
    }

    /**
     * Carries the same conversation_key and user_id fields that updateTeamMateTypingStatus reads;
     * if a put fails, the event is returned with only the fields added so far.
     */
    private JSONObject generateUserTypingData(JSONObject sender) {
        JSONObject event = new JSONObject();
        try {
            event.put("conversation_key", Constants.parseForConversationKey(conversationKey));
            event.put("user_id", sender.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * The status is "typing" or "nottyping", and the sender's display_name is sent as
     * subscriber_key.
     */
    private JSONObject generateSubscriberTypingData(JSONObject sender, boolean typingOrNot) {
        JSONObject event = new JSONObject();
        try {
            if (typingOrNot)
                event.put("status", "typing");
            else
                event.put("status", "nottyping");
            event.put("subscriber_key", sender.getString("display_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return event;
    }

    /**
     * An inner class, so its runnables can edit the outer typingIds and redraw; a null id means
     * the customer timer, any other means the team timer.
     */
    public class AlarmForNotTypingStatus {

        private String conversationKey;
        /**
         * 20 seconds, in milliseconds.
         */
        private long postDelay = 20 * 1000;
        private String id;
        private Handler observeHandler;

        public AlarmForNotTypingStatus(JSONObject event) {
            this.conversationKey = event.optString("conversation_key");
            // optString gives an empty string when user_id is missing, so id then stays null.
            if (!event.optString("user_id").isEmpty()) {
                this.id = event.optString("user_id");
            }
        }

        public void setAlarm() {
            if (id == null)
                addCallBack(customerTypingobserver, postDelay);
            else
                addCallBack(teamTypingObserver, postDelay);
        }

        public void dismissAlarm() {
            if (id == null)
                removeCallBack(customerTypingobserver);
            else
                removeCallBack(teamTypingObserver);
        }

        /**
         * The pending callback is removed before posting again, so at most one is ever queued. It
         * fires delay ms after the latest call.
         */
        private void addCallBack(Runnable runnable, long delay) {
            if (this.observeHandler == null) {
                // A Handler made with no Looper binds to the calling thread's Looper, so alarms
                // must be set from a thread that has one.
                this.observeHandler = new Handler();
                observeHandler.postDelayed(runnable, delay);
            } else {
                this.observeHandler.removeCallbacks(runnable);
                this.observeHandler.postDelayed(runnable, delay);
            }
        }

        /**
         * Dropping the handler means the next setAlarm builds a new one and posts afresh.
         */
        private void removeCallBack(Runnable runnable) {
            if (this.observeHandler != null) {
                this.observeHandler.removeCallbacks(runnable);
                this.observeHandler = null;
            }
        }


        /**
         * Fires when the customer sent no typing event for the delay, so the customer id is
         * dropped and indicators redrawn.
         */
        private Runnable customerTypingobserver = new Runnable() {
            @Override
            public void run() {
                if (typingIds != null && typingIds.contains("-1"))
                    typingIds.remove("-1");

                updateTypingStatusOnUi();
            }
        };

        private Runnable teamTypingObserver = new Runnable() {
            @Override
            public void run() {
                // Fires once no teammate has typed for a while, so every teammate is dropped.
                if (typingIds != null)
                    typingIds.retainAll(Collections.singleton("-1"));

                updateTypingStatusOnUi();
            }
        };
    }


}
