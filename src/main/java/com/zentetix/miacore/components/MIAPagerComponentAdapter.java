/*
 * Serves page containers as fragments by position and supplies tab titles, localizing each through
 * StringUtils when a titles list is given and using the base class default otherwise.
 */
package com.zentetix.miacore.components;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

/**
 * <p>MIAPagerComponent uses MIAPagerComponentAdapter to act as a pager adapter for MIAPager.</p>
 */
public class MIAPagerComponentAdapter extends FragmentStatePagerAdapter{

    private ArrayList<MIABaseContainer> items = new ArrayList<>();
    private ArrayList<String> titles;
    private Context context;

    /**
     * titles may be null, as in paged mode.
     */
    public MIAPagerComponentAdapter(Context context, FragmentManager fm, ArrayList<MIABaseContainer> items, ArrayList<String> titles) {
        super(fm);

        this.context = context;
        this.items = items;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {

        // The container itself is the fragment.
        return items.get(position);
    }

    @Override
    public int getCount() {

        // A null list counts as zero pages.
        return (items == null ? 0 : items.size());
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return (titles == null ? super.getPageTitle(position) : StringUtils.localize(context, titles.get(position)));
    }
}
