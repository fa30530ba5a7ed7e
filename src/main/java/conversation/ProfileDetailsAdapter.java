/*
 * Adapter for the profile screen. Row 0 is a heading with avatar, title and subtitle, and each
 * later row holds a titled nested list filled by ProfileSectionAdapter. Visitors get two rows
 * (heading and About) and subscribers get three (heading, About, Properties). The heading takes
 * the avatar URL and lead key from the conversation's subscriber, and its other text from the
 * fetched profile. getItemViewType maps position 0 to HEADING and every other position to CONTENT,
 * and onCreateViewHolder inflates the matching layout.
 */
package conversation;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.R;

import org.json.JSONObject;

import restservice.ImageDownload;

import utils.RecyclerVerticalSpaceDecoration;

public class ProfileDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private JSONObject profileDetails;
    private Context context;
    private boolean isVisitor;
    private boolean isLead;
    private JSONObject chosenConversation;

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; any value
     * other than HEADING gets the section layout.
     */
    private static final int HEADING = 0;
    private static final int CONTENT = 1;

    public ProfileDetailsAdapter(Context context, JSONObject profileDetails, JSONObject chosenConversation, boolean isVisitor, boolean isLead) {
        this.context = context;
        this.profileDetails = profileDetails;
        this.chosenConversation = chosenConversation;
        this.isVisitor = isVisitor;
        this.isLead = isLead;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        if (viewType == HEADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_list_heading_adapter, parent, false);
            vh = new ProfileHeadingViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_list_adapter, parent, false);
            vh = new ProfileViewHolder(v);

        }
        return vh;
    }

    /**
     * Section row holder: a heading text and a nested RecyclerView that gets a fresh
     * ProfileSectionAdapter on every bind.
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionHeading;
        public RecyclerView sectionList;

        public ProfileViewHolder(View v) {
            super(v);

            sectionHeading = (TextView) v.findViewById(R.id.sectionHeading);
            sectionList = (RecyclerView) v.findViewById(R.id.profileSectionRecycler);
        }
    }

    /**
     * Top-row holder; title is looked up through com.draranix.R, while the other two views use the
     * app's R.
     */
    public static class ProfileHeadingViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileAvatar;
        public TextView title, subTitle;

        public ProfileHeadingViewHolder(View v) {
            super(v);

            profileAvatar = (ImageView) v.findViewById(R.id.profileAvatar);
            title = (TextView) v.findViewById(com.draranix.R.id.title);
            subTitle = (TextView) v.findViewById(R.id.subTitle);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ProfileHeadingViewHolder) {

            ProfileHeadingViewHolder profileHeadingViewHolder = (ProfileHeadingViewHolder) holder;

            // optJSONObject gives null when subscriber is missing, which leaves the avatar URL and
            // lead key as empty strings.
            JSONObject subscriber = chosenConversation.optJSONObject("subscriber");
            String avatarUrl = "";
            String leadKey = "";
            if(subscriber != null) {
                leadKey = subscriber.optString("lead_key");
                avatarUrl = subscriber.optString("avatar_url");
            }

            // The avatar URL is stored as the view's tag just before ImageDownload is built for
            // that same view.
            profileHeadingViewHolder.profileAvatar.setTag(avatarUrl);
            ImageDownload imageDownload = new ImageDownload(context, profileHeadingViewHolder.profileAvatar);
            imageDownload.downloadAndSetImage();

            if(isVisitor) {

                // A lead's title is the lead_key from the conversation, not a field of the fetched
                // profile.
                if(isLead) {
                    //set lead_key
                    profileHeadingViewHolder.title.setText(leadKey);
                } else {
                    profileHeadingViewHolder.title.setText("Visitor");
                }

                // Example: ns_city "Paris" and ns_country "France" give "Paris, France", a null
                // city gives "France", and both null give "". isNull also treats missing keys as
                // null. Without a properties object the subtitle is not set at all.
                JSONObject properties = profileDetails.optJSONObject("properties");
                String location = "";
                if(properties != null) {
                    if(!properties.isNull("ns_city")) {
                        location = properties.optString("ns_city");
                    }
                    if(!properties.isNull("ns_country")) {
                        String country = properties.optString("ns_country");
                        if(location.length() > 0) {
                            location = location + ", " + country;
                        } else {
                            location = country;
                        }
                    }

                    profileHeadingViewHolder.subTitle.setText(location);
                }

            } else {
                //if it is subscriber
                profileHeadingViewHolder.title.setTypeface(Constants.getMeRegularRoboto(context));
                // Subscriber name and email come straight from the reply; optString yields "" for
                // a missing field.
                profileHeadingViewHolder.title.setText(profileDetails.optString("name"));

                profileHeadingViewHolder.subTitle.setTypeface(Constants.getMeLightRoboto(context));
                profileHeadingViewHolder.subTitle.setText(profileDetails.optString("email"));

            }

        } else if (holder instanceof ProfileViewHolder) {

            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            boolean isAbout = false;
            Constants.showLog("ProfileDetailsAdapter", "position - " + position);
            // Position 1 is always About. Position 2, which only subscribers have, is Properties.
            // isAbout is passed to the nested adapter along with isVisitor.
            if(position == 1) {
                profileViewHolder.sectionHeading.setText("About");
                isAbout = true;
            } else {
                profileViewHolder.sectionHeading.setText("Properties");
            }

            profileViewHolder.sectionList.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            // A new layout manager is set on each bind. The decoration below is guarded because
            // RecyclerView keeps decorations across rebinds, and each extra add would stack more
            // spacing.
            profileViewHolder.sectionList.setLayoutManager(linearLayoutManager);
            // The spacing goes on once, at the holder's first bind, before it has an adapter.
            if (profileViewHolder.sectionList.getAdapter() == null)
                profileViewHolder.sectionList.addItemDecoration(new RecyclerVerticalSpaceDecoration(15));

            // A new section adapter is built on every bind, so a recycled holder always shows the
            // section for its current position.
            ProfileSectionAdapter profileSectionAdapter = new ProfileSectionAdapter(context, profileDetails, isVisitor, isAbout);
            profileViewHolder.sectionList.setAdapter(profileSectionAdapter);

        }

    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? HEADING : CONTENT;
    }

    @Override
    public int getItemCount() {
        // Two rows for visitors and three for subscribers; these counts decide which positions
        // onBindViewHolder ever receives.
        return isVisitor ? 2: 3;
    }

}
