/*
 * Serves the share panel's page fragments from a list by list position; a null list gives an
 * adapter with no pages.
 */
package com.zentetix.miacore.social;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The pages of the share panel.
 */
public class ShareAdapter extends FragmentPagerAdapter {

    private final ArrayList<SharePageComponent> pages;

    public ShareAdapter(FragmentManager fragmentManager, ArrayList<SharePageComponent> pages) {
        super(fragmentManager);
        this.pages = pages != null ? pages : new ArrayList<SharePageComponent>();
    }

    @Override
    public Fragment getItem(int position) {
        // Position indexes the list directly, and the component's own index is not read here.
        return pages.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
