/*
 * Shows a share panel that slides up from the bottom, split into pager pages of app icons.
 * onCreateView sizes the panel, then builds the pages through a TaskBuilder: the work step fetches
 * targets from PackageRetriever and slices them into SharePageFragments, and the post step wires
 * the pager and resets the load counters. Each page reports back through onFragmentLoaded; once
 * every page has loaded, open() plays the slide-in and fade-in. Tapping outside the panel closes
 * it, and tapping a target forwards the ResolveInfo to sharePanel.dispatch. setSharePanel must be
 * called before the view is created.
 */
package com.zentetix.miacore.social;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisFrameLayout;

import java.util.ArrayList;

public class ShareFragment extends Fragment implements SharePageFragmentInterface {

	public static ShareFragment newInstance() {

		Bundle args = new Bundle();

		ShareFragment fragment = new ShareFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Static, so the values set by the most recent page build are shared by all instances.
	 */
	private static int ROWS_PER_PAGE;
	private static int COLUMNS_PER_PAGE;

	private LinearLayout parentLayout;
	private LinearLayout panelLayout;
	private LinearLayout clickableLayout;
	private CantTouchThisFrameLayout touchLockingLayout;

	private ShareViewPager shareViewPager;
	private ShareViewPagerIndicator shareViewPagerIndicator;
	private ShareAdapter shareAdapter;
	private ArrayList<SharePageComponent> data;

	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.share_fragment, null);

		// The amount that hides the panel below the screen. For example, a 1920 px screen with a
		// 96 px navigation bar gives 960 + 48 = 1008.
		translationYQty = getResources().getDisplayMetrics().heightPixels / 2 + getNavigationBarHeight() / 2;

		touchLockingLayout  = (CantTouchThisFrameLayout) root.findViewById(R.id.touch_locking_layout);
		clickableLayout = (LinearLayout) root.findViewById(R.id.clickable_layout);
		parentLayout = (LinearLayout) root.findViewById(R.id.parent_layout);
		panelLayout = (LinearLayout) root.findViewById(R.id.panel_layout);
		panelLayout.setPadding(0, 0, 0, getNavigationBarHeight());

		shareViewPager = (ShareViewPager) root.findViewById(R.id.share_view_pager);
		shareViewPagerIndicator = (ShareViewPagerIndicator) root.findViewById(R.id.share_view_pager_indicator);

