/*
 * Static helpers that style a table header layout from app settings in IPConstants: the background
 * image or color, the title alignment and the title text. setBackGroundOfTableHeader picks a
 * header image by table key and falls back to a colored or clear look when no image loads. The two
 * align methods set the same gravity on the header contents and on the title view, and
 * customizeTableHeaderText sets padding, color, text, font and size on the title. Each method
 * returns the view it was given. setBackGroundOfTableHeader and both align methods print and
 * swallow exceptions, while customizeTableHeaderText catches only NumberFormatException.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

/**
 * Helper class to show the common header elements.
 *
 */
public final class CustomTableHeader implements IView {

    /**
     * Method to set the background of table header.
     *
     * @param context - Current context
     * @param header - header layout
     * @param key - table key used to look up a specific header image
     * @return Header LinearLayout
     */
    public static LinearLayout setBackGroundOfTableHeader(Context context, LinearLayout header, String key) {

        // The header layout must contain an MIAImageView with id backgroundImage; both the loaded
        // image and the non-clear color fallback are applied to it.
        MIAImageView header_back_layout = (MIAImageView) header.findViewById(R.id.backgroundImage);

        new ImageManager(context);

        // The header color is applied when no image is loaded
        boolean image_load_failed = true;
        Drawable image = null;

        // Any exception in this block skips the assignment at its end, so image_load_failed stays
        // true and the color fallback runs.
        try {

            // Without a table key, the shared header image setting is used. Its value must be
            // longer than one character to count as set.
            if (Utils.isEmpty(key)) {

                if (IPConstants.app_settings.containsKey("app_std_table_header_image_bg") && IPConstants.getKeySafely("app_std_table_header_image_bg").length() > 1) {

                    image = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_table_header_image_bg"), context);
                }

            } else {

                // A table key such as "menu" maps to app_std_table_menu_header_image_bg. That
                // image is used only when app_has_header is YES, in any letter case.
                String keyHeaderBg = getHeaderImageKey(key);

                if (IPConstants.app_settings.containsKey(keyHeaderBg) && IPConstants.getKeySafely(keyHeaderBg).length() > 1 && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("YES")) {

                    image = BitmapLoader.getImage(IPConstants.getKeySafely(keyHeaderBg), context);
                }

            }

            image_load_failed = (image == null);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (!image_load_failed) {
            // The image is not null here. The color branch below is not used in that case.
            header_back_layout.setImageDrawable(image);

        } else {

            try {

                // The value clear leaves the background image view untouched and styles the title
                // text instead, applying each property only when its setting exists.
                if (IPConstants.getKeySafely("app_std_header_color").equalsIgnoreCase("clear")) {

                    TextView header_text = (TextView) header.findViewById(R.id.table_title_header);

                    header_text.setPadding(10, 10, 10, 10);

                    //set fonts
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_text_font")) {

                        Typeface tf = FontManager.getInstance(context).getFont(IPConstants
                                .getKeySafely("app_std_gradient_header_text_font"));

                        header_text.setTypeface(tf);
                    }

                    //set size
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_text_size")) {

                        // A non-numeric size throws here and is caught below, which skips the text
                        // color and background color steps.
                        float size = Float.valueOf(IPConstants
                                .getKeySafely("app_std_gradient_header_text_size"));

                        header_text.setTextSize(size);
                    }

                    //set color
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_text_color")) {

                        int color = ColorParser.parseColor(IPConstants
                                .getKeySafely("app_std_gradient_header_text_color"));

                        header_text.setTextColor(color);
                    }

                    //set bg color
                    if (IPConstants.app_settings.containsKey("app_std_gradient_header_bg_color")) {

                        int color = ColorParser.parseColor(IPConstants
                                .getKeySafely("app_std_gradient_header_bg_color"));

                        header_text.setBackgroundColor(color);
                    }


                } else {

                    int ascolor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_header_color"));
                    // Otherwise the header color fills both color slots of a shape rounded on the
                    // top, with its radius taken from app_std_border_radius. A radius that fails
                    // to parse is caught and leaves the background unchanged.
                    header_back_layout.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(Float.parseFloat(IPConstants.getKeySafely("app_std_border_radius")), (ascolor), (ascolor), 2, "round_top"));
                }

            } catch (Exception exxx) {

                exxx.printStackTrace();
            }

        }

        return header;
    }

    /**
     * Method to set the background color of table header.
     *
     * @param context - Current context
     * @param header - header layout
     * @return Header LinearLayout
     */
    public static LinearLayout setBackGroundColorOfTableHeader(Context context, LinearLayout header, ColorDrawable colorDrawable) {

        // Looks up the view with id background, not the backgroundImage view used by
        // setBackGroundOfTableHeader.
        View backLayout = header.findViewById(R.id.background);

        // A null drawable keeps whatever background the view already had.
        if (colorDrawable != null) {

            backLayout.setBackgroundDrawable(colorDrawable);
        }

        return header;
    }

    /**
     * Returns the header image settings key for the given "parentKey".
     *
     * @param parentKey
     *            - parent Key
     * @return - Header image key, or null when the parent key is empty.
     */
    private static String getHeaderImageKey(String parentKey) {

        String headerImageKey = null;

        if (Utils.isNotEmpty(parentKey)) {

            headerImageKey = "app_std_table_" + parentKey + "_header_image_bg";

        }

        return headerImageKey;
    }

    /**
     * Method to align the table header.
     *
     * @param headerContentsLayout - Header layout.
     * @return LinearLayout
     */
    public static LinearLayout alignTableHeader(LinearLayout headerContentsLayout, TextView tvTableName) {

        try {

            // If either view is null, nothing is changed and the layout is returned as given.
            if (headerContentsLayout != null && tvTableName != null) {

                // A missing setting gives the default layout: centered vertically and aligned
                // left.
                if (!IPConstants.app_settings.containsKey("app_std_title_header_alignment")) {

                    headerContentsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    tvTableName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    return headerContentsLayout;
                }

                String tableHeaderAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");

                // An empty value, or one other than bottom_left, left, right or center, leaves
                // both gravities as they were. Matching ignores letter case and surrounding
                // spaces.
                if (Utils.isNotEmpty(tableHeaderAlignment)) {

                    if (tableHeaderAlignment.trim().equalsIgnoreCase("bottom_left")) {

                        headerContentsLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                        tvTableName.setGravity(Gravity.BOTTOM | Gravity.LEFT);

                    } else if (tableHeaderAlignment.trim().equalsIgnoreCase("left")) {

                        headerContentsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        tvTableName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else if (tableHeaderAlignment.trim().equalsIgnoreCase("right")) {

                        headerContentsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        tvTableName.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    } else if (tableHeaderAlignment.trim().equalsIgnoreCase("center")) {

                        headerContentsLayout.setGravity(Gravity.CENTER);
                        tvTableName.setGravity(Gravity.CENTER);
                    }

                }

            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return headerContentsLayout;
    }

    /**
     * Method to align the location_home table header.
     *
     * @param headerContentsLayout - Header layout.
     * @return LinearLayout
     */
    public static LinearLayout alignLocationHomeTableHeader(LinearLayout headerContentsLayout, TextView tvTableName) {

        try {

            if (headerContentsLayout != null && tvTableName != null) {

                // Works the same way as alignTableHeader but reads its own setting, so this header
                // can align differently from the other tables.
                if (!IPConstants.app_settings.containsKey("app_std_title_header_alignment_location_home")) {

                    headerContentsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    tvTableName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    return headerContentsLayout;
                }

                String LocationHomeHeaderAliment = IPConstants.getKeySafely("app_std_title_header_alignment_location_home");

                if (Utils.isNotEmpty(LocationHomeHeaderAliment)) {

                    if (LocationHomeHeaderAliment.trim().equalsIgnoreCase("bottom_left")) {

                        headerContentsLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                        tvTableName.setGravity(Gravity.BOTTOM | Gravity.LEFT);

                    } else if (LocationHomeHeaderAliment.trim().equalsIgnoreCase("left")) {

                        headerContentsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        tvTableName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    } else if (LocationHomeHeaderAliment.trim().equalsIgnoreCase("right")) {

                        headerContentsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        tvTableName.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    } else if (LocationHomeHeaderAliment.trim().equalsIgnoreCase("center")) {

                        headerContentsLayout.setGravity(Gravity.CENTER);
                        tvTableName.setGravity(Gravity.CENTER);

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return headerContentsLayout;
    }

    /**
     * Customize the text present in the table header.
     *
     * @param tvTableName      - MarqueeTextView.
     * @param context          - Current context.
     * @param headerInfoValues - Table name.
     * @return MarqueeTextView.
     */
    public static MarqueeTextView customizeTableHeaderText(MarqueeTextView tvTableName, Context context, String headerInfoValues) {

        int marginLeft = 0;

        try {

            // A margin value that is not an integer throws NumberFormatException, which is caught
            // at the end and skips every later step, including setting the text.
            if (IPConstants.app_settings.containsKey("app_std_table_header_left_margin")) {

                marginLeft = Integer.parseInt(IPConstants.getKeySafely("app_std_table_header_left_margin"));
            }

            String tableHeaderAlignment = "";

            if (!Utils.isEmpty(IPConstants.getKeySafely("app_std_title_header_alignment"))
                    && IPConstants.getKeySafely("app_std_title_header_alignment") == null) {

                tableHeaderAlignment = "";

            } else {

                tableHeaderAlignment = IPConstants.getKeySafely("app_std_title_header_alignment");
            }

            tvTableName.setPadding(marginLeft, 0, 0, 0);

            // Left or empty alignment adds 13 to the left padding, so a margin of 5 gives 18.
            // Other alignments use the margin as it is.
            if (tableHeaderAlignment.trim().equalsIgnoreCase("left") || tableHeaderAlignment.trim().equalsIgnoreCase("")) {

                marginLeft = marginLeft + 13;
                tvTableName.setPadding(marginLeft, 0, 0, 0);
            }

            //set color
            int headerTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
            // The title color is parsed and applied without checking that its setting exists.
            tvTableName.setTextColor(headerTextColor);

            // set text
            tvTableName.setText(headerInfoValues);

            //set font
            if(IPConstants.app_settings.containsKey("app_std_title_header_font_android")){

                Typeface font =FontManager.getInstance(context).getFont(IPConstants.getKeySafely("app_std_title_header_font_android"));
                tvTableName.setTypeface(font);
            }

            //set font size
            if (IPConstants.app_settings.containsKey("app_std_title_header_size")) {

                // A size that does not parse throws here, which skips the layout params step
                // below.
                float headerTextSize = Float.valueOf(IPConstants.getKeySafely("app_std_title_header_size"));
                tvTableName.setTextSize(headerTextSize);
            }

            // Replaces any existing layout params with wrap-content width and height.
            tvTableName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

        } catch (NumberFormatException numbere) {

            // Only number-parsing failures are caught here; other exceptions reach the caller.
            numbere.printStackTrace();
        }

        return tvTableName;
    }

}
