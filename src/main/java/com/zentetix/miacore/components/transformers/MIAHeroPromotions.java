/*
 * Sizes a promotion hero cell: the image height comes from the cell's options in dp and is turned
 * into pixels, then the promotion label and label1 go through goneIfEmpty.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAHeroPromotions extends BaseCellTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // As MIAHeroPOI: the hero image takes attributeset.options.image_height dp (160 by
        // default), the promotion label only shows with text.
        JSONObject cellOptions = provider != null ? getCellOptions(provider, position) : null;
        // A missing provider, missing options or a missing key all fall back to 160 dp.
        double imageHeight = cellOptions != null ? cellOptions.optDouble("image_height", 160.0) : 160.0;
        View image = page.findViewById(R.id.imageView);
        if (image != null) {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (params != null) {
                // dp to pixels: 200 dp at density 2.0 gives 400 px; the int cast drops any
                // fraction, and 160 dp at 1.5 gives exactly 240.
                params.height = (int) (imageHeight * page.getResources().getDisplayMetrics().density);
                image.setLayoutParams(params);
            }
        }
        goneIfEmpty(page.findViewById(R.id.promoLabel), page.findViewById(R.id.label1));
    }
}
