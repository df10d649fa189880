/*
 * Shows a rating as a row of font glyphs with a message label before it, all configured from JSON
 * settings. The constructors build the label and an empty horizontal symbol container;
 * createRatingControls fills the container with the configured number of TextViews, sized, spaced
 * and padded in dp scaled by screen density. bindRatingControl then sets each symbol to a full,
 * half or empty glyph from a numeric rating in the data, and setColor retints the symbols. Binding
 * and retinting only touch the container's existing children, so createRatingControls must run
 * before them for anything to show.
 */
package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingControl extends LinearLayout
{
    /**
     * Holds one TextView per rating symbol; bindRatingControl and setColor cast every child to
     * TextView, so only TextViews should be added here.
     */
    private LinearLayout starContainer;

    private TextView ratingMessageView;

    public RatingControl(Context context)
    {
        super(context);
        init();
    }

    public RatingControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RatingControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors: adds the message label first and the symbol container
     * after it, both left-aligned and vertically centered, so the label comes before the symbols
     * in layout order.
     */
    private void init()
    {
        ratingMessageView = new TextView(getContext());

        LinearLayout.LayoutParams ratingMessageViewLO = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingMessageViewLO.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        ratingMessageView.setLayoutParams(ratingMessageViewLO);
        ratingMessageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        addView(ratingMessageView);

        starContainer = new LinearLayout(getContext());
        starContainer.setTag("rating");
        starContainer.setOrientation(HORIZONTAL);

        LinearLayout.LayoutParams starContainerLO = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        starContainerLO.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        starContainer.setLayoutParams(starContainerLO);
        starContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        addView(starContainer);
    }

    public void createRatingControls(JSONObject componentSettings)
    {
        // A null settings object leaves the control unchanged.
        if (componentSettings != null)
        {
            float ratingMessageViewOnTheTop = 0;
            if (componentSettings.has("rating_message_view_on_top"))
            {
                ratingMessageViewOnTheTop = Float.parseFloat(componentSettings.optString("rating_message_view_on_top"));
            }

            // Numeric settings are stored as strings, parsed as floats and truncated, so "5.9"
            // yields 5; a key that is present but not numeric makes Float.parseFloat throw
            // NumberFormatException out of this method.
            int symbolsCount = 0;
            if (componentSettings.has("rating_symbols_count"))
            {
                symbolsCount = (int)Float.parseFloat(componentSettings.optString("rating_symbols_count"));
            }

            int spacing = 0;
            if (componentSettings.has("rating_symbol_spacing"))
            {
                spacing = (int)Float.parseFloat(componentSettings.optString("rating_symbol_spacing"));
            }

            int width = 0;
            if (componentSettings.has("rating_symbol_width"))
            {
                width = (int)Float.parseFloat(componentSettings.optString("rating_symbol_width"));
            }

            int height = 0;
            if (componentSettings.has("rating_symbol_height"))
            {
                height = (int)Float.parseFloat(componentSettings.optString("rating_symbol_height"));
            }

            // Without a tint color the text color stays 0, which is fully transparent.
            int fontColor = 0;
            if (componentSettings.has("rating_symbol_tint_color"))
            {
                fontColor = ColorParser.parseColor(componentSettings.optString("rating_symbol_tint_color"));
            }

            // Insets use the JSON array's length when it has at least 4 entries, and 4 entries
            // otherwise. Indexes are read as top, right, bottom and left, which matches the
            // setPadding calls below.
            int symbolsInsets[] = new int[Math.max(4, componentSettings.has("rate_symbols_insets") ? componentSettings.optJSONArray("rate_symbols_insets").length() : 0)];

            int contentInsets[] = new int[Math.max(4, componentSettings.has("rate_content_insets") ? componentSettings.optJSONArray("rate_content_insets").length() : 0)];

            if (componentSettings.has("rate_symbols_insets"))
            {
                // Positions past the end of a short array, and entries that are not integers,
                // throw JSONException and are stored as 0, so a two-entry array [a, b] becomes [a,
                // b, 0, 0].
                for (int i = 0; i < symbolsInsets.length; i++)
                {
                    try
                    {
                        symbolsInsets[i] = componentSettings.optJSONArray("rate_symbols_insets").getInt(i);
                    }
                    catch (JSONException e)
                    {
                        symbolsInsets[i] = 0;
                    }
                }
            }
            else
            {
                for (int i = 0; i < symbolsInsets.length; i++)
                {
                    symbolsInsets[i] = 0;
                }
            }

            if (componentSettings.has("rate_content_insets"))
            {
                for (int i = 0; i < contentInsets.length; i++)
                {
                    try
                    {
                        contentInsets[i] = componentSettings.optJSONArray("rate_content_insets").getInt(i);
                    }
                    catch (JSONException e)
                    {
                        contentInsets[i] = 0;
                    }
                }
            }
            else
            {
                for (int i = 0; i < contentInsets.length; i++)
                {
                    contentInsets[i] = 0;
                }
            }

            Typeface iconTypeface = FontManager.getInstance(getContext()).getFont(componentSettings.optString("rating_symbol_font"));

            // Existing symbols are removed first so repeated calls rebuild the row rather than
            // append to it; a count of 0 or less leaves the container empty and its padding
            // unchanged.
            starContainer.removeAllViews();
            if (symbolsCount > 0)
            {
                for (int i = 0; i < symbolsCount; i++)
                {
                    TextView symbol = new TextView(getContext());
                    // Each symbol's box is its width or height in dp plus the insets on the
                    // matching sides, converted to pixels by density and truncated: width 20,
                    // insets [2, 3, 2, 3] and density 2 give (20 + 3 + 3) * 2 = 52 px wide, and
                    // height 20 gives (20 + 2 + 2) * 2 = 48 px high.
                    LinearLayout.LayoutParams symbolLP = new LinearLayout.LayoutParams(
                        (int)((float)width * getResources().getDisplayMetrics().density + (float)symbolsInsets[0x00001] * getResources().getDisplayMetrics().density + (float)symbolsInsets[0x00003] * getResources().getDisplayMetrics().density),
                        (int)((float)height * getResources().getDisplayMetrics().density + (float)symbolsInsets[0x00000] * getResources().getDisplayMetrics().density + (float)symbolsInsets[0x00002] * getResources().getDisplayMetrics().density));
                    symbolLP.gravity = Gravity.CENTER;

                    // Spacing goes on the left of every symbol but the first and on the right of
                    // every symbol but the last, so neighbours sit two spacings apart: spacing 4
                    // at density 2 leaves 16 px between them and nothing at the outer edges.
                    if (i > 0)
                    {
                        symbolLP.leftMargin = (int)((float)spacing * getResources().getDisplayMetrics().density);
                    }

                    if (i < symbolsCount - 1)
                    {
                        symbolLP.rightMargin = (int)((float)spacing * getResources().getDisplayMetrics().density);
                    }

                    symbol.setLayoutParams(symbolLP);
                    symbol.setGravity(Gravity.CENTER);
                    // The glyph's text size reuses the symbol width, read as sp.
                    symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, width);
                    symbol.setTextColor(fontColor);
                    symbol.setTypeface(iconTypeface);
                    // setPadding takes left, top, right, bottom, so inset indexes 3, 0, 1 and 2
                    // are passed in that order, placing the padding inside the enlarged box
                    // computed above.
                    symbol.setPadding((int)((float)symbolsInsets[0x00003] * getResources().getDisplayMetrics().density), (int)((float)symbolsInsets[0x00000] * getResources().getDisplayMetrics().density),
                        (int)((float)symbolsInsets[0x00001] * getResources().getDisplayMetrics().density), (int)((float)symbolsInsets[0x00002] * getResources().getDisplayMetrics().density));

                    starContainer.addView(symbol);
                }

                // Content insets pad the container as a whole, around the full row of symbols.
                starContainer.setPadding((int)((float)contentInsets[0x00003] * getResources().getDisplayMetrics().density), (int)((float)contentInsets[0x00000] * getResources().getDisplayMetrics().density),
                    (int)((float)contentInsets[0x00001] * getResources().getDisplayMetrics().density), (int)((float)contentInsets[0x00002] * getResources().getDisplayMetrics().density));
            }
        }
    }

    public void bindRatingControl(JSONObject componentSettings, JSONObject componentData)
    {
        if (componentSettings != null && componentData != null)
        {
            String fullStar = componentSettings.has("rating_symbol_full_glyph") ? componentSettings.optString("rating_symbol_full_glyph") : "";
            String halfStar = componentSettings.has("rating_symbol_half_glyph") ? componentSettings.optString("rating_symbol_half_glyph") : "";
            String emptyStar = componentSettings.has("rating_symbol_empty_glyph") ? componentSettings.optString("rating_symbol_empty_glyph") : "";

            // -1 marks that no rating was found: the nested rating.average value is tried first,
            // and value only if that failed; any exception, such as a missing rating object or
            // non-numeric text, just leaves count as it was.
            float count = -1;
            try
            {
                count = Float.parseFloat(componentData.optJSONObject("rating").optString("average"));
            }
            catch (Exception e)
            {
                // do nothing
            }

            if (count == -1)
            {
                try
                {
                    count = Float.parseFloat(componentData.optString("value"));
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }

            // Each symbol uses up part of the rating: full when at least 1 remains, half when at
            // least 0.5 remains, empty otherwise, subtracting 1 after full or empty and 0.5 after
            // half. A rating of 3.7 over five symbols gives full at 3.7, 2.7 and 1.7, half at 0.7,
            // then empty at 0.2; a count left at -1 makes every symbol empty.
            for (int i = 0; i < starContainer.getChildCount(); i++)
            {
                float diff = 1;
                if (count >= 1)
                {
                    ((TextView)(starContainer.getChildAt(i))).setText(fullStar);
                }
                else if (count >= .5f)
                {
                    ((TextView)(starContainer.getChildAt(i))).setText(halfStar);
                    diff = .5f;
                }
                else
                {
                    ((TextView)(starContainer.getChildAt(i))).setText(emptyStar);
                }

                count -= diff;
            }

            // The message label is hidden with GONE when its text is empty, so it takes no layout
            // space.
            if (ratingMessageView != null)
            {
                if (ratingMessageView.getText().toString().length() == 0)
                {
                    ratingMessageView.setVisibility(GONE);
                }
                else
                {
                    ratingMessageView.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Overrides, on every current symbol, the tint applied in createRatingControls; symbols built
     * by a later createRatingControls call get the configured tint again.
     */
    public void setColor(int color)
    {
        if (starContainer != null)
        {
            for (int i = 0; i < starContainer.getChildCount(); i++)
            {
                if (starContainer.getChildAt(i) != null)
                {
                    ((TextView)(starContainer.getChildAt(i))).setTextColor(color);
                }
            }
        }
    }
}
