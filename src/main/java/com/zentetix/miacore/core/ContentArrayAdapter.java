/*
 * Builds a row once per inflated view in newView: it caches the subviews in a ViewHolder and
 * applies fonts, icons and picture size from the settings. Each getView then calls setCustomView,
 * which colours the row by view type from the base adapter's palettes. It then calls bindView,
 * which fills the texts, labels, distance and picture from the row map. Subclasses choose the map
 * keys for title and subtitle and whether the date label is used.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The row the news, services and staff lists share: picture, title, subtitle, an optional date
 * label and a category label (each with its font icon), then the distance or the disclosure icon.
 * The subclass names the keys of the title and subtitle. Each row view carries its item's uniqueid
 * as the R.id.uniqueid tag, beside the ViewHolder in the plain tag.
 */
abstract class ContentArrayAdapter extends CustomArrayAdapter {

	private final String titleKey;
	private final String subtitleKey;
	private final boolean showDate;

	/**
	 * Subview references, found once per inflated row and kept in the view's plain tag.
	 */
	private static class ViewHolder {
		FrameLayout rowContainer;
		ImageView rowBg;
		ImageView smallpic;
		TextView title;
		TextView subtitle;
		TextView tvLabel1;
		TextView tvLabel2;
		AwesomeTextView label1TvIcon;
		AwesomeTextView label2TvIcon;
		TextView distance;
		ImageView disclosureIcon;
	}

	ContentArrayAdapter(Context ctx, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			boolean wantGPS, boolean haveNet, GPSTracker gps, String titleKey, String subtitleKey, boolean showDate) {
		// The base constructor takes haveNet in its hasLabelImage slot and also copies that slot
		// into hasNet, so hasNet ends up as haveNet. The next line then sets hasLabelImage to
		// false.
		super(ctx, rowLayout, dataSet, haveNet, wantGPS, gps, "");
		this.hasLabelImage = false;
		this.titleKey = titleKey;
		this.subtitleKey = subtitleKey;
		this.showDate = showDate;
		init();
	}

