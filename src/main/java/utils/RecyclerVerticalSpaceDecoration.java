package utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a fixed space (in pixels) below each item of a RecyclerView.
 */
public class RecyclerVerticalSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public RecyclerVerticalSpaceDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
