/*
 * Shows one video as a full-screen thumbnail: tapping the thumbnail opens the video URL in
 * whatever app handles it, a caption bar sits at the top and a "position of count" bar at the
 * bottom. newFragmentInstance packs the URLs, title and paging numbers into the arguments Bundle,
 * and onCreateView reads them back while it stacks a centered spinner, the image view and two
 * inflated caption layouts into one RelativeLayout. The IList callbacks have empty bodies or
 * return fixed values.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmbededVideoGalleryFragment extends GenericFragment implements IList {

	private String mVideoUrl = "";
	protected Activity mActivity;
	private NetworkedCacheableImageView videoImageView;
	protected Context mContext;
	private String title;
	private String imageurl;
	protected int position;
	protected int count;
	protected Bundle savedInstanceState;
	private FrameLayout captionLayout;
	private TextView tvCaption;
	private TextView tvPhotoTracer;

	/**
	 * The Bundle keys here must match the ones onCreateView reads; the arguments Bundle is kept by
	 * the framework when the fragment is re-created.
	 */
	public static EmbededVideoGalleryFragment newFragmentInstance(String url, String videourl, String title, int position, int count) {
		EmbededVideoGalleryFragment videoGalleryFragment = new EmbededVideoGalleryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("imageurl", url);
		bundle.putString("videourl", videourl);
		bundle.putString("title", title);
		bundle.putInt("position", position);
		bundle.putInt("count", count);
		videoGalleryFragment.setArguments(bundle);
		return videoGalleryFragment;
	}

	@Override
	public void Log(String log) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the inflater in the inherited mLayoutInflater field and takes the context from
		// it, so the later inflations use the same context.
		this.savedInstanceState = savedInstanceState;
		this.mLayoutInflater = inflater;
		mContext = mLayoutInflater.getContext();
		RelativeLayout relativeLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.photo_gallery_fragment_layout, container,
				false);
		// getArguments() is only non-null when the fragment was created through
		// newFragmentInstance or given arguments some other way.
		mVideoUrl = getArguments().getString("videourl");
		imageurl = getArguments().getString("imageurl");
		this.title = getArguments().getString("title");
		position = getArguments().getInt("position");
		count = getArguments().getInt("count");

		ProgressView progressView = new ProgressView(mContext);

		int resourceId = R.drawable.spinner_icon;
		float density = mContext.getResources().getDisplayMetrics().density;
		float scalingFactor = CustomProgressBar.getPBarScalingFactor("header");
		Object spinnerIcon;
		BitmapDrawable placeHolderDrawable = null;

		// The spinner is scaled by screen density times the "header" factor, e.g. a density of 2.0
		// with a factor of 0.5 gives 1.0.
		density = density * scalingFactor;
		// A spinner icon configured in app_settings takes precedence; the bundled spinner_icon is
		// used when the key is absent or the scaled image comes back null.
		if (IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")) {
			spinnerIcon = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.app_settings.get("centered_progressbar_spinner_icon"), density, mContext);
			if (spinnerIcon != null) {
				placeHolderDrawable = (BitmapDrawable) spinnerIcon;
			}
		}
		if (placeHolderDrawable != null) {
			progressView.setImageDrawable(placeHolderDrawable);
		} else {
			progressView.setImageDrawable(BitmapLoader.getScaledImageDrawable(resourceId, density, mContext));
		}
		RelativeLayout.LayoutParams linLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		linLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressView.setLayoutParams(linLayoutParam);
		// Added before the image view, so in RelativeLayout's drawing order the image view is
		// drawn over the spinner.
		relativeLayout.addView(progressView);

		videoImageView = new NetworkedCacheableImageView(mContext, null);
		videoImageView.loadImage(imageurl, true, null, true);
		videoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		relativeLayout.addView(videoImageView);
		videoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The video URL, passed through Utils.urlBuilder, is opened with ACTION_VIEW;
				// startActivity throws ActivityNotFoundException if no installed app handles the
				// URI.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(mVideoUrl))));
			}
		});
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParam.setMargins(0, 0, 0, 0);
		videoImageView.setLayoutParams(layoutParam);
		videoImageView.setPadding(0, 0, 0, 0);
		NetworkedCacheablePhotoView.isImageLoaded();

		// Inflated with no parent, so its layout params come from the code below rather than from
		// the XML.
		View captionView = mLayoutInflater.inflate(R.layout.video_caption_layout, null);
		captionLayout = (FrameLayout) captionView.findViewById(R.id.caption_layout);
		tvCaption = (TextView) captionView.findViewById(R.id.tv_caption);
		tvPhotoTracer = (TextView) captionView.findViewById(R.id.tvPhotoTracer);
		// The top bar shows only the title, so its counter text is hidden; an empty title hides
		// the whole caption layout.
		tvPhotoTracer.setVisibility(View.GONE);
		if (Utils.isNotEmpty(title)) {
			tvCaption.setText(Utils.capitalizeFirstLetters(title));
			captionLayout.setVisibility(View.VISIBLE);
		} else {
			captionLayout.setVisibility(View.GONE);
		}

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(ColorParser.parseColor("00000066"));
		gradientDrawable.setStroke(2, Color.BLACK);
		// GradientDrawable takes radii as four x/y pairs: top-left, top-right, bottom-right,
		// bottom-left, so only the bottom corners of the top bar are rounded by 6 px.
		gradientDrawable.setCornerRadii(new float[] { 0, 0, 0, 0, 6, 6, 6, 6 });
		captionView.setBackgroundDrawable(gradientDrawable);

		captionView.setOnTouchListener(onTouchListener);
		// The height of 55 is in raw pixels, because LayoutParams sizes are not density-scaled.
		RelativeLayout.LayoutParams captionLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 55);
		captionLayoutParam.setMargins(0, 0, 0, 0);
		captionLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		captionLayout.setLayoutParams(captionLayoutParam);

		relativeLayout.addView(captionView);

		// The same layout is inflated again for the bottom bar, and the fields are reassigned, so
		// after onCreateView they refer to the bottom bar's views.
		View photoTracer = mLayoutInflater.inflate(R.layout.video_caption_layout, null);
		captionLayout = (FrameLayout) photoTracer.findViewById(R.id.caption_layout);
		tvCaption = (TextView) photoTracer.findViewById(R.id.tv_caption);
		tvPhotoTracer = (TextView) photoTracer.findViewById(R.id.tvPhotoTracer);
		tvCaption.setVisibility(View.GONE);
		tvPhotoTracer.setGravity(Gravity.CENTER);
		// The position is 0-based but shown 1-based, e.g. position 2 with count 5 shows "3", the
		// R.string.of text, then "5". The field itself is incremented, so it stays 1-based
		// afterwards. A negative position or a zero count leaves the text as the layout defines
		// it.
		if (this.position > -1 && count > 0) {

			this.position = this.position + 1;
			String curPosition = position + "";
			tvPhotoTracer.setText(curPosition + " " + getResources().getString(R.string.of) + " " + count);
		}

		GradientDrawable gradient1 = new GradientDrawable();
		gradient1.setColor(ColorParser.parseColor("#00000066"));
		gradient1.setStroke(2, Color.BLACK);
		// Mirrors the top bar: only the top corners of the bottom bar are rounded.
		gradient1.setCornerRadii(new float[] { 6, 6, 6, 6, 0, 0, 0, 0 });
		photoTracer.setBackgroundDrawable(gradient1);

		RelativeLayout.LayoutParams photoTracerlayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 55);
		photoTracerlayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		captionLayout.setLayoutParams(photoTracerlayoutParam);

		relativeLayout.addView(photoTracer);
		return relativeLayout;
	}

	/**
	 * Return the current Density
	 */
	public float getDensity() {
		// Valid only while the fragment is attached, because getActivity() returns null otherwise.
		return getActivity().getResources().getDisplayMetrics().density;
	}

	/**
	 * Flips the layoutCaption view found under the given view between VISIBLE and GONE.
	 */
	private void toggleCaptionVisibility(View view) {
		LinearLayout captionLayout = (LinearLayout) view.findViewById(R.id.layoutCaption);
		if (captionLayout.getVisibility() == View.VISIBLE) {
			captionLayout.setVisibility(View.GONE);
		} else {
			captionLayout.setVisibility(View.VISIBLE);
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleCaptionVisibility(v);
		}
	};

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Toggles only on ACTION_UP, so one tap toggles once rather than on every touch event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				toggleCaptionVisibility(v);
			}
			// Returning false leaves the event unconsumed, so other handlers on the view still
			// receive it.
			return false;
		}
	};

	PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			toggleCaptionVisibility(view);
		}
	};

	/**
	 * The list-building callbacks below do nothing, because this page shows a single video rather
	 * than a list.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataList) {
	}

	@Override
	public void removePushExtras() {
	}

	@Override
	public void startActivityByPush(@SuppressWarnings("rawtypes") Class className) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public void resetParams() {
	}

	@Override
	public void offlineListView() {
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataList, String key) {
		return null;
	}

	@Override
	public int getRowLayout() {
		return 0;
	}

	@Override
	public int getDeviceHeight() {
		// Returns a fixed 400 whatever the real screen height is.
		return 400;
	}

}
