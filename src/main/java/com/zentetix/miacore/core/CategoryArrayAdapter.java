/*
 * A list adapter for category rows. Each row is inflated once, with a ViewHolder stored in its
 * tag. Font, size and margins are set from app settings only at inflation. On every getView the
 * row is tinted by its view type and filled with the entry's name and optional icon text. init
 * reads a settings flag that decides whether category label images are used. When they are, the
 * icon text view is hidden and its margins are left alone.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryArrayAdapter extends CustomArrayAdapter {

	/**
	 * Filled by init with the service icon and, when that setting exists, an alternate icon.
	 */
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<>();
	protected boolean hasCategoryLabelImage;


	private static class ViewHolder{
		AwesomeTextView tvIcon;
		TextView tvCategory;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
	}

	public CategoryArrayAdapter( Context context, 
								 int row_resource,
				                 CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet ) {

		super( context, row_resource, dataSet, "" );
	}

	@Override
	public Object resolveLayoutItems(Object item, View view) {
		return null;
	}

	@Override
	public void init() {
		// Only the value "yes", ignoring case, turns images on. A missing or different value
		// leaves hasCategoryLabelImage false.
		if( IPConstants.app_settings.containsKey("app_std_category_level_has_icon") ) {
			String value = IPConstants.app_settings.get("app_std_category_level_has_icon");
			if( Utils.isNotEmpty(value)){
				if( value.equalsIgnoreCase("yes")){
					hasCategoryLabelImage=true;
					BitmapDrawable drawable = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico"),mContext);
					categoryIcons.add(drawable);
					if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")) {
						drawable = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico_alternate"),mContext);
						categoryIcons.add(drawable);
					}
				}
			}
		}
	}

	@Override
	public View getView( int position, View item, ViewGroup parent ) {
		
		// Recycled rows keep the fonts and margins set in newView; only colors, drawables and
		// bound text are refreshed for this position.
		ConcurrentHashMap< String, String > entry = mDataSet.get(position);

		if( item == null ) 
			item = newView( parent );

		setCustomView( item, getItemViewType(position), entry );

		return item;
	}

	@Override
	protected void setCustomView( View customView, int rowViewType, Map<String, String> rowEntry ) {
		
		ViewHolder vh = (ViewHolder) customView.getTag();

		// The view type is used as an index into the title colors, background drawables and
		// disclosure icons. Each must have an entry for every type getItemViewType returns. The
		// title colors are indexed without a length check; the other two are skipped when empty.
		vh.tvCategory.setTextColor(category_title_colors[rowViewType]);

		if( colorDrawablesCategory.length > 0 ) {
			ColorDrawable colorDrawable = colorDrawablesCategory[rowViewType];
			// The drawable is taken from the shared array and changed in place, so the alpha
			// applies to every row of that type.
			colorDrawable.setAlpha(alpha);
			vh.rowContainer.setBackgroundDrawable(colorDrawable);
		}

		if( disclosureIcons.size() > 0 ) {
			vh.disclosureIcon.setImageDrawable(disclosureIcons.get(rowViewType));
		}
		bindView( customView, rowEntry );
	}

	@Override
	protected View newView( ViewGroup parent ) {
		View view = mInflater.inflate( mRowLayout, parent, false);
		
		try{
			
			ViewHolder vh = new ViewHolder();
			vh.tvIcon = (AwesomeTextView) view.findViewById( R.id.category_tvicon );
			vh.tvCategory = (TextView) view.findViewById( R.id.category_name );
			vh.disclosureIcon = (ImageView) view.findViewById( R.id.disclosure_icon );
			vh.rowBg = (ImageView) view.findViewById( R.id.row_bg );
			vh.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
			view.setTag(vh);
			
			if( IPConstants.app_settings.containsKey( "app_std_category_title_table_font_android" ) ) {
				try {
					Typeface typeface = Typeface.createFromAsset(mAsset, "fonts/" + IPConstants.app_settings.get("app_std_category_title_table_font_android"));					
		            vh.tvCategory.setTypeface(typeface);				
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
			
			if( IPConstants.app_settings.containsKey("app_std_category_title_table_font_size") )
				vh.tvCategory.setTextSize( Float.valueOf( IPConstants.app_settings.get( "app_std_category_title_table_font_size" ) ) );
			
			int rMargin = 0;
			int lMargin = 0;
			
			// Margins are a setting plus a fixed offset. A right margin of "10" gives 30 when full
			// width is "NO" and 15 otherwise; a left margin of "12" gives 34 or 17. A missing
			// margin key leaves 0, with no offset added.
			if( IPConstants.app_settings.containsKey( "app_std_table_full_width" )
					&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO") ) {
				if( IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") )
					rMargin = Integer.valueOf( IPConstants.app_settings.get("app_std_table_row_right_margin_android") ) + 20;
			 
				if( IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android") )
					lMargin = Integer.valueOf( IPConstants.app_settings.get("app_std_table_row_left_margin_android") ) + 22;
			} else {										
				if( IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") )
					rMargin = Integer.valueOf( IPConstants.app_settings.get("app_std_table_row_right_margin_android") ) + 5;
				if( IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android") )
					lMargin = Integer.valueOf( IPConstants.app_settings.get("app_std_table_row_left_margin_android") ) + 5;
			}

			// With label images on, bindView hides the icon view, so its margins are not set.
			if(!hasCategoryLabelImage) {
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vh.tvIcon.getLayoutParams();
				rlp.setMargins(lMargin, 0, 5, 0);
				vh.tvIcon.setLayoutParams(rlp);
			}

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vh.disclosureIcon.getLayoutParams();
			rlp.setMargins(3, 0, rMargin, 0);
			vh.disclosureIcon.setLayoutParams(rlp);
			
		} catch ( NumberFormatException e ) {
			e.printStackTrace();
		}
		
		return view;
	}

	@Override
	protected void bindView( View view, Map<String, String> entry ) {
		try {
			ViewHolder vh = (ViewHolder) view.getTag(); 
			
			String name = entry.get( "name" );

			// An empty or missing name clears the text, so a recycled row does not keep the
			// previous category's name.
			if (Utils.isNotEmpty(name))
				vh.tvCategory.setText( name );
			else
				vh.tvCategory.setText( "" );

			if(!hasCategoryLabelImage) {

				vh.tvIcon.setVisibility(View.VISIBLE);

				String icon = entry.get("icon");

				String color = entry.get("color");

				// Without an icon string the icon view is hidden. Without a color, a fixed default
				// parsed by ColorParser is used.
				if (Utils.isNotEmpty(icon)) {
					if (mContext.getString(R.string.all_categories).equalsIgnoreCase(name)) {

					}
					vh.tvIcon.setIcon(icon);
					if (Utils.isNotEmpty(color))
						vh.tvIcon.setIconColor(color);
					else
						vh.tvIcon.setIconColor(ColorParser.parseColor("a2000000"));

					vh.tvIcon.setIconSize(22);
				} else {
					vh.tvIcon.setVisibility(View.GONE);
				}
			}else{
				vh.tvIcon.setVisibility(View.GONE);
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
