/*
 * Activity titled "Assign To" that shows team members through TeamMateAdapter. onCreate sets the
 * layout and toolbar, finds the RecyclerView, and only then calls initializeTeamMateRecycler,
 * which needs that view.
 */
package conversation;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import messenger.draranix.com.draranix.BaseAppCompatActivity;
import messenger.draranix.com.draranix.R;

import utils.RecyclerViewTouchListener;
import utils.ToolbarUtil;

public class TeamMates extends BaseAppCompatActivity {

    private String TAG = "TeamMates";
    protected Context context;
    protected RecyclerView teamMateRecycler;

    protected TeamMateAdapter adapter;

    private ToolbarUtil toolbarUtil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign);

        context = this;

        toolbarUtil = new ToolbarUtil(this);
        toolbarUtil.applyCustomToolBar();
        toolbarUtil.setTitle("Assign To");
        toolbarUtil.setHomeAsUp();


        teamMateRecycler = (RecyclerView)findViewById(R.id.teamMateRecycler);
        initializeTeamMateRecycler();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initializeTeamMateRecycler() {
        teamMateRecycler.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        teamMateRecycler.setLayoutManager(layoutManager);

        // The adapter also receives the RecyclerView so it can re-centre it when showing the empty
        // placeholder.
        adapter = new TeamMateAdapter(context, teamMateRecycler);
        teamMateRecycler.setAdapter(adapter);

        // The adapter is given to the touch listener as its RecyclerViewClickListener, whose
        // onClick returns the chosen member and finishes this activity.
        teamMateRecycler.addOnItemTouchListener(
                new RecyclerViewTouchListener(context, teamMateRecycler, adapter));

    }

}
