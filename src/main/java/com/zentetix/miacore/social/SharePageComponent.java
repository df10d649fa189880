/*
 * Pairs a page fragment with an index; ShareAdapter reads only the fragment, picking pages by list
 * position.
 */
package com.zentetix.miacore.social;

import androidx.fragment.app.Fragment;

/**
 * One page of the share panel's pager.
 */
public class SharePageComponent {

    private final Fragment fragment;
    private final int index;

    public SharePageComponent(Fragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getIndex() {
        return index;
    }
}
