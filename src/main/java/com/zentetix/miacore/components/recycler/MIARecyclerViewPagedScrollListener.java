/*
 * Snaps a list to pages that are step pixels long. onScrolled sums the scroll offsets, and when
 * scrolling goes idle a smooth scroll covers the distance to the nearest page boundary on each
 * axis.
 */
package com.zentetix.miacore.components.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Paging for a list: when a scroll settles, the list moves to the nearest multiple of step pixels.
 */
public class MIARecyclerViewPagedScrollListener extends RecyclerView.OnScrollListener {

    private final int step;
    private int offsetX;
    private int offsetY;

    public MIARecyclerViewPagedScrollListener(int step) {
        this.step = step;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // A step of 0 or less turns snapping off.
        if (newState != RecyclerView.SCROLL_STATE_IDLE || step <= 0) return;
        int dx = snap(offsetX) - offsetX;
        int dy = snap(offsetY) - offsetY;
        if (dx != 0 || dy != 0) recyclerView.smoothScrollBy(dx, dy);
    }

    private int snap(int offset) {
        // Example: with step 300, offset 420 gives 1.4, which rounds to 1, so the target is 300
        // and the scroll is -120; offset 450 rounds up to 600.
        return Math.round(offset / (float) step) * step;
    }
}
