/*
 * The pages and their count come from the list given to setStatus, with one VoucherListFragment
 * per status. Titles come from the list given at construction and are matched by position. Until
 * setStatus is called the pager has no pages.
 */
package com.zentetix.miacore.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * One VoucherListFragment per voucher status, titled by VoucherListTabs in the same order.
 */
public class VouchersViewPagerAdapter extends FragmentStatePagerAdapter {

	private final ArrayList<String> titles;
	private ArrayList<Integer> status = new ArrayList<Integer>();

	public VouchersViewPagerAdapter(FragmentManager fm, ArrayList<String> titles) {
		super(fm);
		this.titles = titles;
	}

	public void setStatus(ArrayList<Integer> status) {
		this.status = status;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// getCount keeps positions within the status list, so get does not go out of range.
		return VoucherListFragment.newInstance(status.get(position));
	}

	@Override
	public int getCount() {
		return status.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// When the title list is shorter than the status list, the extra pages get empty titles.
		return position < titles.size() ? titles.get(position) : "";
	}
}
