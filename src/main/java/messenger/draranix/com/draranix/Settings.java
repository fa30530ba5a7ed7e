/*
 * Lists the setting rows taken from MessengerApp through SettingsAdapter. A tap on any row sends a
 * local "logoutRequest" broadcast and closes the screen. The toolbar gets a title and an Up
 * button.
 */
package messenger.draranix.com.draranix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import utils.RecyclerViewClickListener;
import utils.RecyclerViewTouchListener;
import utils.ToolbarUtil;

public class Settings extends BaseAppCompatActivity implements RecyclerViewClickListener {
    private ToolbarUtil toolbarUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        toolbarUtil = new ToolbarUtil(this);
        toolbarUtil.applyCustomToolBar();
        toolbarUtil.setTitle("Settings");
        toolbarUtil.setHomeAsUp();

        RecyclerView settingsRecycler = (RecyclerView) findViewById(R.id.settings_recycler);
        // Row changes never resize the RecyclerView itself, which lets it skip a full relayout.
        settingsRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        settingsRecycler.setLayoutManager(layoutManager);
        SettingsAdapter adapter = new SettingsAdapter(this, settingsRecycler);
        settingsRecycler.setAdapter(adapter);
        // The touch listener turns touches into this activity's onClick and onLongClick calls.
        settingsRecycler.addOnItemTouchListener(new RecyclerViewTouchListener(this, settingsRecycler, this));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view, int position) {
        Intent intent = new Intent("logoutRequest");
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process for the action "logoutRequest".
        LocalBroadcastManager.getInstance(Settings.this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void onLongClick(View view, int position) {

    }
}
