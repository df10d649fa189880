/*
 * Supplies pages to a ViewPager: there is one page per entry in eventTitles. Each page is an
 * EventsListFragment built from a tab map, the page index, the current category, the page title
 * and the category name. The category and category name are read only when a page is next built,
 * so set them before pages are created or follow the change with a rebuild. Because
 * getItemPosition answers POSITION_NONE, each notifyDataSetChanged (as from setCount) discards
 * every page and builds it again through getItem.
 */
package com.zentetix.miacore.core;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventsViewPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> eventTitles = new ArrayList<String>();
    private String mCategory = "";
    private String mCategoryName = "";
    protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> activeTabs;


    public EventsViewPagerAdapter(FragmentManager fm, ArrayList<String> eventTitles, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> activeTabs) {
        super(fm);
        this.eventTitles = eventTitles;
        this.activeTabs = activeTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Tab maps wrap around the page count: with 3 tab maps, page 4 uses activeTabs.get(1).
        // activeTabs must be non-empty, or the modulo throws ArithmeticException.
        return EventsListFragment.newInstance(activeTabs.get(position % activeTabs.size()), position, mCategory, getPageTitle(position), mCategoryName);
    }

    @Override
    public int getCount() {
        return (eventTitles.size());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles wrap the same way, so a position past the end reuses an earlier title.
        return eventTitles.get(position % eventTitles.size());
    }

    public void setCount(int count) {
        // Notifies only when count lies in 1..eventTitles.size(). getCount keeps returning
        // eventTitles.size() either way.
        if (count > 0 && count <= eventTitles.size()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }


    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    @Override
    public int getItemPosition(Object object) {
        // always recreate pages when the data set changes
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(ViewGroup container) {

        super.finishUpdate(container);
    }

    @Override
    public void startUpdate(ViewGroup container) {

        super.startUpdate(container);

    }

    public String getmCategoryName() {
        return mCategoryName;
    }

    public void setmCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }

}
