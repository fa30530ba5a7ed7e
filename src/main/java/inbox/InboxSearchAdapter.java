/*
 * Search version of InboxAdapter that shows only rows whose subscriber display_name contains the
 * typed text, ignoring case. It starts with no rows; each filter run reads a fresh copy of the
 * main InboxDataHolder list, and publishResults puts the matches into the inherited inboxList and
 * redraws.
 */
package inbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxSearchAdapter extends InboxAdapter implements Filterable{

    public InboxSearchAdapter(Context context, RecyclerView inboxListView) {
        super(context, inboxListView,null,null);
        // No rows show until a filter publishes.
        inboxList= null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            ArrayList<JSONObject> filteredInboxArray = new ArrayList<>();

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                filteredInboxArray = new ArrayList<>();

                try {
                    ArrayList<JSONObject> originalInboxList = InboxDataHolder.getInstance(context).getInboxList();

                    // Null or empty text leaves values unset, so publishResults sets inboxList to
                    // null and the list empties.
                    if (constraint != null && constraint.length() > 0) {
                        for (int i = 0; i < originalInboxList.size(); i++) {
                            JSONObject details = originalInboxList.get(i);
                            // A row without "subscriber" throws, so values stay unset and the
                            // published list becomes null.
                            JSONObject subscriber = details.getJSONObject("subscriber");

                            String displayName = subscriber.optString("display_name");
                            if (displayName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filteredInboxArray.add(details);
                            }
                        }
                        filterResults.count = filteredInboxArray.size();
                        filterResults.values = filteredInboxArray;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                inboxList = (ArrayList<JSONObject>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
