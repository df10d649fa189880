/*
 * Builds and fills list rows for products, where each row is a map of strings such as title,
 * subtitle, price, category, distance and image, and the styling comes from
 * IPConstants.app_settings. The constructors call init to load optional label icons once. getView
 * reuses a recycled row or builds one with newView, then calls setCustomView. newView applies
 * fonts, sizes and image geometry once per inflated view. setCustomView applies per-type colors,
 * backgrounds and icons, then calls bindView, which sets text and visibility, chooses between
 * distance and disclosure, rewires layout rules and starts the image load.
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

public class ProductsArrayAdapter extends CustomArrayAdapter
{	
	/**
	 * Caches the child views found once in newView and stored as the row's tag, so recycled rows
	 * are rebound without calling findViewById again.
	 */
	private static class ViewHolder
	{
		ImageView rowBg;
		FrameLayout rowContainer;
		TextView title;
		ImageView smallpic;
		TextView subtitle;
		TextView price;
		TextView category;
		ImageView priceIcon;
		ImageView categoryIcon;
		AwesomeTextView priceTvIcon;
		AwesomeTextView categoryTvIcon;
		ImageView disclosureIcon;
		TextView distance;
		TableLayout tableLabel;
	}

	/**
	 * Index 0 holds the standard icon and index 1 the alternate one; setCustomView picks the entry
	 * by row view type.
	 */
	private ArrayList<BitmapDrawable> priceIcons=new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons=new ArrayList<BitmapDrawable>();

	public ProductsArrayAdapter(Context context, int rowResId, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> all) {
		super(context, rowResId, all, "");
		init();
	}

	public ProductsArrayAdapter(Context context, int rowResId, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> all,boolean hasNet,boolean wantGPS,GPSTracker gpsTracker) {
		super(context, rowResId, all,hasNet,wantGPS,gpsTracker, "");
		init();
	}

	/**
	 * Called from both constructors after super, so it reads hasLabelImage as it stands once the
	 * superclass constructor has run; when that flag is false, both lists stay empty.
	 */
	@Override
	public void init()
	{
		if(hasLabelImage)
		{
			// app_price_svc_ico
			priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"),mContext));
			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"),mContext));

			// Alternates are appended only when their own key exists, so each list has one or two
			// entries.
			if(IPConstants.app_settings.containsKey("app_price_svc_ico_alternate"))
			{
				priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_price_svc_ico_alternate"),mContext));
			}
			if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate"))
			{
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico_alternate"),mContext));
			}
		}
	}
	
	/**
	 * Returns null only when the data lookup or the inflation fails; errors raised while styling
	 * are printed, and the row is still returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ConcurrentHashMap<String,String> entry;
		try
		{
			entry = mDataSet.get(position);
			
			// A non-null convertView already carries a ViewHolder tag from newView, so only new
			// rows are inflated.
			if (convertView == null)
				convertView = newView(parent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		try
		{
			// The view type is the index used for every per-type color, background and icon array
			// in setCustomView.
			setCustomView(convertView, getItemViewType(position), entry);	
		}
		catch(Exception e)
	   	{
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Everything runs in one try block, so an exception such as a missing per-type entry skips the
	 * remaining steps, bindView included, and leaves the recycled row partly styled.
	 */
	@Override
	protected void setCustomView(View view, int type, Map<String,String> data)
	{
		try
		{
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.title.setTextColor(title_colors[type]);
			holder.subtitle.setTextColor(subtitle_colors[type]);
			holder.price.setTextColor(label_colors[type]);
			holder.category.setTextColor(label_colors[type]);
			holder.priceTvIcon.setTextColor(listLabelColors.get(type).intValue());
			holder.categoryTvIcon.setTextColor(listLabelColors.get(type).intValue());
			
			// Distance background
			if(distanceBg != null)
			{
				// A prebuilt distanceBg wins; otherwise a shape is built only when the radius,
				// fill and border settings are all present, and if not, the layout's own
				// background stays.
				holder.distance.setBackgroundDrawable(distanceBg);
			}
			else if(IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color") && IPConstants.app_settings.containsKey("app_std_distance_border_color"))
			{
				// The radius is parsed as a float, and the two colors become the fill and a border
				// of width 1.
				GradientDrawable gd = CustomGradientDrawable.getShapedDrawable(Float.parseFloat(IPConstants.app_settings.get("app_std_distance_border_radius")), ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_bg_color")), ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_border_color")), 1, null);
				holder.distance.setBackgroundDrawable(gd);
			}
			
			// Row background image, or the row color when there is none
			boolean useColor = true;
			// rowBackgrounds may hold null for a type; in that case, or when the list is empty,
			// the row falls back to the per-type color.
			if(rowBackgrounds.size() > 0)
			{
				BitmapDrawable rowBg = rowBackgrounds.get(type);
				if(rowBg != null)
				{
					holder.rowBg.setImageDrawable(rowBg);
					useColor = false;
				}
			}
			if(useColor)
			{
				ColorDrawable cd = colorDrawables[type];
				// The alpha is applied to the array's drawable itself, which every row of that
				// type shares.
				cd.setAlpha(alpha);
				holder.rowContainer.setBackgroundDrawable(cd);
			}
			
			// An image icon is used when label images are loaded; otherwise the icon-font glyph is
			// set at size 12, and bindView decides which one is visible.
			if(hasLabelImage && priceIcons.size() > 0)
			{
				holder.priceIcon.setImageDrawable(priceIcons.get(type));
			}
			else
			{
				holder.priceTvIcon.setIconByKey("icon_price");
				holder.priceTvIcon.setIconSize(12);
			}
			
			if(hasLabelImage && categoryIcons.size() > 0)
			{
				holder.categoryIcon.setImageDrawable(categoryIcons.get(type));
			}
			else
			{
				holder.categoryTvIcon.setIconByKey("icon_category");
				holder.categoryTvIcon.setIconSize(12);
			}
			
			if(disclosureIcons.size() > 0)
			{
				holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
			}
			
			// Binding runs last so that the visibility and text decisions in bindView come after
			// the styling.
			bindView(view, data);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only NumberFormatException is caught here; any other exception reaches getView, which then
	 * returns null for the row.
	 */
	@Override
	protected View newView(ViewGroup parent) 
	{
		View newView = mInflater.inflate(mRowLayout, parent, false);
		
		try
		{
			ViewHolder holder = new ViewHolder();
			newView.setTag(holder);
			holder.smallpic = (ImageView)newView.findViewById(R.id.smallpic);
			holder.title = (TextView) newView.findViewById(R.id.name);
			holder.subtitle = (TextView) newView.findViewById(R.id.subtitle);
			holder.price = (TextView) newView.findViewById(R.id.price);
			holder.category = (TextView) newView.findViewById(R.id.category);
			holder.priceIcon = (ImageView) newView.findViewById(R.id.icon_1);
			holder.categoryIcon = (ImageView) newView.findViewById(R.id.icon_2);
			holder.priceTvIcon = (AwesomeTextView) newView.findViewById(R.id.tvicon_1);
			holder.categoryTvIcon = (AwesomeTextView) newView.findViewById(R.id.tvicon_2);
			holder.disclosureIcon = (ImageView) newView.findViewById(R.id.disclosure_icon);
			holder.rowBg = (ImageView) newView.findViewById(R.id.row_bg);
			holder.rowContainer = (FrameLayout) newView.findViewById(R.id.row_layout);
			holder.distance = (TextView) newView.findViewById(R.id.distance);
			holder.tableLabel = (TableLayout) newView.findViewById(R.id.row_details);

			if(IPConstants.app_settings.containsKey("app_std_title_table_font_android"))
			{
				Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
				holder.title.setTypeface(tf);
			}
			if(IPConstants.app_settings.containsKey("app_std_title_table_size"))
			{
				holder.title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
			}
			// setCustomView sets the title color again by row type on every bind, which replaces
			// this value.
			holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
			
			if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android"))
			{
				Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(tf);
			}
			if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
			{
				holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
			}
			holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
			
			if(IPConstants.app_settings.containsKey("app_std_label_table_font_android"))
			{
				Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_table_font_android"));
				holder.price.setTypeface(tf);
				holder.category.setTypeface(tf);
			}
			
			// Account for margins
			int imgRmargin = 0;
			int imgLmargin = 0;
			// The containsKey check comes first, so a missing key takes the else branch.
			if(IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO"))
			{
				if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
				{
					imgRmargin += Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android"));
					imgRmargin += 20;
				}
				if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
				{
					imgLmargin += Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android"));
					imgLmargin += 22;
				}
			}
			else
			{
				if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))
				{
					imgRmargin += Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android"));
					imgRmargin += 5;
				}
				if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android"))
				{
					imgLmargin += Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android"));
					imgLmargin += 5;
				}
			}
			// The image size is the setting times the screen density, rounded; for example 60 at
			// density 2.0 gives 120 px. A missing setting makes parseInt throw, which skips the
			// disclosure margins below.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))*mDensity), Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))*mDensity));
			lp.setMargins(imgLmargin, 5, 5, 5);
			holder.smallpic.setLayoutParams(lp);
			
			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
			// The disclosure icon's right margin uses the total computed above, so it lines up
			// with the row's inset.
			lp3.setMargins(10, 0, imgRmargin, 0);
			holder.disclosureIcon.setLayoutParams(lp3);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return newView;
	}

	@Override
	protected void bindView(View view, Map<String,String> data) 
	{
		try 
		{
			ViewHolder holder = (ViewHolder) view.getTag();
			
			String title = data.get("title");
			if(Utils.isNotEmpty(title))
			{
				// Either the whole title is uppercased, or WordUtils capitalizes the first letter
				// of each whitespace-separated word.
				if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
				{
					holder.title.setText(title.toUpperCase());
				}
				else
				{
					holder.title.setText(WordUtils.capitalize(title));
				}
				holder.title.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the title's space, so the subtitle and label table, which are
				// placed below R.id.name, keep their anchor.
				holder.title.setVisibility(View.INVISIBLE);
			}
			
			String subtitle = data.get("subtitle");
			if(Utils.isNotEmpty(subtitle))
			{
				holder.subtitle.setText(Utils.capitalizeFirstLetter(subtitle));
				holder.subtitle.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.subtitle.setVisibility(View.GONE);
			}
			
			String price = data.get("price");
			String category = data.get("category");
			
			// An empty price hides the label and both icon variants; otherwise only one variant is
			// shown, chosen by hasLabelImage.
			if(Utils.isEmpty(price))
			{
				holder.price.setVisibility(View.GONE);
				holder.priceIcon.setVisibility(View.GONE);
				holder.priceTvIcon.setVisibility(View.GONE);
			}
			else
			{
				if(hasLabelImage)
				{
					holder.priceIcon.setVisibility(View.VISIBLE);
					holder.priceTvIcon.setVisibility(View.GONE);
				}
				else
				{
					holder.priceIcon.setVisibility(View.GONE);
					holder.priceTvIcon.setVisibility(View.VISIBLE);
					holder.price.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					holder.priceTvIcon.setGravity(Gravity.BOTTOM|Gravity.LEFT);
				}
				
				holder.price.setVisibility(View.VISIBLE);
				holder.price.setText(price);
			}
			
			if(Utils.isEmpty(category))
			{
				holder.category.setVisibility(View.GONE);
				holder.categoryIcon.setVisibility(View.GONE);
				holder.categoryTvIcon.setVisibility(View.GONE);
			}
			else
			{
				if(hasLabelImage)
				{
					holder.categoryIcon.setVisibility(View.VISIBLE);
					holder.categoryTvIcon.setVisibility(View.GONE);
				}
				else
				{
					holder.categoryIcon.setVisibility(View.GONE);
					holder.categoryTvIcon.setVisibility(View.VISIBLE);
					holder.category.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					holder.categoryTvIcon.setGravity(Gravity.BOTTOM|Gravity.LEFT);
				}

				holder.category.setVisibility(View.VISIBLE);
				holder.category.setText(Utils.capitalizeFirstLetters(category));
			}
			
			// Runs after the branches above and hides all four icons whatever they set; it also
			// gives the price label the date colors and the category label the category colors.
			if(IPConstants.app_settings.containsKey("iconless_label_settings") && IPConstants.getKeySafely("iconless_label_settings").equalsIgnoreCase("YES"))
			{
				holder.priceIcon.setVisibility(View.GONE);
				holder.categoryIcon.setVisibility(View.GONE);
				holder.priceTvIcon.setVisibility(View.GONE);
				holder.categoryTvIcon.setVisibility(View.GONE);
				
				// Set margins
				TableRow.LayoutParams tlp;
				// The cast expects the price label to sit inside a TableRow.
				tlp = (TableRow.LayoutParams) holder.price.getLayoutParams();
				tlp.setMargins(0, 0, 5, 0);
				holder.price.setLayoutParams(tlp);
				
				holder.price.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_text_color")));
				holder.price.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_bg_color")));
				
				holder.category.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_text_color")));
				holder.category.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_bg_color")));
				holder.price.setPadding(5, 3, 5, 3);
				holder.category.setPadding(5, 3, 5, 3);
			}
			
			// A distance is shown only when the network is available, GPS is wanted, a tracker
			// exists, the fix is not (0,0), and the value is non-empty and not "0", "0.0" or
			// "0.00"; every other path shows the disclosure icon.
			if(hasNet && wantGPS && gpsTracker != null)
			{
				if(gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0)
				{
					if(!Utils.isEmpty(data.get("distance")) &&
						!Utils.isEmpty(data.get("distance")) &&
						!data.get("distance").equals("0") &&
						!data.get("distance").equals("0.00") &&
						!data.get("distance").equals("0.0"))
					{
						String distance = data.get("distance");
						if(Utils.isNotEmpty(distance))
						{
							// Disclosure is set first so that it stays visible if the value
							// contains a comma or fails to parse.
							setPairVisibility(holder,"disclosure");
							// Values that contain a comma are not parsed here, and
							// they keep the disclosure icon.
							if(!distance.contains(","))
							{
								try 
								{
									// For example, "12.5" parses, is rounded by NumberUtils.round
									// with a scale of 2, and is shown with a " Km" suffix.
									BigDecimal bigDist = new BigDecimal(distance);
									BigDecimal roundDist = NumberUtils.round(bigDist,2,true);
									distance = roundDist.toString();
									holder.distance.setText(distance + " Km");
									setPairVisibility(holder,"distance");
								} 
								catch (NumberFormatException e) 
								{
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						setPairVisibility(holder,"disclosure");
					}
				}
				else
				{
					setPairVisibility(holder,"disclosure");
				}
			}
			else
			{
				setPairVisibility(holder,"disclosure");
			}
			
			// Styling applies only while the distance is visible; the explicit layout with a right
			// margin, placed below the title and at the parent's right, is used only when that
			// margin setting exists.
			if(holder.distance.getVisibility() == View.VISIBLE)
			{
				if(IPConstants.app_settings.containsKey("app_std_distance_color"))
				{
					holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
				}
				
				if(IPConstants.app_settings.containsKey("app_std_distance_size"))
				{
					holder.distance.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_distance_size")));
				}
				
				RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance"))
				{
					mLayoutParams.setMargins(0, 0, Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")), 0);
					mLayoutParams.addRule(RelativeLayout.BELOW,R.id.name);
					mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					holder.distance.setPadding(5, 5, 5, 5);
					holder.distance.setLayoutParams(mLayoutParams);
				}
			}
			
			// Redo alignment
			RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
			tlp.addRule(RelativeLayout.ALIGN_LEFT,R.id.name);
			tlp.addRule(RelativeLayout.BELOW,R.id.name);
			
			if(holder.distance.getVisibility() == View.VISIBLE)
			{
				tlp.addRule(RelativeLayout.LEFT_OF, R.id.distance);
			}
			else if(holder.disclosureIcon.getVisibility() == View.VISIBLE)
			{
				tlp.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
			}
			
			holder.subtitle.setLayoutParams(tlp);
			
			// Adjust table label
			tlp = (RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
			tlp.addRule(RelativeLayout.ALIGN_LEFT,R.id.name);
			tlp.addRule(RelativeLayout.BELOW,R.id.subtitle);
			
			if(holder.distance.getVisibility() == View.VISIBLE)
			{
				tlp.addRule(RelativeLayout.LEFT_OF, R.id.distance);
			}
			else if(holder.disclosureIcon.getVisibility() == View.VISIBLE)
			{
				tlp.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
			}
			
			holder.tableLabel.setLayoutParams(tlp);
			
			// url stays empty when the row has no image, but Glide is still called on this
			// ImageView, which replaces any earlier request left from a recycled row.
			String url = "";
			String image = "";
			String imgPath = data.get("image");
			if(Utils.isNotEmpty(imgPath))
			{
				// Builds a size token from the same scaled dimensions as newView; for example, 60
				// by 40 at density 2.0 gives "120x80c", and the url is base_cdn + userid +
				// "/120x80c/" + the image path.
				image=String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))*mDensity)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))*mDensity))+"c";
				// Get the icon from CDN
				url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + image + "/" + imgPath;;
				
				// Show image border
				if(!IPConstants.getKeySafely("app_std_img_border_color").equals(("clear")))
				{
					holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
				}
				else
				{
					holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			else
			{
				// Hide image border
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
			
			Drawable appIcon = ImageUtils.getAppIcon(mContext);
			Glide.with(getContext()).load(url).placeholder(appIcon).into(holder.smallpic);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * "distance" in any letter case shows the distance and hides the disclosure icon; any other
	 * string does the reverse, so after a call exactly one of the two is visible.
	 */
	private void setPairVisibility(ViewHolder holder,String which)
	{
		if(which.equalsIgnoreCase("distance"))
		{
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.distance.setVisibility(View.VISIBLE);
		}
		else 
		{
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.GONE);
		}
	}

	/**
	 * Always returns null whatever the arguments.
	 */
	@Override
	public Object resolveLayoutItems(Object object, View view) {
		return null;
	}
}
