/*
 * Binds event rows, each a string map from a shared dataset, to list row views. A row shows a date
 * label, a city-or-category label, an optional thumbnail, and either a distance badge or a
 * disclosure icon. getView stores the position and inflates a row through newView only when no
 * recycled view is given; newView caches child views in a ViewHolder tag and applies fonts, sizes
 * and thumbnail size. setCustomView then applies per-view-type colors and icons and calls bindView
 * for the content. Styling comes from IPConstants.app_settings keys, and labelIsLocation decides
 * which field and which icon list the second label uses.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public final class EventsArrayAdapter extends CustomArrayAdapter {
	/**
	 * Index 0 holds the default date icon and index 1 the alternate when its key exists;
	 * setCustomView picks the entry by view type.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<>();
	private ArrayList<BitmapDrawable> locationIcons = new ArrayList<>();
	/**
	 * Once true it stays true, because init and setCustomView only ever set it and never clear it;
	 * bindView reads it to choose between the city and category fields.
	 */
	private boolean labelIsLocation;
	/**
	 * bindView compares this with the 'ocurrent' tab name to choose between a start-date and an
	 * until-stop-date label; when empty, only the start date is used.
	 */
	private String mPageTitle="";
		// views
	private static class ViewHolder {
		ImageView smallpic;
		ImageView label1Icon;
		AwesomeTextView label1TvIcon;
		TextView tvLabel1;
		ImageView label2Icon;
		AwesomeTextView label2TvIcon;
		TextView tvLabel2;
		TextView title;
		TextView subtitle;
		TextView subtitleExtra;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
		TextView distance;
		TableLayout tableLabel;
	}

	/**
	 * This form passes no GPS tracker or page title, so mPageTitle stays empty and the date label
	 * always uses the start date.
	 */
	public EventsArrayAdapter(Context ctx, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(ctx, rowLayout, dataSet, "");
		init();
	}

	public EventsArrayAdapter(Context ctx, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean hasNet, boolean wantGPS, GPSTracker tracker, String pageTitle) {
		super(ctx, rowLayout, dataSet, hasNet, wantGPS, tracker, "");
		// Stored before init runs; only bindView reads it.
		mPageTitle = pageTitle;

		init();
	}

	/**
	 * Loads label icons once per adapter, and only when hasLabelImage is set. Each list gets the
	 * default icon first and the alternate second if its key exists, matching the view-type
	 * indexes used in setCustomView. Location icons are loaded when the location-name setting is
	 * YES and category icons otherwise, so init fills only one of the two lists.
	 */
	public void init() {
		if (hasLabelImage) {
			dateIcons.add((BitmapDrawable)BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico"), mContext));
			if(IPConstants.app_settings.containsKey("app_calendar_svc_ico_alternate")){
				dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico_alternate"), mContext));
			}
			if (IPConstants.app_settings.containsKey("app_eventlist_label_is_locationname") && IPConstants.getKeySafely("app_eventlist_label_is_locationname").equalsIgnoreCase("YES")) {
				labelIsLocation = true;
			}
			if(labelIsLocation){
				locationIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_location_svc_ico"), mContext));
				if(IPConstants.app_settings.containsKey("app_location_svc_ico_alternate")){
					locationIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_location_svc_ico_alternate"), mContext));
				}
			}else{
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));
				if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")){
					categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
				}
			}
		}
	}

	 	@Override
	    public View getView(int position, View convertView, ViewGroup parent) {	
	    	// bindView reads this field to compute the row's view type, so it must be set before
	    	// setCustomView runs.
	    	this.position=position;

	        final Map<String, String> row = mDataSet.get(position);
	        if (convertView == null) {
	            // A recycled view already carries the ViewHolder tag from newView, so only a fresh
	            // row is inflated.
	            convertView = newView(parent);
	        }

	        // The view type, not the list position, is passed on, so setCustomView indexes its
	        // color arrays and icon lists by type.
	        setCustomView(convertView, getItemViewType(position), row);
	        // Stored under its own key so the default tag stays free for the ViewHolder.
	        convertView.setTag(R.id.uniqueid, row.get("uniqueid"));
	        return convertView;
	    }
	 
	/**
	 * The position parameter holds the view type passed by getView. The hide-label-icon block runs
	 * after bindView because bindView sets icon visibility for each row and would otherwise show
	 * the icons again.
	 */
	@Override
	protected void setCustomView(View v, int position, Map<String, String> row) {
		ViewHolder views = (ViewHolder) v.getTag();

		// Basic Layout options
		views.title.setTextColor(title_colors[position]);
		views.subtitle.setTextColor(subtitle_colors[position]);
		views.subtitleExtra.setTextColor(subtitle_extra_colors[position]);
		views.tvLabel1.setTextColor(label_colors[position]);
		views.tvLabel2.setTextColor(label_colors[position]);

		// Icon glyph colors are applied only for view types that have an entry in listLabelColors.
		if (listLabelColors.size() > position) {
			views.label1TvIcon.setTextColor(listLabelColors.get(position));
		}
		if (listLabelColors.size() > position) {
			views.label2TvIcon.setTextColor(listLabelColors.get(position));
		}

		// A prebuilt distance background wins. Otherwise a shaped drawable is built from the
		// radius, fill and border color settings, but only when all three keys exist, and it is
		// given a border width argument of 1.
		if(distanceBg != null) {
			views.distance.setBackgroundDrawable(this.distanceBg);
		}
		else if(IPConstants.app_settings.containsKey("app_std_distance_border_radius") &&
				IPConstants.app_settings.containsKey("app_std_distance_bg_color") &&
				IPConstants.app_settings.containsKey("app_std_distance_border_color"))
		{
			float   app_std_distance_border_radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
			int app_std_distance_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
			int app_std_distance_border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));

			GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(app_std_distance_border_radius, app_std_distance_bg_color, app_std_distance_border_color, 1, null);
			views.distance.setBackgroundDrawable(gd);
		}

		// With label images, the drawable is chosen by view type; without them, the calendar font
		// glyph at size 12 is used instead.
		if (this.hasLabelImage && dateIcons.size() > 0) {
			views.label1Icon.setImageDrawable(dateIcons.get(position));
		} else {
			views.label1TvIcon.setIconByKey("icon_date_calendar");
			views.label1TvIcon.setIconSize(12);
		}

		// Same check as in init; it can set the flag here but never clear it.
		if (IPConstants.app_settings.containsKey("app_eventlist_label_is_locationname") && IPConstants.getKeySafely("app_eventlist_label_is_locationname").equalsIgnoreCase("YES")) {
			labelIsLocation = true;
		}

		// locationIcons is filled in init only when the flag was already true there, and
		// categoryIcons only when it was false.
		if (this.hasLabelImage) {
			if (labelIsLocation) {
				views.label2Icon.setImageDrawable(this.locationIcons.get(position));
			} else {
				views.label2Icon.setImageDrawable(this.categoryIcons.get(position));
			}
		} else {
			if (labelIsLocation) {
				views.label2TvIcon.setIconByKey("icon_marker_location");
			} else {
				views.label2TvIcon.setIconByKey("icon_category");
			}

			views.label2TvIcon.setIconSize(12);
		}

		// other UI
		if (disclosureIcons.size() > 0) {
			// Disclosure icons are picked by view type, and only once any have been loaded.
			views.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}

		bindView(v, row);

		// Hides all four icons and gives both labels 10dp side padding, plus filled backgrounds
		// and text colors from the date and category label settings. These text colors override
		// the label_colors applied above.
		if (IPConstants.app_settings.containsKey("app_std_hide_label_icon") && IPConstants.getKeySafely("app_std_hide_label_icon").compareToIgnoreCase("YES") == 0) {
			views.label1Icon.setVisibility(View.GONE);
			views.label1TvIcon.setVisibility(View.GONE);
			views.label2Icon.setVisibility(View.GONE);
			views.label2TvIcon.setVisibility(View.GONE);

			// Converts 10dp to pixels for the current screen; for example, density 2 gives 20
			// pixels.
			int condensedPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());
			views.tvLabel1.setPadding(condensedPadding, views.tvLabel1.getPaddingTop(), condensedPadding, views.tvLabel1.getPaddingBottom());
			views.tvLabel2.setPadding(condensedPadding, views.tvLabel2.getPaddingTop(), condensedPadding, views.tvLabel2.getPaddingBottom());

			int date_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_bg_color"));
			int category_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_bg_color"));
			int date_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_text_color"));
			int category_text_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_text_color"));

			views.tvLabel1.setBackgroundColor(date_bg_color);
			views.tvLabel2.setBackgroundColor(category_bg_color);
			views.tvLabel1.setTextColor(date_text_color);
			views.tvLabel2.setTextColor(category_text_color);
		}
	}

	/**
	 * Makes exactly one of the disclosure icon and the distance badge visible. A null or empty
	 * choice falls back to disclosure through one recursive call, and any other unknown string
	 * leaves both views as they were.
	 */
	private void setPairVisibility(ViewHolder views, String view) {
		if (Utils.isNotEmpty(view)) {
			if (view.equalsIgnoreCase("disclosure")) {
				views.disclosureIcon.setVisibility(ImageView.VISIBLE);
				views.distance.setVisibility(View.GONE);
			} else if (view.equalsIgnoreCase("distance")) {
				views.disclosureIcon.setVisibility(ImageView.GONE);
				views.distance.setVisibility(View.VISIBLE);
			}
		} else {
			setPairVisibility(views, "disclosure");
		}
	}

	@Override
	public Object resolveLayoutItems(Object holder, View v) {
		// This adapter keeps its row views in the ViewHolder built by newView.
		return null;
	}

	@Override
	protected View newView(ViewGroup parent) {
		// Inflates the row without attaching it to the parent, then applies styling that is the
		// same for every row, once per inflated view rather than on every bind.
		View v = mInflater.inflate(mRowLayout, parent, false);

		final ViewHolder holder = new ViewHolder();

		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.subtitleExtra = (TextView) v.findViewById(R.id.subtitle_extra);
		holder.tvLabel1 = (TextView) v.findViewById(R.id.label1);
		holder.tvLabel2 = (TextView) v.findViewById(R.id.label2);
		holder.label1Icon = (ImageView) v.findViewById(R.id.row_icon_1);
		holder.label2Icon = (ImageView) v.findViewById(R.id.row_icon_2);
		holder.label1TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
		holder.label2TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.tableLabel = (TableLayout) v.findViewById(R.id.row_details);

		/* Check for custom fonts for text */
		 if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
		 	String font_name=IPConstants.getKeySafely("app_std_title_table_font_android");
		 	Typeface tf = FontManager.getInstance(mContext).getFont(font_name);
		 	holder.title.setTypeface(tf);
		 }
		 if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
		 	// The size setting is parsed as a float and passed to setTextSize, whose
		 	// single-argument form uses scaled pixels.
		 	holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		 }
		// Title and subtitle colors are always applied, while the extra subtitle color is applied
		// only when its key exists.
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));	

		 /* Check for custom fonts for text */
		  if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
		 	String font_name=IPConstants.getKeySafely("app_std_subtitle_table_font_android");
		 	Typeface tf = FontManager.getInstance(mContext).getFont(font_name);
		 	holder.subtitle.setTypeface(tf);
		 }
		  if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")){
		 	holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
		 }
		 holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));

		  /* Check for custom fonts for subtitle */
		  if(IPConstants.app_settings.containsKey("app_std_subtitle_extra_table_font_android")){
		 	String font_name=IPConstants.getKeySafely("app_std_subtitle_extra_table_font_android");
		 	Typeface tf = FontManager.getInstance(mContext).getFont(font_name);
		 	holder.subtitleExtra.setTypeface(tf);
		 }
		 if(IPConstants.app_settings.containsKey("app_std_subtitle_extra_table_size")){
		 	holder.subtitleExtra.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_extra_table_size")));
		 }
		 if(IPConstants.app_settings.containsKey("app_std_subtitle_extra_table_color")){
		 	holder.subtitleExtra.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_extra_table_color")));
		 }

		 if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){

		   String font_name=IPConstants.getKeySafely("app_std_label_table_font_android");
		   Typeface tf = FontManager.getInstance(mContext).getFont(font_name);
		   holder.tvLabel1.setTypeface(tf);
		   holder.tvLabel2.setTypeface(tf);
		 }
		 // The thumbnail's left margin in pixels is set only when both row margin keys exist. It
		 // is the configured left margin plus 22 when full width is explicitly NO, and plus 5
		 // otherwise; for example, a left margin of 10 gives 32 or 15. Without both keys it stays
		 // 0.
		 int margen = 0;
		 RelativeLayout.LayoutParams lp_rel;
         if(IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {

			 if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") && IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
				 margen = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;

		 }else {
			 if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") && IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				 margen = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
			 }
		 }

		 // The thumbnail size is the configured width and height times mDensity, rounded; for
		 // example, 60 at density 1.5 gives 90 pixels. bindView uses the same formula for the size
		 // segment of the image URL.
		 lp_rel = new RelativeLayout.LayoutParams(
				 Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
				 Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
		 lp_rel.setMargins(margen, 5, 5, 5);
		 holder.smallpic.setLayoutParams(lp_rel);

		// bindView and setCustomView read the holder back from this tag.
		v.setTag(holder);

		return v;
	}

	@Override
	protected void bindView(View v, Map<String, String> row) {
		ViewHolder views = (ViewHolder) v.getTag();

		String title = row.get("title");
		String subtitleExtra = row.get("subtitle_extra");
		String date = row.get("date");
		String date_stop = row.get("date_stop");
		
		String labelValue = "";

		// The second label shows the city when labelIsLocation is set and the category otherwise.
		if (labelIsLocation) {
			labelValue = row.get("city");
		} else {
			labelValue = row.get("category");
		}

		if (Utils.isEmpty(title)) {
			views.title.setVisibility(View.GONE);
		} else {
			views.title.setVisibility(View.VISIBLE);
			/* Check uppercase text */
	  			if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
  				IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")){
				views.title.setText(title.toUpperCase());
			}else{
				views.title.setText(title);
			}	
		}

		if (Utils.isEmpty(row.get("subtitle"))) {
			views.subtitle.setVisibility(View.GONE);
		} else {
			views.subtitle.setVisibility(View.VISIBLE);
			views.subtitle.setText(row.get("subtitle"));
		}

		if (Utils.isEmpty(subtitleExtra)) {
			views.subtitleExtra.setVisibility(View.GONE);
		} else {
			views.subtitleExtra.setVisibility(View.VISIBLE);
			views.subtitleExtra.setText(subtitleExtra);
		}

		// The date label and its icons are hidden only when both the start and stop dates are
		// empty.
		if (Utils.isEmpty(date) && Utils.isEmpty(date_stop)) {
			views.tvLabel1.setVisibility(View.GONE);
			views.label1Icon.setVisibility(View.GONE);
			views.label1TvIcon.setVisibility(View.GONE);
		} else {
			if (hasLabelImage) {
				views.label1Icon.setVisibility(View.VISIBLE);
				views.label1TvIcon.setVisibility(View.GONE);
			} else {
				views.label1Icon.setVisibility(View.GONE);
				views.label1TvIcon.setVisibility(View.VISIBLE);
				views.tvLabel1.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				views.label1TvIcon.setGravity(Gravity.BOTTOM
						| Gravity.LEFT);
			}

			views.tvLabel1.setVisibility(View.VISIBLE);
			String datestr= "";
	  			// With a page title, the 'ocurrent' tab shows 'until' plus the formatted stop
	  			// date, and other tabs show the formatted start date. If the needed field is
	  			// empty, the label stays visible with empty text. Without a page title, only the
	  			// start date is shown.
	  			if (Utils.isNotEmpty(mPageTitle) ) {
	  				String ocurrentTitle = mContext.getString(R.string.app_events_tab_name_ocurrent);
					if(Utils.isNotEmpty(date) && !mPageTitle.equalsIgnoreCase(ocurrentTitle) ){
	  					datestr = TimeDateUtils.formatDateWithLocale2(date, mContext);
					}else if(Utils.isNotEmpty(date_stop) && mPageTitle.equalsIgnoreCase(ocurrentTitle) ){
						datestr = mContext.getString(R.string.until) +" "+ TimeDateUtils.formatDateWithLocale2(date_stop, mContext);
					}
	  			} else {
	  				if (Utils.isNotEmpty(date)) {
	  					datestr = TimeDateUtils.formatDateWithLocale2(date, mContext);
					}
	  			}
			views.tvLabel1.setText(datestr);
		}

		if (Utils.isEmpty(labelValue)) {
			views.tvLabel2.setVisibility(View.GONE);
			views.label2Icon.setVisibility(View.GONE);
			views.label2TvIcon.setVisibility(View.GONE);
		} else {

			if (this.hasLabelImage) {
				views.label2Icon.setVisibility(View.VISIBLE);
				views.label2TvIcon.setVisibility(View.GONE);
			} else {
				views.label2Icon.setVisibility(View.GONE);
				views.label2TvIcon.setVisibility(View.VISIBLE);
				views.tvLabel2.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				views.label2TvIcon.setGravity(Gravity.BOTTOM
						| Gravity.LEFT);
			}

			views.tvLabel2.setVisibility(View.VISIBLE);
			// Normalizes case, so 'NEW YORK' becomes 'New York'.
			String labval = WordUtils.capitalize(labelValue.toLowerCase());
			views.tvLabel2.setText(labval);
		}


		/* Labels without icons, using the configured label colors */
		if (IPConstants.app_settings.containsKey("iconless_label_settings") && IPConstants.getKeySafely("iconless_label_settings")
				.equalsIgnoreCase("YES")) {
			// Iconless mode hides every icon and gives the labels filled colors. The cast requires
			// tvLabel1 to sit inside a TableRow, and the margin and padding values are raw pixels.
			views.label1Icon.setVisibility(View.GONE);
			views.label2Icon.setVisibility(View.GONE);
			views.label1TvIcon.setVisibility(View.GONE);
			views.label2TvIcon.setVisibility(View.GONE);
			TableRow.LayoutParams tablerowParms = (TableRow.LayoutParams) views.tvLabel1.getLayoutParams();
			tablerowParms.setMargins(0, 0, 5, 0);
			views.tvLabel1.setLayoutParams(tablerowParms);
			views.tvLabel1.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_text_color")));
			views.tvLabel1.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_date_bg_color")));
			views.tvLabel2.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_text_color")));
			views.tvLabel2.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_label_category_bg_color")));
			views.tvLabel1.setPadding(5, 3, 5, 3);
			views.tvLabel2.setPadding(5, 3, 5, 3);

		}

		// Uses the position stored by getView, since bindView's own arguments carry no position.
		int positionType = this.getItemViewType(position);

		boolean displayColor = false;
		
		// When background images exist, the entry for this view type is used, and a null entry
		// falls back to the color drawable below.
		int totalDatasetSize = rowBackgrounds.size();

		if (totalDatasetSize > 0 ) {
			BitmapDrawable bd = rowBackgrounds.get(positionType);
			if(bd==null){
				displayColor = true;
			}else{
				if(row.containsKey("subtitle_extra")){
					if(Utils.isNotEmpty(row.get("subtitle")) && Utils.isNotEmpty(row.get("subtitle_extra"))){
						// stretch the background to fit the extra subtitle line
						Bitmap inputBitmap = bd.getBitmap();
						// The background is stretched by 15dp in pixels, for example 30 at density
						// 2, or by a plain 15 when density is not positive. A new scaled bitmap is
						// created on each bind of a row that has both subtitles.
						int inputBitmapHeigth = 0;
						if(mDensity >0 ){
							inputBitmapHeigth = Math.round(15 * mDensity);
						}else{
							inputBitmapHeigth = 15;
						}
						bd = new BitmapDrawable(mContext.getApplicationContext().getResources(),Bitmap.createScaledBitmap(inputBitmap, inputBitmap.getWidth(), (inputBitmap.getHeight() + inputBitmapHeigth), true));
						views.rowBg.setImageDrawable(bd);
					}else{
						views.rowBg.setImageDrawable(bd);
					}
				}else{
					views.rowBg.setImageDrawable(bd);
				}
			}
		}

		// The color fallback is used when no background images are loaded or this type's entry is
		// null; the superclass alpha is set on the type's shared color drawable.
		if ((totalDatasetSize == 0) || displayColor) {
			ColorDrawable cd = colorDrawables[positionType];
			cd.setAlpha(alpha);
			views.rowContainer.setBackgroundDrawable(cd);
		}

		// distance
		if (hasNet && wantGPS && gpsTracker != null
				&& (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0)
				&& !Utils.isEmpty(row.get("distance")) && row.containsKey("distance") && !row.get("distance").equals("0")
				&& !row.get("distance").equals("0.0") && !row.get("distance").equals("0.00")) {
			// Reached only with network, GPS wanted, a tracker whose fix is not 0,0, and a
			// distance that is neither empty nor a zero string. Disclosure is shown first, so a
			// distance that contains a comma or fails to parse leaves the disclosure icon in
			// place. Only a successful parse switches to the badge; for example, '3.456' is
			// rounded by NumberUtils and shown with ' Km' appended.
			String dist = row.get("distance");
			setPairVisibility(views, "disclosure");
			if (Utils.isNotEmpty(dist) && !dist.contains(",")) {

				try {
					BigDecimal dec = new BigDecimal(dist);
					String distanceToString = NumberUtils.round(dec, 2, true).toString();
					views.distance.setText(distanceToString + " Km");
					setPairVisibility(views, "distance");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			setPairVisibility(views, "disclosure");
		}

		// This styling applies only to rows that ended up showing the distance, and the
		// right-margin layout is replaced only when its key exists.
		if (views.distance.getVisibility() == View.VISIBLE) {
			// color and size
			if(IPConstants.app_settings.containsKey("app_std_distance_color")){
				views.distance.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_color")));
			}
			if(IPConstants.app_settings.containsKey("app_std_distance_size")){
				views.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
			}
			// margin right
			RelativeLayout.LayoutParams lp =
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")){
				lp.setMargins(0, 0, Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_distance")), 0);
				lp.addRule(RelativeLayout.BELOW, R.id.name);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// padding
				views.distance.setPadding(5, 5, 5, 5);
				views.distance.setLayoutParams(lp);
			}


		}

		// recalculate 'subtitle' and 'icons' positions
		RelativeLayout.LayoutParams lpSubtitle = (RelativeLayout.LayoutParams) views.subtitle.getLayoutParams();
		// Keeps the subtitle under the title and to the left of whichever of the distance badge or
		// disclosure icon is visible; the label table below follows the same rule under the extra
		// subtitle.
		lpSubtitle.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);	
		lpSubtitle.addRule(RelativeLayout.BELOW, R.id.name);
		if (views.distance.getVisibility() == View.VISIBLE) {
			lpSubtitle.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if (views.disclosureIcon.getVisibility() == View.VISIBLE) {
			lpSubtitle.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		views.subtitle.setLayoutParams(lpSubtitle);


		RelativeLayout.LayoutParams lpTableLabel = (RelativeLayout.LayoutParams) views.tableLabel.getLayoutParams();
		lpTableLabel.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		lpTableLabel.addRule(RelativeLayout.BELOW, R.id.subtitle_extra);
		if (views.distance.getVisibility() == View.VISIBLE) {
			lpTableLabel.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if (views.disclosureIcon.getVisibility() == View.VISIBLE) {
			lpTableLabel.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		views.tableLabel.setLayoutParams(lpTableLabel);

		// Each row must carry an image entry, even an empty one, because the value is trimmed
		// directly.
		String source = row.get("image");
		source = source.trim();

		String url = "";
		// For a non-empty image name, the URL joins base_cdn, userid, a size segment and the name;
		// for example, 60x60 at density 2 gives the segment '120x120c'. A border color of 'clear'
		// means a transparent background.
		if(source.length()>0){
			int width = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity);
			int height = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity);
			String size = "" + width + "x" + height + "c";
			url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + size + "/" + source;
			if(!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")){
				views.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_img_border_color")));
			}else{
				views.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		}else{
			views.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}

		// When the image name is empty, the load still runs with an empty URL and the app icon as
		// placeholder. Any Throwable from Glide is caught and printed instead of leaving getView.
		Drawable placeholder = ImageUtils.getAppIcon(mContext);

		try{
            Glide.with(getContext()).load(url).placeholder(placeholder).into(views.smallpic); 
        }catch (Throwable ex) {
            ex.printStackTrace();
		}
	}
}
