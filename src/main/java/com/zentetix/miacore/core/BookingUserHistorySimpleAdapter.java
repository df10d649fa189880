/*
 * Binds booking history rows, each a map of strings, to a list row layout. getView fills in the
 * day, the short month name, the title, the subtitle and the time. It also maps the numeric
 * "request_status" of 0, 1 or 2 to a status icon and a matching date color, and leaves those views
 * untouched for any other value. Labels are styled from configuration keys through IPConstants,
 * FontManager and ColorParser. On construction, arrow icons are loaded from a SQLite image store
 * through an in-memory bitmap cache, and label colors are parsed from settings.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookingUserHistorySimpleAdapter extends BaseAdapter implements IAdapter, ITable, IView {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this default with the caller's list reference, so the adapter sees
	 * later changes made to that same list object.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	
	/**
	 * Filled only by initialize and only for configured keys, so each of these lists holds zero,
	 * one or two entries.
	 */
	protected ArrayList<BitmapDrawable> rowBackgrounds = new ArrayList<BitmapDrawable>();
	protected ArrayList<BitmapDrawable> disclosureIcons = new ArrayList<BitmapDrawable>();
	protected ArrayList<Integer> listLabelColors = new ArrayList<Integer>();
	
	public BookingUserHistorySimpleAdapter(Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, LayoutInflater infl) {
		super();
		mContext = context;
		mData = data;
		// initialize overwrites this straight away with LayoutInflater.from(mContext), so the
		// inflater passed in is not kept.
		mInflater = infl;
		initialize();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id of 0.
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ConcurrentHashMap<String, String> itemData = mData.get(position);
		View view = convertView;
		// A recycled row is reused; the texts are set again below, but its icon and date colors
		// stay as they were when the status is not 0, 1 or 2.
		if(view == null){
			view = mInflater.inflate(R.layout.booking_user_history_list_row, parent, false);
		}
		// Even positions use drawable 0 and odd positions use 1, so rows alternate; for example,
		// position 3 gives 3 % 2 = 1.
		final int color_filter = getItemViewType(position);
		final ColorDrawable drawable = colorDrawables[color_filter];
		drawable.setAlpha(alpha);
		view.setBackgroundDrawable(drawable);
		
		TextView tvDayOfMonth = (TextView)view.findViewById(R.id.tvDayOfMonth);
		TextView tvMonth = (TextView)view.findViewById(R.id.tvMonth);
		TextView tvTitle = (TextView)view.findViewById(R.id.booking_title);
		TextView tvType = (TextView)view.findViewById(R.id.type);
		TextView tvTime = (TextView)view.findViewById(R.id.time);
		AwesomeTextView tvStatus = (AwesomeTextView)view.findViewById(R.id.status);
		final String date = itemData.get("date");
		final String time = itemData.get("hour");
    	final String title = itemData.get("title");
        final String type = itemData.get("subtitle");
        String requestStatus = itemData.get("request_status");
        // A missing or empty status becomes 0, and a non-numeric one is logged and also stays 0.
        if(requestStatus == null || requestStatus.length() == 0){
        	requestStatus = "0";
        }
    	int status = 0;
    	try{
    		status = Integer.parseInt(requestStatus);
    	}catch(NumberFormatException ne){
    		ne.printStackTrace();
    	}
    	try{
    		// The date is expected as year-month-day separated by hyphens. The day part is shown
    		// unchanged, and the month part minus one is used because Calendar months start at 0,
    		// so a month part of 3 displays the locale's short name for the third month. A null
    		// date or one with fewer than three parts is logged and leaves both views as they
    		// were.
    		String[] day = date.split("\\-");
    		tvDayOfMonth.setText(day[2]);
    		Calendar cal = Calendar.getInstance(Locale.getDefault());
    		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day[2]));
    		cal.set(Calendar.MONTH, Integer.parseInt(day[1])-1);
    		cal.set(Calendar.YEAR, Integer.parseInt(day[0]));
    		tvMonth.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
    	}catch(ArrayIndexOutOfBoundsException ne){
    		ne.printStackTrace();
    	}catch(IndexOutOfBoundsException ne){
    		ne.printStackTrace();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	tvTitle.setText(title);
    	tvType.setText(type);
    	tvTime.setText(time);
    	setStatus(tvStatus, status);
    	setDateColor(tvDayOfMonth, status);
    	setDateColor(tvMonth, status);
    	
    	// Each size setting must be a numeric string, because styleLabel passes it to
    	// Float.parseFloat without a catch.
    	styleLabel(tvTitle, "app_std_title_table_font", "app_std_title_table_size", "app_std_title_table_color");
		
		styleLabel(tvType, "app_std_subtitle_table_font", "app_std_subtitle_table_size", "app_std_subtitle_table_color");
		
		styleLabel(tvTime, "app_std_label_table_font", "app_std_label_table_size", "app_std_label_table_color");

    	return view;
	}
	
	@Override
	public int getItemViewType(int position) {
		return (position % 2 == 0) ? 0 : 1;
	}

	/**
	 * The cache is keyed by asset name, while the database is searched by the name that
	 * IPConstants maps that key to. Only non-null decodes are cached, and a scale of zero or less
	 * skips scaling. A new drawable is returned on every call, even when no bitmap was found.
	 */
	@Override
	public BitmapDrawable manageBitmap(String assetName, float scale) {
		Bitmap bmExists = CacheManager.getBitmapFromMemCache(assetName);
		if (bmExists == null) {
		    if (scale > 0){
		        bmExists = getBitmapFormDB(IPConstants.getKeySafely(assetName), scale);
		    }else{
		    	bmExists = getBitmapFormDB(IPConstants.getKeySafely(assetName), 0.0f);
		    }
		    if (bmExists != null) {
		        CacheManager.addBitmapToMemoryCache(assetName, bmExists);
		    }
		} 
		return new BitmapDrawable(mContext.getApplicationContext().getResources(), bmExists);
	}

	@Override
	public Bitmap getBitmapFormDB(String name, float scale) {
		ByteArrayInputStream is = null;
			byte[] image = null;
			SQLiteHelper database = SQLiteHelper.getInstance(mContext);
            try {
                image = ImageUtils.getImageFromDB(database, name);
            } catch (Exception e1) {
                e1.printStackTrace();
                image = null;
            }
			try {
				Bitmap bitmap = null;
				is = new ByteArrayInputStream(image);
				bitmap = BitmapFactory.decodeStream(is);
				if(scale > 0){
			        int dstWidth = Math.round(bitmap.getWidth() * scale);
			        int dstHeight = Math.round(bitmap.getHeight() * scale);
			        bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
			    }
			    return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e){
				e.printStackTrace();
			} finally{
				IoUtils.closeStream(is);
			}
			return null;
	}

	@Override
	public void init() {
		// Not used
	}

	/**
	 * The normal icon is added before the alternate one, so when both exist their indices are 0
	 * and 1.
	 */
	private void initialize() {
		mInflater = LayoutInflater.from(mContext);
        CacheManager.getLruCacheInstance(mContext);
        if (IPConstants.app_settings.containsKey("app_arrow_svc_ico")) {
	        disclosureIcons.add(manageBitmap("app_arrow_svc_ico", 0));
        }
        if (IPConstants.app_settings.containsKey("app_arrow_svc_ico_alternate")) {
	        disclosureIcons.add(manageBitmap("app_arrow_svc_ico_alternate", 0));
        }
        
        //----------- Text Label Colors -----
        if (Utils.isNotEmpty("list_label_color")) {
			if (IPConstants.app_settings.containsKey("list_label_color")) {
				if (Utils.isNotEmpty(IPConstants.getKeySafely("list_label_color"))) {
					// A color is parsed only when the key exists in app_settings and its value is
					// not empty.
					listLabelColors.add(ColorParser.parseColor(
									IPConstants.getKeySafely("list_label_color")));
				}
			}
        }
        if (Utils.isNotEmpty("list_label_alternate_color")) {
			if (IPConstants.app_settings.containsKey("list_label_alternate_color")) {
				if (Utils.isNotEmpty(IPConstants.getKeySafely("list_label_alternate_color"))) {
					listLabelColors.add(ColorParser.parseColor(
									IPConstants.getKeySafely("list_label_alternate_color")));
				}
			}
        }
	}

	@Override
	public Object resolveLayoutItems(Object item, View view) {
		// Not used
		return null;
	}
	
	/**
	 * A null view skips all styling, and a null key skips only its own attribute.
	 */
	private void styleLabel(TextView textview, String fontKey, String sizeKey, String colorKey) {
		if (textview != null) {
			if(fontKey != null) {
				Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely(fontKey));
				textview.setTypeface(font);
			}
			if(sizeKey != null) {
				float sizeFloat = Float.parseFloat(IPConstants.getKeySafely(sizeKey));
				textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFloat);
			}
			if(colorKey != null) {
				textview.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely(colorKey)));
			}
		}
	}
	
	private void setDateColor(TextView textview, int status){
		
		// Uses the same color as setStatus for each status, so the date matches the icon.
		switch(status){
		
		case 0:
			textview.setTextColor(Color.parseColor("#f1c618"));
			break;
		case 1:
			textview.setTextColor(Color.parseColor("#40d47e"));
			break;
		case 2:
			textview.setTextColor(Color.parseColor("#cc3f30"));
			break;
		}
	}

	private void setStatus(AwesomeTextView awesomeTextView, int status) {

		switch (status) {

		case 0:
			awesomeTextView.setIcon("uf017");
			awesomeTextView.setIconColor("#f1c618");
			break;
		case 1:
			awesomeTextView.setIcon("uf05d");
			awesomeTextView.setIconColor("#40d47e");

			break;
		case 2:
			awesomeTextView.setIcon("uf05c");
			awesomeTextView.setIconColor("#cc3f30");
			break;
		}
		// The icon size is applied for every status, including unknown ones that keep the previous
		// icon.
		awesomeTextView.setIconSize(22);
	}	
	
	
}
