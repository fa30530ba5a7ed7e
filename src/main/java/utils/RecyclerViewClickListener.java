package utils;

import android.view.View;

/**
 * Callbacks for taps and long presses on a list item, given the item's view and position.
 */
public  interface RecyclerViewClickListener{

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
