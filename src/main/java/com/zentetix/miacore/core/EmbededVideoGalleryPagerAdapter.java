/*
 * Supplies a fragment pager with one video fragment per map in the list, built from its imageurl,
 * videourl and title entries plus its position and the total count.
 */
package com.zentetix.miacore.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The video pager of a detail screen: one EmbededVideoGalleryFragment per video
 * ({imageurl, videourl, title}).
 */
public class EmbededVideoGalleryPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Stored as passed, without a copy, so the page count follows this list; a null list gives
	 * zero pages.
	 */
	private final ArrayList<HashMap<String, String>> mVideos;

	public EmbededVideoGalleryPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> videos) {
		super(fm);
		this.mVideos = videos;
	}

	@Override
	public Fragment getItem(int position) {
		HashMap<String, String> video = mVideos.get(position);
		return EmbededVideoGalleryFragment.newFragmentInstance(video.get("imageurl"), video.get("videourl"), video.get("title"),
				position, getCount());
	}

	@Override
	public int getCount() {
		return mVideos == null ? 0 : mVideos.size();
	}
}
