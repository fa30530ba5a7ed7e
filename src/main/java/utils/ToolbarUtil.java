package utils;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import messenger.draranix.com.draranix.R;

/**
 * Wraps an activity's toolbar. applyCustomToolBar must run first, since every other method uses
 * the fields it sets.
 */
public class ToolbarUtil {

    private TextView toolbarTitle;
    private Context context;
    private AppCompatActivity activity;
    private Toolbar toolbar;

    public ToolbarUtil(Context context){
        this.context = context;
    }

    public void applyCustomToolBar() {
        // The context must be an AppCompatActivity; any other Context fails this cast.
        activity = (AppCompatActivity) context;
        toolbar = (Toolbar) activity.findViewById(R.id.toolBar);
        activity.setSupportActionBar(toolbar);
        // The built-in title is hidden so that only the toolbar_title TextView shows the title.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
    }

    public void setTitle(String title){
        toolbarTitle.setText(title);
    }

    public void setSubTitle(String subTitle){
        activity.getSupportActionBar().setSubtitle(subTitle);
    }

    public void setHomeAsUp(){
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation closes the current activity rather than opening a parent.
                activity.finish();
            }
        });
    }

    public void setIcon(int drawable){
        // 0 means no icon was given, and it falls back to the app's draranix mipmap.
        if (drawable == 0){
            activity.getSupportActionBar().setIcon(R.mipmap.draranix);
        } else{
            activity.getSupportActionBar().setIcon(drawable);
        }
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    public void setTitleClickListener(View.OnClickListener listener){
        toolbarTitle.setOnClickListener(listener);
    }
}
