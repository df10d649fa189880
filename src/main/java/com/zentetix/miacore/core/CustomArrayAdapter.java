/*
 * Holds the row data and a styling palette for subclasses. A constructor stores either map rows or
 * SectionListItems. setup then keeps the context, inflater and density and calls readStyles, which
 * resolves every colour, drawable and alpha from the settings before any row is drawn. getView
 * inflates through newView only when no view is recycled, then calls setCustomView, which in the
 * shown subclasses ends by calling bindView. getItemViewType picks palette index 0 or 1.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the list adapters over rows of settings-styled data (one map per row, or
 * SectionListItems for sectioned lists). It reads the table look from the settings once: per
 * view type (0 = row, 1 = alternate row) the text colours, row colour and disclosure icon.
 * Alternate rows exist only when the settings give the alternate palette
 * (list_label_alternate_color); both entries of each array are filled either way.
 * Subclasses inflate (newView), style (setCustomView) and fill (bindView) their rows.
 */
public abstract class CustomArrayAdapter extends BaseAdapter {

	protected static final int VIEW_TYPES = 2;

	/**
	 * Never null. The sectioned constructor leaves it empty, and add appends here.
	 */
	protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;
	/**
	 * Null unless the sectioned constructor ran. When set, getCount and getItem read it instead of
	 * mDataSet.
	 */
	protected CopyOnWriteArrayList<SectionListItem> mObjDataSet;
	protected Context mContext;
	protected Activity mActivity;
	protected LayoutInflater mInflater;
	protected int mRowLayout;
	protected AssetManager mAsset;
	protected float mDensity;
	protected String mTag;

	protected boolean hasLabelImage;
	protected boolean hasNet;
	protected boolean wantGPS;
	protected GPSTracker gpsTracker;
	/**
	 * The last position passed to getView; subclasses write it as well.
	 */
	protected int position;

	/** Row background alpha, 0 to 255 (app_std_box_bg_alpha). */
	protected int alpha = 255;
	protected int[] title_colors = new int[VIEW_TYPES];
	protected int[] subtitle_colors = new int[VIEW_TYPES];
	protected int[] subtitle_extra_colors = new int[VIEW_TYPES];
	protected int[] label_colors = new int[VIEW_TYPES];
	protected int[] category_title_colors = new int[VIEW_TYPES];
	protected List<Integer> listLabelColors = new ArrayList<Integer>();
	protected List<BitmapDrawable> disclosureIcons = new ArrayList<BitmapDrawable>();
	protected List<BitmapDrawable> rowBackgrounds = new ArrayList<BitmapDrawable>();
	protected ColorDrawable[] colorDrawables = new ColorDrawable[VIEW_TYPES];
	protected ColorDrawable[] colorDrawablesCategory = new ColorDrawable[VIEW_TYPES];
	protected Drawable distanceBg;

	protected int booking_title_color;
	protected int booking_subtitle_color;
	protected int booking_label_color;
	protected int[] bookingRowColors = new int[VIEW_TYPES];
	protected ColorDrawable[] bookingColorDrawables = new ColorDrawable[VIEW_TYPES];

	private final boolean alternateRows;

