/*
 * Detects taps and long presses on RecyclerView rows with a GestureDetector fed from
 * onInterceptTouchEvent, and reports the touched row and its adapter position to
 * RecyclerViewClickListener. Taps are reported from the intercept method when the detector
 * confirms a single tap-up; long presses come from the detector's own callback.
 */
package utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on a RecyclerView's rows into RecyclerViewClickListener calls with
 * the row's view and adapter position.
 */
public class RecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {
    private static final String TAG = "RecyclerViewTouchListener";
    private final GestureDetector gestureDetector;
    private final RecyclerViewClickListener clickListener;

    public RecyclerViewTouchListener(Context context, final RecyclerView recyclerView, final RecyclerViewClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report the tap to
                // onInterceptTouchEvent, which then calls onClick for the row.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // NO_POSITION means the row has no current adapter position, for example while
                    // it is being removed; such presses are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onClick(child, position);
            }
        }
        // Always false, so the RecyclerView keeps receiving its touches for scrolling; this
        // listener only observes them.
        return false;
    }

    /**
     * Never called, since onInterceptTouchEvent never returns true.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
