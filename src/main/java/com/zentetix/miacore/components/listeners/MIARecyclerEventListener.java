/*
 * Row events a recycler list reports to its host: clicks, removal, pinning, unpinning and row
 * actions.
 */
package com.zentetix.miacore.components.listeners;

import android.view.View;

/**
 * Row events of a recycler list.
 */
public interface MIARecyclerEventListener {

    void onItemViewClicked(View v);

    void onItemRemoved(int position);

    void onItemPinned(int position, boolean isLeft);

    void onItemUnpinned(int position);

    void onActionItem(View v, int position);
}
