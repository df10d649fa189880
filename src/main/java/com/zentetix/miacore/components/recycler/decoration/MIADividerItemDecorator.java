/*
 * Adds a fixed pixel gap before each item after the first: on the left for orientation 0, and on
 * top for any other orientation.
 */
package com.zentetix.miacore.components.recycler.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing between the cells of a list: between columns (orientation 0, horizontal) or between
 * lines (orientation 1, vertical).
 */
public class MIADividerItemDecorator extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int spacing;

    public MIADividerItemDecorator(Context context, int orientation, int spacing) {
        this.orientation = orientation;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Position 0 and views with no adapter position (-1) get no offset, so gaps fall only
        // between items.
        if (position <= 0 || spacing <= 0) return;
        if (orientation == 0) {
            outRect.left = spacing;
            outRect.right = 0;
        } else {
            outRect.top = spacing;
        }
    }
}
