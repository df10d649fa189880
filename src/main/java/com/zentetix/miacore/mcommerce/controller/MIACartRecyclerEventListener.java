/*
 * Callbacks a cart list row reports to its host: taps on a view or action, removal, quantity up or
 * down, and pinning with a left flag.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.view.View;

/**
 * Row events of the cart lists.
 */
public interface MIACartRecyclerEventListener {

    void onActionItem(View view, int position);

    void onItemRemoved(int position);

    void onItemIncrement(int position);

    void onItemDecrement(int position);

    void onItemUnpinned(int position);

    void onItemPinned(int position, boolean isLeft);

    void onItemViewClicked(View view);
}
