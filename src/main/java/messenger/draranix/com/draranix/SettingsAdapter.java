/*
 * Binds each label in MessengerApp's shared settings list to a row's settingsTitle text view.
 * There is one view type, and the holder caches the text view so binding skips repeated view
 * lookups.
 */
package messenger.draranix.com.draranix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context context;
    private RecyclerView recyclerView;
    private ArrayList<String> settingsList;

    public SettingsAdapter(Context context, RecyclerView recyclerView){
        this.context =  context;
        this.recyclerView = recyclerView;
        // Holds the same list object MessengerApp built in its onCreate, so the item count follows
        // that list.
        settingsList = MessengerApp.getSettingList();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_adapter, parent, false);
        return new SettingsDataViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates SettingsDataViewHolder.
        SettingsDataViewHolder settingsDataViewHolder = (SettingsDataViewHolder) holder;
        settingsDataViewHolder.settingsTitle.setText(settingsList.get(position));
    }

    @Override
    public int getItemCount() {
        return settingsList.size();
    }

    public static class SettingsDataViewHolder extends RecyclerView.ViewHolder {
        private TextView settingsTitle;

        public SettingsDataViewHolder(View v) {
            super(v);
            settingsTitle = (TextView) v.findViewById(R.id.settingsTitle);
        }
    }
}
