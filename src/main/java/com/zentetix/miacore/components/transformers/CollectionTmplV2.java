/*
 * Shows the price box only when both the points value label and the points description label hold
 * text, and gives it a small even padding when it is shown. If either label is absent from the
 * layout, the box is left as it was.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV2 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        View pricebox;
        TextView points_value;
        TextView points_desc;

        points_value = (TextView) page.findViewById(R.id.points_value_lbl);
        points_desc = (TextView) page.findViewById(R.id.points_desc);
        pricebox = page.findViewById(R.id.priceBox);

        if(points_value != null && points_desc != null) {
            String pointsValue = points_value.getText().toString();
            String pointsDesc = points_desc.getText().toString();
            // An empty string on either side hides the box. Comparing with "" matches only the
            // empty string, so text made only of spaces still counts as present.
            if(pointsValue.equalsIgnoreCase("") || pointsDesc.equalsIgnoreCase("")) {
                pricebox.setVisibility(View.GONE);
            } else {
                pricebox.setVisibility(View.VISIBLE);
                // All four sides use the same default_margin_small dimension, which
                // getDimensionPixelOffset converts to whole pixels by truncating.
                pricebox.setPadding(
                        page.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                        page.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                        page.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                        page.getResources().getDimensionPixelOffset(R.dimen.default_margin_small)
                );
            }
        }

    }

}