	/** The labels use font icons, so there is nothing to load. */
	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.position = position;
		Map<String, String> row = mDataSet.get(position);
		if (convertView == null) {
			convertView = newView(parent);
		}
		// A recycled view already holds its ViewHolder, so only styling and binding run again.
		setCustomView(convertView, getItemViewType(position), row);
		// A keyed tag sits beside the ViewHolder without replacing it; a row without uniqueid
		// stores null.
		convertView.setTag(R.id.uniqueid, row.get("uniqueid"));
		return convertView;
	}

	@Override
	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.tvLabel1 = (TextView) v.findViewById(R.id.label1);
		holder.tvLabel2 = (TextView) v.findViewById(R.id.label2);
		holder.label1TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
		holder.label2TvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);

		setFont(holder.title, "app_std_title_table_font_android", "app_std_title_table_size");
		setFont(holder.subtitle, "app_std_subtitle_table_font_android", "app_std_subtitle_table_size");
		setFont(holder.tvLabel1, "app_std_label_table_font_android", null);
		setFont(holder.tvLabel2, "app_std_label_table_font_android", null);
		holder.label1TvIcon.setIconByKey("icon_date_calendar");
		holder.label1TvIcon.setIconSize(12);
		holder.label2TvIcon.setIconByKey("icon_category");
		holder.label2TvIcon.setIconSize(12);

		// The settings give the picture size in dp: 70 by 60 at density 1.5 gives 105 by 90
		// pixels. If either value is not an integer, the layout's own size stays.
		try {
			holder.smallpic.setLayoutParams(new LinearLayout.LayoutParams(
					Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
					Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		v.setTag(holder);
		return v;
	}

	private void setFont(TextView view, String fontKey, String sizeKey) {
		// The font and the size apply only when their keys are present. A size that is not a
		// number leaves the layout's size.
		if (IPConstants.app_settings.containsKey(fontKey)) {
			Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely(fontKey));
			view.setTypeface(tf);
		}
		if (sizeKey != null && IPConstants.app_settings.containsKey(sizeKey)) {
			try {
				view.setTextSize(Float.valueOf(IPConstants.getKeySafely(sizeKey)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/** Styles the row for its view type (0 = row, 1 = alternate row), then binds the data. */
	@Override
	protected void setCustomView(View v, int viewType, Map<String, String> row) {
		ViewHolder views = (ViewHolder) v.getTag();
		views.title.setTextColor(title_colors[viewType]);
		views.subtitle.setTextColor(subtitle_colors[viewType]);
		views.tvLabel1.setTextColor(label_colors[viewType]);
		views.tvLabel2.setTextColor(label_colors[viewType]);
		views.label1TvIcon.setTextColor(listLabelColors.get(viewType));
		views.label2TvIcon.setTextColor(listLabelColors.get(viewType));

		// A background image for this view type wins. Otherwise the shared colour drawable of that
		// type, with the settings alpha, becomes the container background.
		Drawable bg = rowBackgrounds.size() > viewType ? rowBackgrounds.get(viewType) : null;
		if (bg != null) {
			views.rowBg.setImageDrawable(bg);
		} else {
			ColorDrawable cd = colorDrawables[viewType];
			cd.setAlpha(alpha);
			views.rowContainer.setBackgroundDrawable(cd);
		}
		// disclosureIcons is either empty or holds an entry for both view types. When no arrow
		// image is set, this check leaves the layout's own icon.
		if (disclosureIcons.size() > viewType) {
			views.disclosureIcon.setImageDrawable(disclosureIcons.get(viewType));
		}
		if (distanceBg != null) {
			views.distance.setBackgroundDrawable(distanceBg);
		}
		bindView(v, row);
	}

	@Override
	protected void bindView(View v, Map<String, String> row) {
		ViewHolder views = (ViewHolder) v.getTag();

		String title = row.get(titleKey);
		if (Utils.isEmpty(title)) {
			views.title.setVisibility(View.GONE);
		} else {
			views.title.setVisibility(View.VISIBLE);
			// Uppercasing is turned on only by "YES", in any case.
			if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
				title = title.toUpperCase();
			}
			views.title.setText(title);
		}
		setText(views.subtitle, row.get(subtitleKey));

		// The date label needs both showDate and a non-empty "date". Otherwise null hides the
		// label and its icon.
		String date = showDate && Utils.isNotEmpty(row.get("date")) ? TimeDateUtils.formatDateWithLocale2(row.get("date"), mContext) : null;
		setLabel(views.tvLabel1, views.label1TvIcon, date);
		String category = row.get("category");
		// The category is lowercased and then each word capitalized, so "HEALTH club" shows as
		// "Health Club".
		setLabel(views.tvLabel2, views.label2TvIcon, Utils.isEmpty(category) ? null : WordUtils.capitalize(category.toLowerCase()));

		// The distance shows when GPS is wanted, the device is online with a position and the row
		// carries a distance other than zero; otherwise the disclosure icon shows.
		String dist = row.get("distance");
		boolean showDistance = false;
		// A tracker reading of exactly 0,0 counts as no position. A value containing a comma is
		// skipped, since BigDecimal would reject it.
		if (hasNet && wantGPS && gpsTracker != null && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0)
				&& Utils.isNotEmpty(dist) && !dist.contains(",")) {
			try {
				BigDecimal dec = new BigDecimal(dist);
				if (dec.signum() != 0) {
					views.distance.setText(NumberUtils.round(dec, 2, true).toString() + " Km");
					showDistance = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Exactly one of the distance text and the disclosure icon is visible.
		views.distance.setVisibility(showDistance ? View.VISIBLE : View.GONE);
		views.disclosureIcon.setVisibility(showDistance ? View.GONE : View.VISIBLE);
		if (showDistance && IPConstants.app_settings.containsKey("app_std_distance_color")) {
			views.distance.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_color")));
		}

		String source = row.get("image") != null ? row.get("image").trim() : "";
		String url = "";
		if (source.length() > 0) {
			try {
				// The CDN path asks for a crop at the row's pixel size: base_cdn, userid, then
				// "/WxHc/" and the file. For example, 70x60 dp at density 3 gives "/210x180c/".
				// Unreadable sizes fall back to 70x70.
				int w = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity);
				int h = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity);
				url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + w + "x" + h + "c/" + source;
			} catch (NumberFormatException e) {
				url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/70x70c/" + source;
			}
			String border = IPConstants.getKeySafely("app_std_img_border_color");
			// The border colour paints the picture's background. An empty value or "clear" gives
			// transparent.
			views.smallpic.setBackgroundColor(Utils.isEmpty(border) || border.equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(border));
		} else {
			views.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}
		// An empty url still goes to Glide, so a recycled row drops its previous picture.
		try {
			// Any Throwable from Glide is printed and swallowed, so binding of the row still
			// completes.
			Glide.with(mContext).load(url).placeholder(ImageUtils.getAppIcon(mContext)).into(views.smallpic);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void setText(TextView view, String text) {
		if (Utils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	/**
	 * The icon follows its label's visibility, so an empty label also hides its icon.
	 */
	private static void setLabel(TextView label, View icon, String text) {
		setText(label, text);
		icon.setVisibility(label.getVisibility());
	}
}
