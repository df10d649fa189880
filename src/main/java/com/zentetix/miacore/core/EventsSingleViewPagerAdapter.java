/*
 * Pager adapter that always holds exactly one page, an EventsListFragment built from the whole
 * dataSource together with the current category and category name. The setters change those
 * values, and the page picks them up when it is rebuilt after notifyDataSetChanged.
 */
package com.zentetix.miacore.core;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class EventsSingleViewPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<HashMap<String, String>> dataSource;
	private String mCategory = "";
	private String mCategoryName = "";

	public EventsSingleViewPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> dataSource) {
		super(fm);
		new ArrayList<Fragment>();
		this.dataSource = dataSource;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Fragment getItem(int position) {
		// Each call builds a new fragment from the current mCategory and mCategoryName, so values
		// set before a refresh reach the new page.
		return EventsListFragment.newSingleInstance(dataSource, mCategory, mCategoryName);
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and rebuild the page on every
		// notifyDataSetChanged, instead of keeping the old fragment.
		return POSITION_NONE;
	}

	public void setCount(int number) {
		// For an int, this holds only when number is exactly 1; that value triggers a refresh,
		// while values such as 0 or 2 do nothing. getCount stays 1 either way.
		if (number > 0 && number <= 1) {
			this.notifyDataSetChanged();
		}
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
