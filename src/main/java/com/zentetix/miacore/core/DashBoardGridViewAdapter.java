/*
 * Binds a list of controller maps to dashboard tiles, one tile per map, reusing recycled views.
 * Each bind sets the title text, colour and font from the settings and the icon from ImageManager.
 * It also tags the tile with the map's instance_id, which DashBoardPagerAdapter's click listener
 * reads back to open the section.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.StringUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dashboard's section tiles: the icon (setting icon_key) and the localised title (setting
 * title_key) of each controller row, laid out by the row layout (R.id.llToolRow, ivToolIcon,
 * tvToolTitle). Each tile carries its section's instance_id as tag R.id.uniqueid.
 */
public class DashBoardGridViewAdapter extends BaseAdapter {

	private final Context context;
	private final int rowLayout;
	private final List<ConcurrentHashMap<String, String>> controllers;
	private final ImageManager imageManager;

	public DashBoardGridViewAdapter(Context context, int rowLayout, List<ConcurrentHashMap<String, String>> controllers) {
		this.context = context;
		this.rowLayout = rowLayout;
		// A null list is replaced by an empty one, so getCount returns 0 instead of failing.
		this.controllers = controllers != null ? controllers : new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		this.imageManager = new ImageManager(context);
	}

	@Override
	public int getCount() {
		return controllers.size();
	}

	@Override
	public Object getItem(int position) {
		return controllers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views handed back by the grid are reused; every field below is set again, so a recycled
		// tile shows no data from its previous position.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
		ConcurrentHashMap<String, String> controller = controllers.get(position);

		// The tile views are looked up by id and skipped when absent, so a row layout may leave
		// out the title or the icon.
		TextView title = (TextView) view.findViewById(R.id.tvToolTitle);
		if (title != null) {
			title.setText(getTitle(context, controller));
			// Black is passed as the fallback when the font-colour setting is missing or cannot be
			// parsed.
			title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_dashboard_title_table_font_color"), Color.BLACK));
			if (IPConstants.hasKeySafely("app_std_dashboard_title_table_font_android")) {
				title.setTypeface(FontManager.getInstance(context).getFont(IPConstants.getKeySafely("app_std_dashboard_title_table_font_android")));
			}
		}
		ImageView icon = (ImageView) view.findViewById(R.id.ivToolIcon);
		if (icon != null) {
			Bitmap bitmap = imageManager.getImageF(controller.get("icon_key"));
			// Set on every bind, including for recycled views, whatever getImageF returns for
			// icon_key.
			icon.setImageBitmap(bitmap);
		}
		// Read back as the section name in the pager's click listener; a null id makes that tap do
		// nothing.
		view.setTag(R.id.uniqueid, controller.get("instance_id"));
		return view;
	}

	/** The section's title: the setting named by title_key, localised when a string resource has that name. */
	static String getTitle(Context context, ConcurrentHashMap<String, String> controller) {
		// A missing title_key passes an empty string to localizeRaw instead of a null.
		String key = controller.get("title_key");
		String title = key == null ? "" : IPConstants.getKeySafely(key);
		return StringUtils.localizeRaw(context, title);
	}
}
