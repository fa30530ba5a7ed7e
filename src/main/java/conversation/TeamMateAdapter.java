/*
 * Lists the user's team members, each with a name, an avatar and an assigned count, and hands the
 * tapped member back to the calling activity. The team list, count object and own user id are
 * fetched in the constructor from UserCredentialsUtil. When the list is empty, a single
 * placeholder row is shown instead. onClick, part of RecyclerViewClickListener, puts the member's
 * JSON in the "assigned_to" extra, sets RESULT_OK and finishes, so the context must be an
 * Activity.
 */
package conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import restservice.ImageDownload;

import utils.RecyclerViewClickListener;
import utils.UserCredentialsUtil;

public class TeamMateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements RecyclerViewClickListener {

    private Context context;
    private JSONArray teamMatesArray;
    /**
     * Count values keyed by team member id, plus "mine" for the signed-in user.
     */
    private JSONObject countObj;
    private RecyclerView recyclerView;
    private String userId;

    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates the member row or the
     * no-content layout for them.
     */
    protected static final int TEAM_MATES_EXISTS = 0;
    protected static final int TEAM_MATES_DO_NOT_EXIST = 1;

    public TeamMateAdapter(Context context, RecyclerView recyclerView) {
        this.context      = context;
        this.recyclerView = recyclerView;

        UserCredentialsUtil userUtils = UserCredentialsUtil.getInstance(context);
        teamMatesArray                = userUtils.getTeamMembersArray();
        countObj                      = userUtils.getCountDetails();
        userId                        = userUtils.getUserId();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Stays null only for a view type other than the two constants, which getItemViewType
        // never returns.
        RecyclerView.ViewHolder vh = null;

        if(viewType == TEAM_MATES_EXISTS) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.team_mate_adapter, parent, false);
            vh = new TeamMatesViewHolder(v);
        }else if(viewType == TEAM_MATES_DO_NOT_EXIST){
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.no_content, parent, false);
            vh = new NotTeamMatesViewHolder(v);
        }

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof  TeamMatesViewHolder) {
            TeamMatesViewHolder teamMatesViewHolder = (TeamMatesViewHolder)holder;
            try {
                // getString throws JSONException when any of the three keys is missing, before
                // anything is set, so the catch leaves this row unbound.
                JSONObject teamMate = teamMatesArray.getJSONObject(position);
                String displayName  = teamMate.getString("display_name");
                String id           = teamMate.getString("id");
                String imageUrl     = teamMate.getString("avatar_url");

                teamMatesViewHolder.teamMateName.setTypeface(Constants.getMeLightRoboto(context));
                teamMatesViewHolder.teamMateName.setText(displayName);
                String count = "";
                // The signed-in user's own count is stored under "mine", and every other mate's
                // count is keyed by that mate's id. A missing key shows no count.
                if(id.equals(userId))
                    count = countObj.optString("mine");
                else
                    count = countObj.optString(id);
                teamMatesViewHolder.assignedCount.setText(count);
                // The URL is attached as the avatar view's tag before ImageDownload is created,
                // and ImageDownload is given only the context and that view.
                teamMatesViewHolder.teamMateAvatar.setTag(imageUrl);
                new ImageDownload(context,teamMatesViewHolder.teamMateAvatar).downloadAndSetImage();
        } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(holder instanceof  NotTeamMatesViewHolder){
            // Holding No Team Mates
            NotTeamMatesViewHolder noDataViewHolder = (NotTeamMatesViewHolder)holder;
            // Replacing the RecyclerView's own layout params with full width, wrapped height and
            // CENTER_VERTICAL centres the single placeholder; the rule only takes effect when the
            // RecyclerView sits in a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            recyclerView.setLayoutParams(layoutParams);
            noDataViewHolder.heading.setTypeface(Constants.getMeLightRoboto(context));
            noDataViewHolder.description.setTypeface(Constants.getMeLightRoboto(context));
        }
    }

    /**
     * Every position gets the same type: three members give TEAM_MATES_EXISTS for positions 0 to
     * 2, and no members give TEAM_MATES_DO_NOT_EXIST for position 0.
     */
    @Override
    public int getItemViewType(int position) {
        return teamMatesArray.length()>0?TEAM_MATES_EXISTS:TEAM_MATES_DO_NOT_EXIST;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One row is reported for an empty list so that the placeholder is created and bound.
        return teamMatesArray.length()>0?teamMatesArray.length():1;
    }

    @Override
    public void onClick(View view, int position) {

        Intent returnIntent = new Intent();
        // If the position has no JSON object, as for the placeholder row, the exception is printed
        // and the activity still finishes with RESULT_OK but without the "assigned_to" extra.
        try {
            returnIntent.putExtra("assigned_to", teamMatesArray.getJSONObject(position).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((Activity)context).setResult(Activity.RESULT_OK,returnIntent);
        ((Activity)context).finish();
    }

    /**
     * Long presses are ignored.
     */
    @Override
    public void onLongClick(View view, int position) {

    }

    public static class TeamMatesViewHolder extends RecyclerView.ViewHolder{

        public ImageView teamMateAvatar;
        public TextView teamMateName;
        public TextView assignedCount;


        public TeamMatesViewHolder(View v) {
            super(v);
            teamMateAvatar = (ImageView)v.findViewById(R.id.teamMateAvatar);
            teamMateName   = (TextView)v.findViewById(R.id.teamMateName);
            assignedCount  = (TextView)v.findViewById(R.id.assignedCount);
        }
    }

    /**
     * Its two text views only get a typeface when bound; their text comes from the inflated
     * layout.
     */
    public static class NotTeamMatesViewHolder extends RecyclerView.ViewHolder{

        private TextView heading;
        private TextView description;

        public NotTeamMatesViewHolder(View v) {
            super(v);
            heading = (TextView)v.findViewById(R.id.heading);
            description = (TextView)v.findViewById(R.id.description);
        }
    }
}
