package com.zentetix.miacore.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Pager over the booking days: one BookingListFragment per day label, starting today. Page p
 * shows weekday (today + p) % 7, with 0 = Sunday as the planner's week_day expects.
 */
public class BookingViewPagerAdapter extends FragmentStatePagerAdapter {
    private final String location;
    private final ArrayList<String> days;
    private final String token;

    public BookingViewPagerAdapter(FragmentManager fm, String location, ArrayList<String> days, String token) {
        super(fm);
        this.location = location;
        this.days = days;
        this.token = token;
    }

    @Override
    public Fragment getItem(int position) {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return BookingListFragment.newInstance(location, days.get(position), (today + position) % 7, position, token);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return days.get(position);
    }

    /** Pages are rebuilt on notifyDataSetChanged, so a resume shows fresh counts. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
