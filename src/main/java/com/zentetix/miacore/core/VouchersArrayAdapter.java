/*
 * Binds voucher rows for a list. getView reuses a recycled row or inflates one through newView,
 * then setCustomView applies colours, backgrounds and the disclosure icon for the row's view type
 * before bindView fills in the title, formatted value, status line, distance and thumbnail.
 * newView reads fonts, sizes and margins from IPConstants.app_settings once per inflated row and
 * stores a ViewHolder as the view's tag, which setCustomView and bindView both read back. The
 * style collections indexed by view type (title_colors, subtitle_colors, rowBackgrounds,
 * colorDrawables, disclosureIcons) and values such as alpha, mDensity and distanceBg come from
 * CustomArrayAdapter.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VouchersArrayAdapter extends CustomArrayAdapter {

    /**
     * Forwards every argument to CustomArrayAdapter and passes an empty string as its last
     * argument.
     */
    public VouchersArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean withData, boolean useGps, GPSTracker gpsTracker) {
        super(context, rowLayout, dataSet, withData, useGps, gpsTracker, "");
    }

    /**
     * Nothing extra is prepared; all styling happens per row in newView and setCustomView.
     */
    @Override
    public void init() {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConcurrentHashMap<String, String> dict = mDataSet.get(position);
        View view = convertView;
        // A null convertView means no row can be recycled, so a new one is inflated and given its
        // holder; a recycled row keeps the holder and the one-time styling from its own newView
        // call.
        if (view == null) {
            view = newView(parent);
        }
        final int viewType = getItemViewType(position);
        setCustomView(view, viewType, (Map<String, String>) dict);

        return view;
    }

    @Override
    public void setCustomView(View view, int viewType, Map<String, String> dict) {
        // The holder exists only on views built by newView, so views from elsewhere cannot be
        // passed here.
        ViewHolder holder = (ViewHolder) view.getTag();

        //Resolve title color
        holder.title.setTextColor(title_colors[viewType]);

        //Resolve subtitle color
        holder.subtitle.setTextColor(subtitle_colors[viewType]);
        holder.subtitleExtra.setTextColor(subtitle_colors[viewType]);

        //Set Distance bg
        if (distanceBg != null) {
            // A shared distanceBg is used when present; otherwise a rounded shape with a 1-pixel
            // border is built for each row, but only when all three distance settings exist, and
            // in any other case the distance label keeps its layout background.
            holder.distance.setBackgroundDrawable(distanceBg);
        } else {
            if (IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color") && IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
                float radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
                int bgColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
                int borderColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));
                GradientDrawable shape = CustomGradientDrawable.getShapedDrawable(radius, bgColor, borderColor, 1, null);
                holder.distance.setBackgroundDrawable(shape);
            }

        }

        //Set background color/bg image
        boolean useColorBg = false;
        // Image backgrounds win when configured: with rowBackgrounds empty, or with no entry for
        // this view type, the row falls back to the colour drawable for the type.
        int sizeBg = rowBackgrounds.size();

        BitmapDrawable bg = null;
        if (sizeBg > 0) {
            bg = rowBackgrounds.get(viewType);
            if (bg != null) {
                holder.rowBg.setImageDrawable(bg);
            } else {
                useColorBg = true;
            }
        }

        if (sizeBg == 0 || useColorBg) {
            ColorDrawable cd = colorDrawables[viewType];
            // setAlpha changes the ColorDrawable held in colorDrawables, so every row of the same
            // view type shares that alpha.
            cd.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(cd);
        }

        //Set the disclosure icon
        if (disclosureIcons.size() > 0) {
            // Icons are only swapped when any are configured; otherwise the icon from the layout
            // remains.
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(viewType));
        }

        // Content is bound after styling, so bindView sees visibilities and colours already set
        // for this view type.
        bindView(view, dict);
    }

    @Override
    public View newView(ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned row itself.
        View view = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.smallpic = (CircularImageView) view.findViewById(R.id.smallpic);
        holder.title = (TextView) view.findViewById(R.id.name);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.subtitleExtra = (TextView) view.findViewById(R.id.subtitleExtra);
        holder.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
        holder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
        holder.distance = (TextView) view.findViewById(R.id.distance);

        Typeface fontFace;

        //set title font
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
            fontFace = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(fontFace);
        }

        //set title size
        if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }
        // This colour, like the subtitle colour below, is replaced by setCustomView on every bind
        // with the colour for the row's view type.
        holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

        //set subtitle font
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
            fontFace = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
            holder.subtitle.setTypeface(fontFace);
        }

        //set subtitle size
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
            holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
        }

        //set subtitle color
        holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));


        /**
         * Set width to the left for small pic and to the right for disclosure icon.
         */
        int disclosureMargin = 0;
        int smallPicMargin = 0;
        // When full width is set to NO, the margins grow by 20 (right) and 22 (left); otherwise
        // both grow by 5. For example, a right margin setting of 10 gives 30 or 15. These values
        // are used as pixels, without density scaling.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                disclosureMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                smallPicMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
            }
        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                disclosureMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                smallPicMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
            }

        }
        //Start layout image
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        // The image size above is the width and height settings multiplied by mDensity and
        // rounded; for example, 60 at density 2.0 gives 120 pixels.
        int top = 5;
        int left = 5;
        int bottom = 5;
        // setMargins takes left, top, right and bottom in that order, so smallPicMargin is the
        // left margin and the variable named left becomes the right margin.
        params.setMargins(smallPicMargin, top, left, bottom);
        //end layout image
        holder.smallpic.setLayoutParams(params);
        // The layout's existing params are reused, so only the margins change: 10 on the left,
        // disclosureMargin on the right, and none above or below.
        RelativeLayout.LayoutParams paramsB = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        top = 0;
        left = 10;
        paramsB.setMargins(left, top, disclosureMargin, top);
        holder.disclosureIcon.setLayoutParams(paramsB);

        // The tag must be set before returning because setCustomView and bindView cast it straight
        // back to ViewHolder.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Map<String, String> dict) {
        ViewHolder holder = (ViewHolder) view.getTag();
        //set title
        if ((IPConstants.app_settings.containsKey("app_std_title_table_uppercase")) && (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))) {
            // The uppercase path calls toUpperCase on the title, so the row data must contain a
            // non-null title when that setting is YES.
            holder.title.setText(dict.get("title").toUpperCase());
        } else {
            holder.title.setText(dict.get("title"));
        }

        String value = dict.get("value");
        String currency = dict.get("currency");
        HashMap<String, String> formattedCurrency = null;
        // The subtitle shows the value formatted for the row's currency code, and its text is
        // replaced only when the formatter returns a "symboled_currency_end" entry.
        if (Utils.isNotEmpty(value)) {
            holder.subtitle.setVisibility(View.VISIBLE);
            formattedCurrency = Utils.getFormattedCurrencyByCode(mContext, currency, value);
            if (formattedCurrency != null && formattedCurrency.size() > 0 && formattedCurrency.containsKey("symboled_currency_end")) {
                holder.subtitle.setText(formattedCurrency.get("symboled_currency_end"));
            }

        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        String subtitleExtra = "";
        try {
            // A missing or non-numeric status throws NumberFormatException, which is caught below
            // and hides the extra line. Status 1 shows the redemption date, 2 shows the expiry
            // date, and 0 or 3 show the date the voucher is valid until. Any other number leaves
            // the text empty, so the line is hidden.
            int status = Integer.valueOf(dict.get("status"));
            switch (status) {
                case 1:
                    subtitleExtra = mContext.getString(R.string.voucher_redempt_at,
                            TimeDateUtils.formatFullDateWithLocale(dict.get("redemption_date"), mContext));
                    break;
                case 2:
                    subtitleExtra = mContext.getString(R.string.voucher_expried_at,
                            TimeDateUtils.formatFullDateWithLocale(dict.get("expiration_date"), mContext));
                    break;
                case 0:
                case 3:
                    subtitleExtra = mContext.getString(R.string.voucher_valid_until,
                            TimeDateUtils.formatFullDateWithLocale(dict.get("expiration_date"), mContext));
                    break;
            }
            if (Utils.isNotEmpty(subtitleExtra)) {
                holder.subtitleExtra.setText(subtitleExtra);
                holder.subtitleExtra.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleExtra.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            holder.subtitleExtra.setVisibility(View.GONE);
        }

        boolean voidDistance = true;
        // Distance is shown only with network, GPS wanted, a tracker whose latitude or longitude
        // is nonzero, and a distance that is not empty, "0", "0.0" or "0.00". If any of these
        // fails, the disclosure icon is shown instead.
        if (hasNet && wantGPS && gpsTracker != null && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0) &&
                dict.containsKey("distance") && !Utils.isEmpty(dict.get("distance")) && !dict.get("distance").equals("0")
                && !dict.get("distance").equals("0.00") && !dict.get("distance").equals("0.0")) {
            voidDistance = false;
        }

        if (!voidDistance) {
            String distance = dict.get("distance");

            if (Utils.isNotEmpty(distance)) {
                setPairVisibility(holder, "distance");
                // The raw text set here stays on screen if the value below cannot be parsed as a
                // number.
                holder.distance.setText(distance);
                // A distance containing a comma is shown as given.
                // Otherwise the value is rounded to two places and suffixed with " Km".
                if (!distance.contains(",")) {
                    try {
                        // NumberUtils.round scales the value to two decimals before " Km" is
                        // appended.
                        BigDecimal bd = NumberUtils.round(new BigDecimal(distance), 2, true);
                        distance = bd.toString() + " Km";
                        holder.distance.setText(distance);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }
        }

        if (voidDistance) {
            setPairVisibility(holder, "disclosure");
        }

        // Visibility was just decided by setPairVisibility, so styling is applied only to rows
        // that actually show a distance.
        if (holder.distance.getVisibility() == View.VISIBLE) {
            //Style the distance label and place it below the title, aligned right
            if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
                holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
            }

            if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
                holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Position rules and padding are applied only when the distance margin setting exists,
            // and that margin is used as pixels.
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
                params.setMargins(0, 0, Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")), 0);
                params.addRule(RelativeLayout.BELOW, R.id.name);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                holder.distance.setPadding(5, 5, 5, 5);

                holder.distance.setLayoutParams(params);
            }
        }

        // addRule replaces any earlier anchor for the same verb, so LEFT_OF follows whichever of
        // the distance label or disclosure icon is visible. One of them always is, because
        // setPairVisibility ran on both paths above.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        params2.addRule(RelativeLayout.BELOW, R.id.name);
        if (holder.distance.getVisibility() == View.VISIBLE) {
            params2.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        } else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
            params2.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }
        holder.subtitle.setLayoutParams(params2);

        /*Downloading image...*/
        String image = dict.get("image");
        if ((image != null) && (image.length() > 0)) {
            // The size segment is the scaled width and height joined with "x" and followed by "c";
            // for example, 60 by 40 at density 2.0 gives "120x80c".
            String imageSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) + "c";
            // The URL is base_cdn, then userid, then a slash, the size segment, another slash and
            // the image name.
            String imgUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + image;

            holder.smallpic.setBorderColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_voucher_list_image_border_color")));
            holder.smallpic.setBorderWidth(3);
            holder.smallpic.loadImage(imgUrl);
        } else {
            //case when there is no image: a recycled row drops the picture (or pending load) of its previous voucher
            holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            Glide.clear(holder.smallpic);
        }
    }

    /**
     * Holds the row's child views, found once in newView so that each bind avoids repeated
     * findViewById calls.
     */
    private static class ViewHolder {
        CircularImageView smallpic;
        TextView title;
        TextView subtitle;
        TextView subtitleExtra;
        ImageView disclosureIcon;
        ImageView rowBg;
        FrameLayout rowContainer;
        TextView distance;
    }

    /**
     * Shows exactly one of the disclosure icon and the distance label. A null or empty option
     * falls back to the disclosure icon, and any other unrecognised option changes nothing.
     */
    private void setPairVisibility(ViewHolder holder, String option) {
        if (Utils.isNotEmpty(option)) {
            if (option.equalsIgnoreCase("disclosure")) {
                holder.disclosureIcon.setVisibility(View.VISIBLE);
                holder.distance.setVisibility(View.GONE);
            } else if (option.equalsIgnoreCase("distance")) {
                holder.disclosureIcon.setVisibility(View.GONE);
                holder.distance.setVisibility(View.VISIBLE);
            }

        } else {
            setPairVisibility(holder, "disclosure");
        }
    }

    @Override
    public Object resolveLayoutItems(Object element, View view) {
        // Always returns null; this adapter resolves no layout items.
        return null;
    }


}
