/*
 * Sets the cell image's height as a fraction of the cell width, with the fraction read from the
 * cell's options, then passes label0 and label1 to goneIfEmpty.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAProportionalImageV2Cell extends BaseCellTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // The image keeps the proportion attributeset.options.image_ratio (height / width, 0.5 by
        // default) of the cell's width.
        JSONObject cellOptions = provider != null ? getCellOptions(provider, position) : null;
        double ratio = cellOptions != null ? cellOptions.optDouble("image_ratio", 0.5) : 0.5;
        View image = page.findViewById(R.id.image0);
        // Before layout the page width is still 0, so the screen width is used instead; e.g. 1080
        // px with the default ratio 0.5 gives an image 540 px high, any fraction dropped by the
        // cast.
        int width = page.getWidth() > 0 ? page.getWidth() : page.getResources().getDisplayMetrics().widthPixels;
        if (image != null && image.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.height = (int) (width * ratio);
            image.setLayoutParams(params);
        }
        goneIfEmpty(page.findViewById(R.id.label0), page.findViewById(R.id.label1));
    }
}
