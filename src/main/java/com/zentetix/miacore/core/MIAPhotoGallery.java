/*
 * Shows a swipeable pager of user photos with a circle page indicator along the bottom, and opens
 * a full-screen gallery screen when a page is tapped. init builds the pager. loadPhotos must then
 * be called with an activity and photos: it fills the item list and the image URL list, sets the
 * pager adapter, and styles and attaches the indicator from app settings. Page taps come back
 * through onClick. Page selection and outside visibility changes are passed on to the stored
 * items.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class MIAPhotoGallery extends RelativeLayout implements MIAPhotoGalleryItem.OnItemClickListener, MIAGalleryItemListener {

	public interface OnClickListener {
		void onClickListener();
	}
	private HackyViewPager gallery;
	private FragmentActivity activity;
    private CopyOnWriteArrayList<String> mGalleryImages;
    private CirclePageIndicator mIndicator;

    private boolean fullScreen = true;

    public MIAPhotoGallery(Context context) {
		super(context);
		init();
	}
	private ArrayList<MIAPhotoGalleryItem> items;
	public MIAPhotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MIAPhotoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private OnClickListener onClickListener;

	/**
	 * Called from every constructor. The removeView calls detach an earlier pager and indicator if
	 * init runs again; on first run both fields are still null. The indicator is only created
	 * here, and loadPhotos attaches it.
	 */
	public void init() {

		try {
			this.removeView(gallery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.removeView(mIndicator);
		} catch (Exception e) {
			e.printStackTrace();
		}
		gallery = new HackyViewPager(getContext());
		try {
			gallery.setId(View.generateViewId());
        }
        catch(NoSuchMethodError nsme){ // Fallback when View.generateViewId is unavailable
            gallery.setId(Utils.generateViewId());
        }
		gallery.setDrawingCacheEnabled(false);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Tells each item whether it is the selected page. Selecting page 2 of four sends
				// false, false, true, false.
				for (int i = 0; i < items.size(); i++) {
					items.get(i).onVisibilityChanged(index == i);
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		gallery.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.addView(gallery);

        mIndicator = new CirclePageIndicator(getContext());
	}

	/**
	 * Call this function to load the photos in the Gallery.
	 * @param activity caller Activity
	 * @param userPhotos photos to load
	 */
	public void loadPhotos(FragmentActivity activity, UserPhotoModel[] userPhotos, boolean enhanced) {
		this.activity = activity;
		// A null or empty array leaves the previous items, URL list, adapter and indicator in place.
		if(userPhotos != null && userPhotos.length > 0) {
            // Repeated image URLs are kept once in the list sent to the full-screen screen: URLs
            // a, b, a give a, b. The items list still gets one entry per photo, three here.
            mGalleryImages = new CopyOnWriteArrayList<String>();
			items = new ArrayList<MIAPhotoGalleryItem>(userPhotos.length);
			for (int i = 0; i < userPhotos.length; i++) {
				UserPhotoModel photo = userPhotos[i];
                if (!mGalleryImages.contains(photo.getImage())) {
                    mGalleryImages.add(photo.getImage());
                }
				MIAPhotoGalleryItem item = new MIAPhotoGalleryItem(photo);
				item.setOnItemClickListener(this);
				item.setMyPosition(i);
				item.setPosition(0);
				items.add(item);
			}
			// The pager is driven by this simple adapter rather than by the fragment items built
			// above. The adapter drops repeated image URLs itself, ignoring case, and reports page
			// taps back to onClick.
			MIASimplePhotogalleryAdapter adapter = new MIASimplePhotogalleryAdapter(userPhotos, activity, this, enhanced);
			gallery.setOffscreenPageLimit(1);
			gallery.setAdapter(adapter);

            mIndicator.setViewPager(gallery);
            // Radius is read from the dashboard_indicator_circle_radius setting and defaults to 3.
            // A non-numeric value is logged and the default kept. It is then scaled by screen
            // density, so 3 at density 2.0 gives 6 px.
            float indicatorRadius = 3.0f;
            if (IPConstants.app_settings.containsKey("dashboard_indicator_circle_radius") && StringUtils.isNotEmpty(IPConstants.getKeySafely("dashboard_indicator_circle_radius"))) {
                try {
                   indicatorRadius = Float.valueOf(IPConstants.getKeySafely("dashboard_indicator_circle_radius"));

                }catch (NumberFormatException exception){
                    exception.printStackTrace();
                }
            }
            // Hidden when only one photo was passed, since there is nothing to page between.
            mIndicator.setVisibility(items.size()> 1 ? View.VISIBLE: View.GONE);
            mIndicator.setRadius(indicatorRadius * this.getContext().getResources().getDisplayMetrics().density);
            // Stroke width defaults to 1 and, unlike the radius, is not scaled by density.
            float indicatorStrokeWidth = 1.0f;
            if (IPConstants.app_settings.containsKey("indicator_stroke_width") && StringUtils.isNotEmpty(IPConstants.getKeySafely("indicator_stroke_width"))) {
                try {
                   indicatorStrokeWidth = Float.valueOf(IPConstants.getKeySafely("indicator_stroke_width"));

                }catch (NumberFormatException exception){
                    exception.printStackTrace();
                }
            }
            mIndicator.setStrokeWidth(indicatorStrokeWidth);
            mIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
            mIndicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_page_color")));
            mIndicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_fill_color")));
            mIndicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_stroke_color")));
            RelativeLayout.LayoutParams iparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            iparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mIndicator.setLayoutParams(iparams);
            int padding = (int) (8 * this.getContext().getResources().getDisplayMetrics().density);
            mIndicator.setPadding(padding, padding, padding, padding);
            try {
                // The parent check stops a repeated loadPhotos from adding the indicator twice.
                if (mIndicator.getParent() == null)
                    this.addView(mIndicator);
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
		}
	}
	public void setGalleryOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	@Override
	public void onClick(int position) {
		if (fullScreen == false && onClickListener != null)
			onClickListener.onClickListener();
		else {
			Intent intent = new Intent(getContext(), PhotoGalleryViewPagerActivity.class);
			// send the list of photos to the photo gallery screen
			intent.putExtra("imageUrls", mGalleryImages);
			intent.putExtra("position", position);
			intent.putExtra("hide_grid_button", true);
            try{
                intent.putExtra("title", Utils.getBundleValue(activity.getIntent(), "title").toString());
            }catch (Exception e){
                try{
                    intent.putExtra("title", Utils.getBundleValue(activity.getIntent(), "name").toString());
                }catch (Exception e2){
                    intent.putExtra("title", "");
                }
            }
			activity.startActivity(intent);
		}
	}
	@Override
	public void onVisibilityChanged(boolean visible) {
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).onVisibilityChanged(visible);
			}
		}		
	}
}
