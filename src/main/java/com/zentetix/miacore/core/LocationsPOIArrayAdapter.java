/*
 * Renders place rows from string maps (name, address, city, distance, thumbnail) and styles them
 * from the app_settings map. getView inflates a row through newView only when no recycled view is
 * given. It then calls setCustomView, which applies per-type colors, backgrounds and icons and
 * finishes with bindView for the row's data. init runs from both constructors: it loads the city
 * icons and stores the result of getGPS() in coordinates. bindView uses those coordinates to fill
 * in missing distances, writing each result back into the row map so later binds reuse it.
 * NumberFormatExceptions are caught and printed, which can leave a row partly styled.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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

public final class LocationsPOIArrayAdapter extends CustomArrayAdapter {
	/**
	 * Filled only when hasLabelImage is set: the main location icon first, then the alternate if
	 * its key exists. setCustomView picks an entry by the value it receives as position.
	 */
	private ArrayList<BitmapDrawable> locationIcons = new ArrayList<BitmapDrawable>();
    /**
     * Set once in init. bindView treats exactly {0.0, 0.0} as no fix and hides the distance label.
     */
    double[] coordinates = null;

    public LocationsPOIArrayAdapter(
			Context context,
			int layout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data
			) {
		super(context,layout,data,"");
		// init reads hasLabelImage and mContext, so it must run after the super(...) call, as both
		// constructors do.
		init();
	}

    public LocationsPOIArrayAdapter(
            Context context,
            int layout,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
            boolean _hasLabelImage,
            boolean _hasDistance,
            GPSTracker _location) {
        super(context,layout,data,_hasLabelImage, _hasDistance, _location,"");
        init();
    }


	/**
	 * Loads the icon list before the coordinates. locationIcons ends up with one entry, or two
	 * when app_location_svc_ico_alternate is configured.
	 */
	@Override
	public void init() {
		if(hasLabelImage){
			locationIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_location_svc_ico"), mContext));
			if(IPConstants.app_settings.containsKey("app_location_svc_ico_alternate")){
				locationIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_location_svc_ico_alternate"), mContext));
			}
		}
        // Captured only here, so a later position change is not seen until init runs again.
        coordinates = getGPS();
	}

	/**
	 * A non-null convertView is reused as is. The second argument to setCustomView is
	 * getItemViewType(position), not the list position, so every per-index style lookup downstream
	 * is keyed by view type.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ConcurrentHashMap<String, String> row = mDataSet.get(position);
        View view = convertView;
		if (view == null) {
			view = newView(parent);
		} 
		setCustomView(view, getItemViewType(position), row);
		return view;
	}
	
	/**
	 * Builds the ViewHolder once per inflated row and applies the styling that does not depend on
	 * row data. Fonts and text sizes are applied only when their keys exist, while title and
	 * subtitle colors are always applied.
	 */
	protected View newView(ViewGroup parent) {
		View view = mInflater.inflate(mRowLayout, parent, false);
		try{
			ViewHolder holder = new ViewHolder();
			// The tag is set before any setting is parsed, so a NumberFormatException still
			// leaves the view with its ViewHolder.
			view.setTag(holder);
			holder.smallpic = (ImageView)view.findViewById(R.id.smallpic);
			holder.title = (TextView)view.findViewById(R.id.name);
			holder.subtitle = (TextView)view.findViewById(R.id.subtitle);
			holder.location = (TextView)view.findViewById(R.id.location);
			holder.cityIcon = (ImageView)view.findViewById(R.id.icon_1);
			holder.cityTvIcon = (AwesomeTextView)view.findViewById(R.id.tvicon_1);
            holder.disclosureIcon = (ImageView)view.findViewById(R.id.disclosure_icon);
            holder.rowContainer = (FrameLayout)view.findViewById(R.id.row_layout);
            holder.rowBg = (ImageView)view.findViewById(R.id.row_bg);
            holder.distance = (TextView)view.findViewById(R.id.distance);
            holder.tableLabel = (TableLayout)view.findViewById(R.id.row_details);

            if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
				Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
				holder.title.setTypeface(font);
			}
			if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
				holder.title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
			}
			holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
			
			if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
				Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(font);
			}
			if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")){
				holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
			}
			holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
			
			if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){
				Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_table_font_android"));
				holder.location.setTypeface(font);
			}
			// Thumbnail size in pixels is the setting times mDensity; for example, a width of 60
			// at density 2.0 gives 120. A missing or non-numeric value makes Integer.parseInt
			// throw NumberFormatException, caught below, and the image keeps its inflated layout
			// params.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity));
	        holder.smallpic.setLayoutParams(lp);
		}catch(java.lang.NumberFormatException e){
			e.printStackTrace();
		}
		
		return view;
	}
	
	/**
	 * Reached through setCustomView after styling. The address, city, uniqueid and image values
	 * are trimmed straight after get, so every row map must contain those keys.
	 */
	protected void bindView(View view, Map<String, String> row){

        try {
            String imgPath;
            ViewHolder holder = (ViewHolder) view.getTag();
            String name = row.get("name");
            if (Utils.isEmpty(name)) {
                holder.title.setVisibility(View.GONE);
            } else {
                // Uppercasing needs the key present and equal to YES, ignoring case. Any other
                // value shows the name as stored.
                if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
                    name = name.toUpperCase();
                    holder.title.setText(name);
                } else {
                    holder.title.setText(name);
                }
                holder.title.setVisibility(View.VISIBLE);
            }

            String subtitle = row.get("address");
            subtitle = subtitle.trim();

            if (Utils.isEmpty(subtitle)) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                // WordUtils.capitalize uppercases the first letter of each whitespace-separated
                // word, so "main street" becomes "Main Street".
                holder.subtitle.setText(WordUtils.capitalize(subtitle));
                holder.subtitle.setVisibility(View.VISIBLE);
            }

            // hide the city label and its icons when there is no city
            String city = row.get("city");
            city = city.trim();
            if (Utils.isEmpty(city)) {
                holder.location.setVisibility(View.GONE);
                holder.cityIcon.setVisibility(View.GONE);
                holder.cityTvIcon.setVisibility(View.GONE);

            } else {
                holder.location.setText(WordUtils.capitalize(city));
                if (hasLabelImage) {
                    holder.cityIcon.setVisibility(View.VISIBLE);
                    holder.cityTvIcon.setVisibility(View.GONE);
                } else {
                    holder.cityIcon.setVisibility(View.GONE);
                    holder.cityTvIcon.setVisibility(View.VISIBLE);
                    // Gravity is adjusted only on the text-icon branch, where the AwesomeTextView
                    // stands in for the image icon.
                    holder.location.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    holder.cityTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                }
                holder.location.setVisibility(View.VISIBLE);
            }

            //distance
            if (coordinates != null && coordinates.length == 2 && coordinates[0] == 0.0 && coordinates[1] == 0.0) {
                holder.distance.setVisibility(View.GONE);
            } else if (coordinates != null && coordinates.length == 2) {
                holder.distance.setVisibility(View.VISIBLE);
            }
            // Recomputes when the distance is absent, empty, or a zero string ("0", "0.0",
            // "0.00"). The result is stored in the row, so the next bind of the same row skips
            // this step. Null coordinates or bad lat/lng throw inside the try and leave the row
            // unchanged.
            if (!row.containsKey("distance") || Utils.isEmpty(row.get("distance")) || row.get("distance").equals("0") || row.get("distance").equals("0.0") || row.get("distance").equals("0.00")) {
                try {
                    double distance = Utils.calculateDistance(coordinates[0], coordinates[1], Double.parseDouble(row.get("lat")), Double.parseDouble(row.get("lng")));
                    row.remove("distance");
                    row.put("distance", String.valueOf(distance));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String erpDistance = row.get("distance");
            if (erpDistance != null && erpDistance.length() > 0) {
                try {
                    // The value goes to NumberUtils.round with scale 2 and gets " Km" appended. A
                    // non-numeric string makes new BigDecimal throw NumberFormatException, which
                    // blanks the label.
                    erpDistance = NumberUtils.round(new BigDecimal(erpDistance), 2, true).toString();
                    holder.distance.setText(erpDistance + " Km");
                } catch (NumberFormatException node) {
                    node.printStackTrace();
                    holder.distance.setText("");
                }
            } else {
                holder.distance.setText("");
            }

            // Color and size are applied only while the label is visible, so a hidden label keeps
            // its previous styling.
            if (holder.distance.getVisibility() == View.VISIBLE) {
                if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
                    holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
                }
                if (IPConstants.app_settings.containsKey("app_std_distance_size"))
                    holder.distance.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_distance_size")));
            }
            String uniqueId = row.get("uniqueid");
            uniqueId = uniqueId.trim();
            String iconImage = row.get("image");
            iconImage = iconImage.trim();

            if (iconImage.length() > 0) {
                String width = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity));
                String height = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity));
                // The URL is base_cdn, then userid, then the fixed "/70x70c/" segment, then the
                // image name, whatever row image size is configured.
                imgPath = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/70x70c/" + iconImage;
                // The value "clear" (any case) gives a transparent border. Any other value is
                // parsed as a color.
                if (IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")) {
                    holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
                }
            } else {
                imgPath = "";
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }

            Drawable placeholderPicture = ImageUtils.getAppIcon(mContext);
            // Glide always gets a load request, with the app icon as placeholder. Any Throwable is
            // printed so a failed load cannot stop the bind.
            try {
                Glide.with(mContext)
                        .load(imgPath)
                        .placeholder(placeholderPicture)
                        .into(holder.smallpic);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
	}
	

	/**
	 * The position argument is the item view type passed by getView. It indexes the color arrays,
	 * rowBackgrounds, colorDrawables, disclosureIcons and locationIcons.
	 */
	@Override
	protected void setCustomView(View view, int position,
			Map<String, String> row) {
		try{
		ViewHolder holder = (ViewHolder) view.getTag();
			// loop text title colors
			try{
				holder.title.setTextColor(title_colors[position]);
				holder.subtitle.setTextColor(subtitle_colors[position]);
				holder.location.setTextColor(label_colors[position]);
				holder.cityTvIcon.setTextColor(listLabelColors.get(position));
			} catch(Exception e){
				e.printStackTrace();
			}

            // A prebuilt distanceBg wins. Otherwise a shaped drawable is built only when all three
            // distance style keys are present, and no background is set if any is missing.
            if(distanceBg != null){
                holder.distance.setBackgroundDrawable(distanceBg);
            } else {
                if(IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color") && IPConstants.app_settings.containsKey("app_std_distance_border_color")){
                    GradientDrawable dist = CustomGradientDrawable.getShapedDrawable(
                            Float.parseFloat(IPConstants.app_settings.get("app_std_distance_border_radius")),
                            ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_bg_color")),
                            ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_border_color")),
                            1,
                            null
                    );
                    holder.distance.setBackgroundDrawable(dist);
                }
            }
			
			BitmapDrawable d;
			int l = rowBackgrounds.size();
			boolean colorBg = false;
			// An image background is used when rowBackgrounds is non-empty and its entry is
			// non-null. An empty list or a null entry falls through to the alpha-adjusted
			// ColorDrawable below.
			if(l>0){
				d = rowBackgrounds.get(position);
				if(d == null){
					colorBg = true;
				}else{
					holder.rowBg.setImageDrawable(d);
				}
			}
			
			if(l == 0 || colorBg){
				ColorDrawable c = colorDrawables[position];
				c.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(c);
			}
			//selector
			if(disclosureIcons.size() > 0){
				holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
			}
            // loop city icons
            if(hasLabelImage && locationIcons.size() > 0) {
                holder.cityIcon.setImageDrawable(locationIcons.get(position));
            } else {
                holder.cityTvIcon.setIconByKey("icon_marker_location");
                holder.cityTvIcon.setIconSize(12);
            }

			// Binding runs after styling, so the visibility choices in bindView decide which
			// styled views show.
			this.bindView(view, row);
		} catch(java.lang.NumberFormatException e){
			e.printStackTrace();
		}
		
	}

    /**
     * Returns null; this adapter keeps its ViewHolder in the view tag set by newView.
     */
    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        return null;
    }

    /**
     * Caches the row's child views looked up once in newView, so binds avoid repeated findViewById
     * calls.
     */
    private static class ViewHolder {
		ImageView smallpic, disclosureIcon, cityIcon, rowBg;
		TextView title, subtitle, location, distance;
		FrameLayout rowContainer;
        TableLayout tableLabel;
        AwesomeTextView cityTvIcon;
	}

}
