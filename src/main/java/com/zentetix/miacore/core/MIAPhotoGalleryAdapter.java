/*
 * Fragment-state pager adapter that shows one page per entry of a caller-supplied list of gallery
 * item fragments, setting each fragment's position to its page index as the pager asks for it.
 */
package com.zentetix.miacore.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MIAPhotoGalleryAdapter extends FragmentStatePagerAdapter {
	private ArrayList<MIAPhotoGalleryItem> items = new ArrayList<MIAPhotoGalleryItem>(0);
	public MIAPhotoGalleryAdapter(FragmentManager fragmentManager, ArrayList<MIAPhotoGalleryItem> items) {
		super(fragmentManager);
		this.items = items;
	}

	@Override
	public Fragment getItem(int index) {
		items.get(index).setPosition(index);
		return items.get(index);
	}
	@Override
	public int getCount() {
		return items.size();
	}
}