	public CustomArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, String tag) {
		// Short form: no label image, no GPS and no tracker.
		this(context, rowLayout, data, false, false, null, tag);
	}

	public CustomArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean hasLabelImage, boolean wantGPS, GPSTracker gpsTracker, String tag) {
		this.mDataSet = data != null ? data : new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		this.hasLabelImage = hasLabelImage;
		this.hasNet = hasLabelImage;
		this.wantGPS = wantGPS;
		this.gpsTracker = gpsTracker;
		this.mTag = tag;
		// Checked once, so a later settings change does not alter an existing adapter.
		this.alternateRows = IPConstants.hasKeySafely("list_label_alternate_color");
		setup(context, rowLayout);
	}

	/** A sectioned list: rows come from items' maps. */
	public CustomArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<SectionListItem> items) {
		this.mObjDataSet = items != null ? items : new CopyOnWriteArrayList<SectionListItem>();
		this.mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		this.alternateRows = IPConstants.hasKeySafely("list_label_alternate_color");
		setup(context, rowLayout);
	}

	private void setup(Context context, int rowLayout) {
		mContext = context;
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
		mRowLayout = rowLayout;
		mInflater = LayoutInflater.from(context);
		mAsset = context.getAssets();
		mDensity = context.getResources().getDisplayMetrics().density;
		readStyles();
	}

	private void readStyles() {
		try {
			// The setting is a fraction: "0.5" gives round(127.5) = 128. An unreadable number
			// gives opaque 255.
			alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255f);
		} catch (NumberFormatException e) {
			alpha = 255;
		}
		fill(title_colors, "app_std_title_table_color", Color.BLACK);
		fill(subtitle_colors, "app_std_subtitle_table_color", Color.DKGRAY);
		fill(subtitle_extra_colors, "app_std_subtitle_extra_table_color", Color.DKGRAY);
		fill(category_title_colors, "app_std_category_title_table_color", Color.BLACK);
		// The label colour prefers list_label_color, then app_std_label_table_color, then dark
		// gray. The alternate colour falls back to the first.
		label_colors[0] = color("list_label_color", color("app_std_label_table_color", Color.DKGRAY));
		label_colors[1] = color("list_label_alternate_color", label_colors[0]);
		// The same two colours as a List, which ContentArrayAdapter reads for its label icons.
		listLabelColors.add(label_colors[0]);
		listLabelColors.add(label_colors[1]);

		int[] rowColors = new int[VIEW_TYPES];
		fill(rowColors, "app_std_row_table_color", Color.WHITE);
		int[] categoryColors = new int[VIEW_TYPES];
		// When unset, category backgrounds take the first row colour for both types.
		fill(categoryColors, "app_std_bg_table_color", rowColors[0]);
		for (int i = 0; i < VIEW_TYPES; i++) {
			colorDrawables[i] = new ColorDrawable(rowColors[i]);
			colorDrawablesCategory[i] = new ColorDrawable(categoryColors[i]);
			// Booking drawables are separate instances from colorDrawables, so setAlpha on a row
			// drawable leaves them unchanged.
			bookingColorDrawables[i] = new ColorDrawable(rowColors[i]);
		}
		// Shares the rowColors array itself, not a copy.
		bookingRowColors = rowColors;
		booking_title_color = color("app_std_booking_title_table_color", title_colors[0]);
		booking_subtitle_color = color("app_std_booking_subtitle_table_color", subtitle_colors[0]);
		booking_label_color = color("app_std_booking_other_text_color", label_colors[0]);

		// disclosureIcons ends up empty when the arrow image is null. Otherwise it holds two
		// entries, the second falling back to the first, which is why subclasses test size() >
		// viewType.
		BitmapDrawable arrow = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"), mContext);
		if (arrow != null) {
			BitmapDrawable alternate = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico_alternate"), mContext);
			disclosureIcons.add(arrow);
			disclosureIcons.add(alternate != null ? alternate : arrow);
		}
	}

	/** The colour of key for both view types, or of key + "_alternate" for the alternate rows. */
	private static void fill(int[] colors, String key, int fallback) {
		// With only "app_std_title_table_color" set, its colour fills index 0 and 1. Adding
		// "app_std_title_table_color_alternate" changes index 1 only.
		colors[0] = color(key, fallback);
		colors[1] = color(key + "_alternate", colors[0]);
	}

	private static int color(String key, int fallback) {
		// An empty or unreadable value gives the fallback, through the two-argument parseColor.
		return ColorParser.parseColor(IPConstants.getKeySafely(key), fallback);
	}

	public abstract void init();

	public abstract Object resolveLayoutItems(Object holder, View view);

	protected abstract View newView(ViewGroup parent);

	protected abstract void bindView(View view, Map<String, String> row);

	protected abstract void setCustomView(View view, int viewType, Map<String, String> row);

	/** A row of the map list; sectioned adapters bind their own rows. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This reads mDataSet, so subclasses over SectionListItems override getView.
		View view = convertView != null ? convertView : newView(parent);
		this.position = position;
		setCustomView(view, getItemViewType(position), mDataSet.get(position));
		return view;
	}

	@Override
	public int getCount() {
		return mObjDataSet != null ? mObjDataSet.size() : mDataSet.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjDataSet != null ? mObjDataSet.get(position) : mDataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES;
	}

	@Override
	public int getItemViewType(int position) {
		// Without the alternate palette, every row is type 0. With it, even positions are 0 and
		// odd ones 1, so position 5 gives 1.
		return alternateRows ? position % 2 : 0;
	}

	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getmDataSet() {
		return mDataSet;
	}

	/**
	 * Appends to mDataSet only, so a sectioned adapter's count does not change.
	 */
	public void add(ConcurrentHashMap<String, String> row) {
		mDataSet.add(row);
		notifyDataSetChanged();
	}

	public void clear() {
		// Empties both stores before the list redraws.
		mDataSet.clear();
		if (mObjDataSet != null) {
			mObjDataSet.clear();
		}
		notifyDataSetChanged();
	}

	public Context getContext() {
		return mContext;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/** The device position as {latitude, longitude}, or null without a tracker. */
	public double[] getGPS() {
		if (gpsTracker == null) {
			return null;
		}
		// A new array on each call.
		return new double[] { gpsTracker.getLatitude(), gpsTracker.getLongitude() };
	}
}
