/*
 * Shows one profile section as a list of label/value rows, where each row's label comes from a
 * heading list and its value is read from the profile JSON at the same position. The constructor
 * picks one of three heading lists (visitor, subscriber "about", or subscriber properties) and
 * pulls the "properties" object out of the profile. The same two flags later pick which
 * position-to-key table fetchValue uses. Timestamp keys are turned from UTC strings into
 * relative-time text by one of two parsers, and missing, JSON-null or unparseable values show as
 * an empty string.
 */
package conversation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import messenger.draranix.com.draranix.Constants;
import messenger.draranix.com.draranix.MessengerApp;
import messenger.draranix.com.draranix.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.RealtiveTimeUtil;

public class ProfileSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<String> headingList;
    /**
     * When true, the visitor heading list and key table are used and about is ignored.
     */
    private boolean isVisitor;

    /**
     * Whole profile object; only the "signed_up_at" and "created_at" rows read from it directly,
     * every other row reads from profilePropertyDetails.
     */
    private JSONObject profileDetails;
    /**
     * The profile's "properties" object, or null when the constructor could not read it; while it
     * is null or empty, binding sets titles only.
     */
    private JSONObject profilePropertyDetails;
    /**
     * For non-visitors, selects the about list and key table when true and the properties ones
     * when false.
     */
    private boolean about;

    public ProfileSectionAdapter(Context context, JSONObject profileSectionDetails, boolean isVisitor, boolean about) {
        this.context             = context;
        this.profileDetails      = profileSectionDetails;
        this.isVisitor           = isVisitor;
        this.about               = about;

        // isVisitor is checked first, so a visitor with about set still gets the visitor list. The
        // chosen list fixes both the row count and the label order that fetchValue's case numbers
        // must follow.
        if(isVisitor)
        this.headingList        = MessengerApp.getVisitorProfileList();
        else if(about) {
            this.headingList = MessengerApp.getSubscriberProfileAboutList();
        }else
            this.headingList = MessengerApp.getSubscriberProfilePropertiesList();

        // getJSONObject throws when "properties" is absent or not an object; the exception is
        // caught and printed, leaving profilePropertyDetails null so rows later show labels
        // without values.
        try {
            this.profilePropertyDetails = profileDetails.getJSONObject("properties");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_section_list_adapter, parent, false);
        return new ProfileSectionViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever creates ProfileSectionViewHolder.
        ProfileSectionViewHolder profileSectionViewHolder = (ProfileSectionViewHolder)holder;
        profileSectionViewHolder.title.setTypeface(Constants.getMeLightRoboto(context));
        profileSectionViewHolder.title.setText(headingList.get(position));
        // This guard is also what keeps fetchValue from dereferencing a null properties object,
        // since fetchValue itself never checks for null. When it fails, only the title is set for
        // the row.
        if(profilePropertyDetails!=null && profilePropertyDetails.length()>0) {
            profileSectionViewHolder.value.setTypeface(Constants.getMeLightRoboto(context));
            profileSectionViewHolder.value.setText(fetchValue(position));
        }
    }

    /**
     * Maps a row position to one JSON key for the current mode and returns its text, or "" when
     * the key is absent, JSON null, or the position has no case. The case numbers must stay in the
     * same order as the heading list picked in the constructor, because the row's title comes from
     * that list at the same position. Visitor mode covers positions 0 to 11, about mode 0 to 21,
     * properties mode 0 to 7.
     */
    private String fetchValue(int position) {
        String value = "";
        if(isVisitor) {
            switch (position) {
                case 0:
                    // Each case checks isNull as well as has because optString turns a JSON null
                    // into the text "null" rather than an empty string.
                    if(profilePropertyDetails.has("last_heard_from") && !profilePropertyDetails.isNull("last_heard_from")) {
                        // Timestamp keys go through convertUtcToIst, which requires a millisecond
                        // part; a value without ".SSS" before the "Z" fails to parse and the row
                        // shows empty.
                        String timeinUtc = profilePropertyDetails.optString("last_heard_from");
                        value = convertUtcToIst(timeinUtc);
                    }
                    break;
                case 1:
                    if(profilePropertyDetails.has("last_contact") && !profilePropertyDetails.isNull("last_contact")) {
                        String timeinUtc = profilePropertyDetails.optString("last_contact");
                        value = convertUtcToIst(timeinUtc);
                    }
                    break;
                case 2:
                    if(profilePropertyDetails.has("ns_city") && !profilePropertyDetails.isNull("ns_city"))
                        value = profilePropertyDetails.optString("ns_city");
                    break;
                case 3:
                    if(profilePropertyDetails.has("ns_region") && !profilePropertyDetails.isNull("ns_region"))
                        value = profilePropertyDetails.optString("ns_region");
                    break;
                case 4:
                    if(profilePropertyDetails.has("ns_country") && !profilePropertyDetails.isNull("ns_country"))
                        value = profilePropertyDetails.optString("ns_country");
                    break;
                case 5:
                    if(profilePropertyDetails.has("ns_ip_address") && !profilePropertyDetails.isNull("ns_ip_address"))
                        value = profilePropertyDetails.optString("ns_ip_address");
                    break;
                case 6:
                    if(profilePropertyDetails.has("ns_timezone") && !profilePropertyDetails.isNull("ns_timezone"))
                        value = profilePropertyDetails.optString("ns_timezone");
                    break;
                case 7:
                    if(profilePropertyDetails.has("ns_device_type") && !profilePropertyDetails.isNull("ns_device_type"))
                        value = profilePropertyDetails.optString("ns_device_type");
                    break;
                case 8:
                    if(profilePropertyDetails.has("ns_operating_system") && !profilePropertyDetails.isNull("ns_operating_system"))
                        value = profilePropertyDetails.optString("ns_operating_system");
                    break;
                case 9:
                    if(profilePropertyDetails.has("ns_browser") && !profilePropertyDetails.isNull("ns_browser"))
                        value = profilePropertyDetails.optString("ns_browser");
                    break;
                case 10:
                    if(profilePropertyDetails.has("ns_browser_version") && !profilePropertyDetails.isNull("ns_browser_version"))
                        value = profilePropertyDetails.optString("ns_browser_version");
                    break;
                case 11:
                    if(profilePropertyDetails.has("ns_browser_language") && !profilePropertyDetails.isNull("ns_browser_language"))
                        value = profilePropertyDetails.optString("ns_browser_language");
                    break;
            }
        }else {
           // Subscriber rows: about mode mixes timestamps with browser and location data, while
           // properties mode lists account fields.
           if(about) {
                switch (position) {
                    case 0:
                        if (profilePropertyDetails.has("last_seen") && !profilePropertyDetails.isNull("last_seen")) {
                            String timeinUtc = profilePropertyDetails.optString("last_seen");
                            value = convertUtcToIst(timeinUtc);
                        }
                        break;
                    case 1:
                        if (profilePropertyDetails.has("last_contact") && !profilePropertyDetails.isNull("last_contact")) {
                            String timeinUtc = profilePropertyDetails.optString("last_contact");
                            value = convertUtcToIst(timeinUtc);
                        }
                        break;
                    case 2:
                        if (profilePropertyDetails.has("last_heard_from") && !profilePropertyDetails.isNull("last_heard_from")) {
                            String timeinUtc = profilePropertyDetails.optString("last_heard_from");
                            value = convertUtcToIst(timeinUtc);
                        }
                        break;
                    case 3:
                        if (profilePropertyDetails.has("last_opened") && !profilePropertyDetails.isNull("last_opened")) {
                            String timeinUtc = profilePropertyDetails.optString("last_opened");
                            value = convertUtcToIst(timeinUtc);
                        }
                        break;
                    case 4:
                        if (profilePropertyDetails.has("last_clicked") && !profilePropertyDetails.isNull("last_clicked")) {
                            String timeinUtc = profilePropertyDetails.optString("last_clicked");
                            value = convertUtcToIst(timeinUtc);
                        }
                        break;
                    case 5:
                        if (profilePropertyDetails.has("email") && !profilePropertyDetails.isNull("email"))
                            value = profilePropertyDetails.optString("email");
                        break;
                    case 6:
                        // "signed_up_at" and "created_at" are read from the top-level profile
                        // instead of "properties" and are expected without milliseconds, so they
                        // use the second parser.
                        if (profileDetails.has("signed_up_at") && !profileDetails.isNull("signed_up_at")) {
                            String timeinUtc = profileDetails.optString("signed_up_at");
                            value = convertUtcToIstWithoutms(timeinUtc);
                        }
                        break;
                    case 7:
                        if (profileDetails.has("created_at") && !profileDetails.isNull("created_at")) {
                            String timeinUtc = profileDetails.optString("created_at");
                            value = convertUtcToIstWithoutms(timeinUtc);
                        }
                        break;
                    case 8:
                        if (profilePropertyDetails.has("last_updated") && !profilePropertyDetails.isNull("last_updated")) {
                            String timeinUtc = profilePropertyDetails.optString("last_updated");
                            value = convertUtcToIst(timeinUtc);
                        }
                        break;
                    case 9:
                        if (profilePropertyDetails.has("ns_browser") && !profilePropertyDetails.isNull("ns_browser"))
                            value = profilePropertyDetails.optString("ns_browser");
                        break;
                    case 10:
                        if (profilePropertyDetails.has("ns_browser_version") && !profilePropertyDetails.isNull("ns_browser_version"))
                            value = profilePropertyDetails.optString("ns_browser_version");
                        break;
                    case 11:
                        if (profilePropertyDetails.has("ns_browser_language") && !profilePropertyDetails.isNull("ns_browser_language"))
                            value = profilePropertyDetails.optString("ns_browser_language");
                        break;
                    case 12:
                        if (profilePropertyDetails.has("ns_country") && !profilePropertyDetails.isNull("ns_country"))
                            value = profilePropertyDetails.optString("ns_country");
                        break;
                    case 13:
                        if (profilePropertyDetails.has("ns_city") && !profilePropertyDetails.isNull("ns_city"))
                            value = profilePropertyDetails.optString("ns_city");
                        break;
                    case 14:
                        if (profilePropertyDetails.has("ns_ip_address") && !profilePropertyDetails.isNull("ns_ip_address"))
                            value = profilePropertyDetails.optString("ns_ip_address");
                        break;
                    case 15:
                        if (profilePropertyDetails.has("ns_device_type") && !profilePropertyDetails.isNull("ns_device_type"))
                            value = profilePropertyDetails.optString("ns_device_type");
                        break;
                    case 16:
                        // optString renders numeric values as text, so a latitude stored as the
                        // number 12.5 shows as "12.5".
                        if (profilePropertyDetails.has("ns_latitude") && !profilePropertyDetails.isNull("ns_latitude"))
                            value = profilePropertyDetails.optString("ns_latitude");
                        break;
                    case 17:
                        if (profilePropertyDetails.has("ns_longitude") && !profilePropertyDetails.isNull("ns_longitude"))
                            value = profilePropertyDetails.optString("ns_longitude");
                        break;
                    case 18:
                        if (profilePropertyDetails.has("ns_operating_system") && !profilePropertyDetails.isNull("ns_operating_system"))
                            value = profilePropertyDetails.optString("ns_operating_system");
                        break;
                    case 19:
                        if (profilePropertyDetails.has("ns_region") && !profilePropertyDetails.isNull("ns_region"))
                            value = profilePropertyDetails.optString("ns_region");
                        break;
                    case 20:
                        if (profilePropertyDetails.has("ns_timezone") && !profilePropertyDetails.isNull("ns_timezone"))
                            value = profilePropertyDetails.optString("ns_timezone");
                        break;
                    case 21:
                        if (profilePropertyDetails.has("ns_referrer") && !profilePropertyDetails.isNull("ns_referrer"))
                            value = profilePropertyDetails.optString("ns_referrer");
                        break;
                }
            }else{
               // Properties mode shows every value as stored; none of these eight keys is
               // time-formatted.
               switch (position) {
                   case 0:
                       if (profilePropertyDetails.has("account_id") && !profilePropertyDetails.isNull("account_id"))
                           value = profilePropertyDetails.optString("account_id");
                       break;
                   case 1:
                       if (profilePropertyDetails.has("integrated_site") && !profilePropertyDetails.isNull("integrated_site"))
                           value = profilePropertyDetails.optString("integrated_site");
                       break;
                   case 2:
                       if (profilePropertyDetails.has("invited_by") && !profilePropertyDetails.isNull("invited_by"))
                           value = profilePropertyDetails.optString("invited_by");
                       break;
                   case 3:
                       if (profilePropertyDetails.has("ip") && !profilePropertyDetails.isNull("ip"))
                           value = profilePropertyDetails.optString("ip");
                       break;
                   case 4:
                       if (profilePropertyDetails.has("offer") && !profilePropertyDetails.isNull("offer"))
                           value = profilePropertyDetails.optString("offer");
                       break;
                   case 5:
                       if (profilePropertyDetails.has("plan") && !profilePropertyDetails.isNull("plan"))
                           value = profilePropertyDetails.optString("plan");
                       break;
                   case 6:
                       if (profilePropertyDetails.has("source_lib") && !profilePropertyDetails.isNull("source_lib"))
                           value = profilePropertyDetails.optString("source_lib");
                       break;
                   case 7:
                       // A count stored as the number 42 is rendered as "42" by optString.
                       if (profilePropertyDetails.has("subscriber_count") && !profilePropertyDetails.isNull("subscriber_count"))
                           value = profilePropertyDetails.optString("subscriber_count");
                       break;
               }
           }
        }
        // Still the initial "" when no case matched, for example position 12 in visitor mode.
        return value;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One row per heading, whatever keys the profile actually holds, so rows whose key is
        // missing still appear with an empty value.
        return headingList.size();
    }

    /**
     * Holds the label and value TextViews, looked up once when the row is inflated so binding does
     * not search the view tree again.
     */
    public static class ProfileSectionViewHolder extends RecyclerView.ViewHolder{

        public TextView title;
        public TextView value;


        public ProfileSectionViewHolder(View v) {
            super(v);
            title      = (TextView)v.findViewById(com.draranix.R.id.title);
            value      = (TextView)v.findViewById(R.id.value);

        }
    }

    /**
     * Parses a UTC timestamp with millisecond precision and returns relative-time text from
     * RealtiveTimeUtil.getRelativeTime, or "" when parsing fails. New SimpleDateFormat instances
     * are built on every call, so no formatter state is shared between calls.
     */
    private String convertUtcToIst(String utcTime) {
        String relativeTime = "";
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateUtc = null;
        try {
            dateUtc = utcFormat.parse(utcTime);
            if(dateUtc!=null) {
                SimpleDateFormat istFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatting the instant in the "IST" zone and parsing it back with the same
                // formatter and zone yields the same instant with the milliseconds dropped; for
                // example 250 ms past a second becomes that whole second. The epoch millis of that
                // result are what is passed on.
                istFormat.setTimeZone(TimeZone.getTimeZone("IST"));
                String timeInIstString = istFormat.format(dateUtc);
                Date timeInIst = istFormat.parse(timeInIstString);
                relativeTime = RealtiveTimeUtil.getRelativeTime(timeInIst.getTime(),0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return relativeTime;
    }


    /**
     * Same conversion as convertUtcToIst, but the input pattern has no ".SSS" part. It therefore
     * accepts whole-second timestamps only: a value such as "...30.250Z" fails here because a "."
     * is found where the literal "Z" is expected.
     */
    private String convertUtcToIstWithoutms(String utcTime) {
        String relativeTime = "";
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dateUtc = null;
        try {
            dateUtc = utcFormat.parse(utcTime);
            if(dateUtc!=null) {
                SimpleDateFormat istFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                istFormat.setTimeZone(TimeZone.getTimeZone("IST"));
                String timeInIstString = istFormat.format(dateUtc);
                Date timeInIst = istFormat.parse(timeInIstString);
                relativeTime = RealtiveTimeUtil.getRelativeTime(timeInIst.getTime(),0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return relativeTime;
    }
}