		// The panel's height equals the hidden offset, and its bottom padding keeps icons clear of
		// the navigation bar.
		panelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) translationYQty));
		clickableLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (isOpened()) close();
			}
		});

		// consumes clicks on the panel so they do not reach the clickable layout
		parentLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

			}
		});

		// The pre, work and post operations run in that order, and the post step relies on the
		// data list filled by the work step.
		TaskBuilder taskBuilder = new TaskBuilder();
		taskBuilder
			.addPreOperation(new TaskBuilder.PreOperation() {
				@Override
				public void doWork() {
					Logger.onChannel(Channel.DEBUG, "# PreOperation.doWork()");
				}
			})
			.addWorkOperation(new TaskBuilder.WorkOperation() {
				@Override
				public void doWork() {
					Logger.onChannel(Channel.DEBUG, "# WorkOperation.doWork()");

					data = new ArrayList<>();
					SharePageFragment sharePageFragment;

					// Reads sharePanel, so it throws if setSharePanel has not been called yet.
					ArrayList<ResolveInfo> shareablePackages = PackageRetriever.getShareablePackages(getActivity(), sharePanel);
					ArrayList<ResolveInfo> packages = new ArrayList<ResolveInfo>();

					// Portrait gives 2 x 4 = 8 targets per page, landscape gives 1 x 6 = 6.
					ROWS_PER_PAGE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1);
					COLUMNS_PER_PAGE = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 6);
					int count = 0;
					for (int i = 0; i < shareablePackages.size(); i++) {
						if (count == 0)  packages = new ArrayList<ResolveInfo>();
						packages.add(shareablePackages.get(i));
						count++;

						// A page is cut when it is full or at the last target. For example, 10
						// targets in portrait give pages of 8 and 2, and in landscape pages of 6
						// and 4. With no targets, no page is made.
						if (count == (ROWS_PER_PAGE * COLUMNS_PER_PAGE) || i == shareablePackages.size() - 1) {
							sharePageFragment = SharePageFragment.newInstance();
							sharePageFragment.setRows(ROWS_PER_PAGE);
							sharePageFragment.setColumns(COLUMNS_PER_PAGE);
							// The index is taken before the add, so pages are numbered 0, 1, 2 in
							// order.
							sharePageFragment.setPageIndex(data.size());
							sharePageFragment.setResolveInfos(packages);
							data.add(new SharePageComponent(sharePageFragment, data.size()));
							count = 0;
						}
					}
				}
			})
			.addPostOperation(new TaskBuilder.PostOperation() {
				@Override
				public void doWork() {
					Logger.onChannel(Channel.DEBUG, "# PostOperation.doWork()");
					// From here isReady stays false until every page has called onFragmentLoaded.
					// Before this step both counts are zero, so isReady is true.
					fragmentsCreatedCount = data.size();
					fragmentsLoadedCount = 0;

					for (int i = 0; i < data.size(); i++) {
						((SharePageFragment) (data.get(i).getFragment())).setSharePageFragmentInterface(ShareFragment.this);
					}
					shareAdapter = new ShareAdapter(getChildFragmentManager(), data);

					shareViewPager.setScrollingEnabled(true);
					// The limit covers every page so that all pages can be created without
					// swiping, which the loaded count relies on.
					shareViewPager.setOffscreenPageLimit(data.size());
					shareViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.default_margin));
					shareViewPager.setAdapter(shareAdapter);
					shareViewPager.setOnPageChangeListener(shareViewPagerIndicator);
					shareViewPagerIndicator.setAdapter(shareAdapter);

					shareAdapter.notifyDataSetChanged();
				}
			})
			.build()
			.run();

		// Starts hidden. The animators do not exist yet, since onViewCreated builds them, so the
		// stop methods must tolerate null.
		onClosed();

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Built here because translationYQty and the views are set only in onCreateView. Slide and
		// fade share timing, and only the slide animators carry listeners.
		animatorIn = ObjectAnimator.ofFloat(parentLayout, "translationY", translationYQty, 0);
		animatorIn.setInterpolator(new FastOutSlowInInterpolator());
		animatorIn.setDuration(400);
		animatorIn.setStartDelay(100);
		animatorIn.addListener(listenerIn);

		animatorOut = ObjectAnimator.ofFloat(parentLayout, "translationY", 0, translationYQty);
		animatorOut.setInterpolator(new FastOutSlowInInterpolator());
		animatorOut.setDuration(400);
		animatorOut.setStartDelay(100);
		animatorOut.addListener(listenerOut);

		colorIn = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 0, 1);
		colorIn.setInterpolator(new FastOutSlowInInterpolator());
		colorIn.setDuration(400);
		colorIn.setStartDelay(100);

		colorOut = ObjectAnimator.ofFloat(touchLockingLayout, "alpha", 1, 0);
		colorOut.setInterpolator(new FastOutSlowInInterpolator());
		colorOut.setDuration(400);
		colorOut.setStartDelay(100);
	}

	/**
	 * fragmentsCreatedCount is the number of pages built, and fragmentsLoadedCount is how many
	 * have reported in through onFragmentLoaded.
	 */
	private int fragmentsLoadedCount;
	private int fragmentsCreatedCount;

	@Override
	public void onFragmentLoaded() {
		fragmentsLoadedCount++;
		// Clamped so repeated reports cannot push the count past the page count. With 3 pages, a
		// fourth call still leaves it at 3 and keeps isReady true.
		if (fragmentsLoadedCount > fragmentsCreatedCount) fragmentsLoadedCount = fragmentsCreatedCount;
		if (isReady()) open();
	}

	@Override
	public void onIntentClicked(ResolveInfo resolveInfo) {
		sharePanel.dispatch(resolveInfo, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.onChannel(Channel.DEBUG, "# SHAREFRAGMENT > requestCode : " + requestCode + ", resultCode : " + resultCode);
	}

	private int getNavigationBarHeight() {
		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	public void open() {
		Logger.onChannel(Channel.DEBUG, "# open");
		// open and close do nothing until every page has loaded.
		if (isReady() == false) return;

		stopOutAnimations();
		startInAnimations();
	}

	public void close() {
		if (isReady() == false) return;
		Logger.onChannel(Channel.DEBUG, "# close");

		// Animator.cancel also delivers onAnimationEnd, so cancelling a running slide-in runs
		// onOpened, which snaps the panel to translation 0 before the slide-out starts.
		stopInAnimations();
		startOutAnimations();
	}

	public void onOpened() {
		Logger.onChannel(Channel.DEBUG, "# onOpened");

		stopInAnimations();
		stopOutAnimations();

		// Pins the final state so the panel ends exactly open even after a cancelled animation.
		parentLayout.setTranslationY(0);
		touchLockingLayout.setAlpha(1);
	}

	public void onClosed() {
		Logger.onChannel(Channel.DEBUG, "# onClosed");

		stopInAnimations();
		stopOutAnimations();

		parentLayout.setTranslationY(translationYQty);
		touchLockingLayout.setAlpha(0);
	}

	// Animations

	private ObjectAnimator animatorIn;
	private ObjectAnimator colorIn;

	private ObjectAnimator animatorOut;
	private ObjectAnimator colorOut;

	private float translationYQty;

	/**
	 * Only the slide animator carries this listener. The views become visible when the slide-in
	 * starts, and the end handler fixes the open position.
	 */
	private Animator.AnimatorListener listenerIn = new Animator.AnimatorListener() {
		@Override public void onAnimationStart(Animator animation) {
			clickableLayout.setVisibility(View.VISIBLE);
			touchLockingLayout.setVisibility(View.VISIBLE);
			parentLayout.setVisibility(View.VISIBLE);
		}
		@Override public void onAnimationRepeat(Animator animation) {}
		@Override public void onAnimationEnd(Animator animation) {
			onOpened();
		}
		@Override public void onAnimationCancel(Animator animation) {}
	};

	/**
	 * After the slide-out the views are set to GONE, so the clickable layout no longer catches
	 * taps.
	 */
	private Animator.AnimatorListener listenerOut = new Animator.AnimatorListener() {
		@Override public void onAnimationStart(Animator animation) {}

		@Override
		public void onAnimationEnd(Animator animation) {
			clickableLayout.setVisibility(View.GONE);
			touchLockingLayout.setVisibility(View.GONE);
			parentLayout.setVisibility(View.GONE);
			onClosed();

		}
		@Override public void onAnimationCancel(Animator animation) {}
		@Override public void onAnimationRepeat(Animator animation) {}
	};

	/**
	 * Null checks cover calls made before onViewCreated has built the animators.
	 */
	private void stopInAnimations() {
		if (animatorIn != null) {
			if (animatorIn.isRunning()) animatorIn.cancel();
		}
		if (colorIn != null) {
			if (colorIn.isRunning()) colorIn.cancel();
		}
	}

	private void stopOutAnimations() {
		if (animatorOut != null)  {
			if (animatorOut.isRunning()) animatorOut.cancel();
		}
		if (colorOut != null)  {
			if (colorOut.isRunning()) colorOut.cancel();
		}
	}

	private void startInAnimations() {
		if (animatorIn != null) {
			if (!animatorIn.isRunning()) animatorIn.start();
		}
		if (colorIn != null) {
			if (!colorIn.isRunning()) colorIn.start();
		}
	}

	private void startOutAnimations() {
		if (animatorOut != null) {
			if (!animatorOut.isRunning()) animatorOut.start();
		}
		if (colorOut != null) {
			if (!colorOut.isRunning()) colorOut.start();
		}
	}

	public boolean isAnimating() {
		if (animatorIn != null && animatorIn.isRunning()) return true;
		if (animatorOut != null && animatorOut.isRunning()) return true;
		if (colorIn != null && colorIn.isRunning()) return true;
		if (colorOut != null && colorOut.isRunning()) return true;
		return false;
	}

	/**
	 * Both isOpened and isClosed return false while any animator runs; otherwise a translation of
	 * 0 means open and any positive translation means closed.
	 */
	public boolean isOpened() {
		//noinspection SimplifiableIfStatement
		if (isAnimating()) return false;
		return (parentLayout.getTranslationY() == 0);
	}

	public boolean isClosed() {
		//noinspection SimplifiableIfStatement
		if (isAnimating()) return false;
		return (parentLayout.getTranslationY() > 0);
	}

	public boolean isReady() {
		return fragmentsLoadedCount == fragmentsCreatedCount;
	}

	// Setter and Getters

	private SharePanel sharePanel;

	/**
	 * Must be set before onCreateView runs its work step, and before any page click reaches
	 * onIntentClicked.
	 */
	public void setSharePanel(SharePanel sharePanel) {
		this.sharePanel = sharePanel;
	}
}
