/*
 * Sizes a hero cell's image view to a height taken from the cell's options and hides the promo
 * label when it is empty. The options object for the given position comes from
 * BaseCellTransformer.getCellOptions.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class MIAHeroPOI extends BaseCellTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        if (page == null) {
            return;
        }

        JSONObject cellOptions = getCellOptions(provider, position);
        double image_height = 0.0;
        if (cellOptions != null) {
            // falls back to 160 when the option is missing or not a number
            image_height = 160.0;
            try {
                image_height = cellOptions.getDouble("image_height");
            } catch (JSONException e) {
            }
        }

        // The option value is multiplied by the screen density to get pixels, and the cast
        // truncates. For example, 160 at density 2.75 gives 440, and 150 at density 1.5 gives 225.
        // With no options object the height stays 0.
        int diHeight = (int) (image_height * page.getResources().getDisplayMetrics().density);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                diHeight
        );

        page.findViewById(R.id.imageView).setLayoutParams(layoutParams);

        TextView promoLabel = (TextView) page.findViewById(R.id.promoLabel);
        promoLabel.setVisibility(
            promoLabel.getText().length() == 0 ? View.GONE : View.VISIBLE
        );

    }

}
