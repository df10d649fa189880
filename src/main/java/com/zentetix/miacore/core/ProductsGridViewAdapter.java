/*
 * Fills a grid of product cells from a list of string maps whose "title", "price" and "image"
 * entries become a cell's text and picture. getView reuses a recycled cell or builds one with
 * newView, which stores a ViewHolder and applies fonts and sizes from IPConstants.app_settings.
 * setCustomView then applies per-type colors and rounded backgrounds and calls bindView to write
 * one map's values. The holder must be attached as the view's tag before setCustomView or bindView
 * read it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class ProductsGridViewAdapter extends CustomArrayAdapter {

	private FontManager fontManager;

	public ProductsGridViewAdapter(Context context, int rowViewLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, rowViewLayout, data, "");
		// Runs after the superclass constructor returns, so the icon lists' field initializers
		// have already run when init adds to them.
		init();
	}

	public ProductsGridViewAdapter(Context context, int rowViewLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean showPrice, boolean showCategory, GPSTracker tracker) {
		super(context, rowViewLayout, data, showPrice, showCategory,tracker,"");
		init();
	}

	@Override
	public void init() {
		fontManager = FontManager.getInstance(mContext);

		// Each list gets its main icon and, if the settings hold an alternate key, a second one,
		// so it has one or two entries.
		if (hasLabelImage) {
			priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), mContext));
			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));

			if (IPConstants.app_settings.containsKey("app_price_svc_ico_alternate"))
				priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico_alternate"), mContext));

			if (IPConstants.app_settings.containsKey("app_category_svc_ico_alternate"))
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval = null;
		try {
			// The map is read before any inflation, so a bad position throws here, is caught
			// below, and the method returns null instead of a view.
			ConcurrentHashMap<String, String> dseg = mDataSet.get(position);
			if (convertView == null) {
				convertView = newView(parent);
			}
			retval = convertView;
			// The view type, not the row position, is passed as the int that setCustomView uses to
			// index the color arrays.
			setCustomView(convertView,getItemViewType(position),dseg);			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retval;
	}

	private ArrayList<BitmapDrawable> priceIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();

	@Override
	protected void setCustomView(View view,int position,Map<String,String> dseg) {
		try {
			ViewHolder vh = (ViewHolder) view.getTag();	
			
			
			// Both color arrays must have an entry for every view type the adapter reports, or the
			// lookup throws and is caught below.
			vh.title.setTextColor(title_colors[position]);
			vh.price.setTextColor(label_colors[position]);

			// The rounded backgrounds are rebuilt on every bind, so recycled cells get fresh
			// drawables.
			GradientDrawable topdraw = CustomGradientDrawable.getShapedDrawable(null,4.0f, ColorParser.parseColor("f5f5f5"), ColorParser.parseColor("f4f5f7"), 0, 0,"round_top");
			vh.topLayout.setBackgroundDrawable(topdraw);

			GradientDrawable botdraw = CustomGradientDrawable.getShapedDrawable(4.0f, ColorParser.parseColor(IPConstants.getKeySafely("app_std_row_table_color")), 0, 0, "round_bottom");
			vh.bottomLayout.setBackgroundDrawable(botdraw);

			view.setTag(vh);

			// after setting tag
			bindView(view, dseg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected View newView(ViewGroup parent) {
		View convertView = mInflater.inflate(mRowLayout, parent, false);

		try {
			ViewHolder vh = new ViewHolder();
			// The holder is tagged before its fields are filled, so a view returned after a caught
			// exception still carries a holder.
			convertView.setTag(vh);
			vh.smallpic = (AsyncImageView) convertView.findViewById(R.id.smallpic);
			vh.title = (TextView) convertView.findViewById(R.id.name);
			vh.title.setMaxLines(2);
			vh.title.setEllipsize(TextUtils.TruncateAt.END);
			vh.price = (TextView) convertView.findViewById(R.id.price);
			vh.topLayout = (LinearLayout) convertView.findViewById(R.id.top_layout);
			vh.bottomLayout = (LinearLayout) convertView.findViewById(R.id.bottom_layout);			

			if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
				Typeface titlefont = fontManager.getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
				vh.title.setTypeface(titlefont);
			}

			if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
				// Float.valueOf throws NumberFormatException on a non-numeric size; the catch then
				// skips the title color and label font, but the view is still returned.
				vh.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
			}

			vh.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));


			if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
				Typeface labelfont = fontManager.getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
				vh.price.setTypeface(labelfont);
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		return convertView;
	}


	@Override
	protected void bindView(View view, Map<String,String> dseg) {
		try {
			ViewHolder vh = (ViewHolder) view.getTag();

			String title = dseg.get("title");

			// An empty title hides the text with INVISIBLE so the cell keeps its height, while an
			// empty price below uses GONE and frees its space.
			if (Utils.isNotEmpty(title)) {
				vh.title.setVisibility(View.VISIBLE);
				if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {

					vh.title.setText(title.toUpperCase());
				} else {
					// Only an exact YES, in any case, upper-cases; otherwise each word is
					// capitalized, e.g. "red wine" becomes "Red Wine".
					vh.title.setText(WordUtils.capitalize(title));
				}
			} else {
				vh.title.setVisibility(View.INVISIBLE);
			}

			String price = dseg.get("price");
			// Without a price the title may wrap to two lines; with one it is forced onto a single
			// line so the price stays visible.
			if (Utils.isEmpty(price)) {
				vh.price.setVisibility(View.GONE);
				vh.title.setSingleLine(false);
				vh.title.setMaxLines(2);
			} else {
				vh.price.setVisibility(View.VISIBLE);
				vh.price.setText(price);

				vh.title.setSingleLine(true);

			}


			String url = "";

			String image = dseg.get("image");
			if (Utils.isNotEmpty(image)) {
				String imageurl;

				// Built as base_cdn + userid + "/150x150c/" + image, e.g. image "a.jpg" gives
				// "<base_cdn><userid>/150x150c/a.jpg".
				imageurl = IPConstants.getKeySafely("base_cdn")+IPConstants.getKeySafely("userid")+"/150x150c/"+image;

				// The word clear in any case means no border; any other value is parsed as a
				// color.
				if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear"))				
					vh.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
				else		
					vh.smallpic.setBackgroundColor(Color.TRANSPARENT);
				url = imageurl;
			} else {						
				vh.smallpic.setBackgroundColor(Color.TRANSPARENT);

			}
			// Called on every bind, with the empty url when the map has no image.
			vh.smallpic.loadImage(url);
			vh.smallpic.setScaleType(ImageView.ScaleType.FIT_XY);

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
	}

	/**
	 * Caches the cell's child views so rebinding a recycled cell needs no findViewById calls.
	 */
	private static class ViewHolder {
		
		AsyncImageView smallpic;
		TextView title;
		TextView price;
		LinearLayout topLayout;
		LinearLayout bottomLayout;
	}

	@Override
	public Object resolveLayoutItems(Object parent, View view) {
		return null;
	}

}
