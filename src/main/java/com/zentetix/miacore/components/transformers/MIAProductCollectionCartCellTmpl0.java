/*
 * Lays out a cart product cell: the price box follows whether the price label has text, the former
 * price gets a strike-through, and the former price and label1 go through goneIfEmpty.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.graphics.Paint;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAProductCollectionCartCellTmpl0 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // A product without price hides its price box; a former price shows struck through, and
        // only when there is one.
        TextView price = (TextView) page.findViewById(R.id.priceLabel);
        View priceBox = page.findViewById(R.id.priceBox);
        if (price != null && priceBox != null) {
            // Visibility is set both ways, so a recycled cell hidden for an empty price shows its
            // box again once a price arrives.
            priceBox.setVisibility(price.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
        TextView original = (TextView) page.findViewById(R.id.originalPriceLabel);
        if (original != null) {
            // OR-ing the flag keeps the label's other paint flags, and repeating it on a reused
            // view changes nothing.
            original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        goneIfEmpty(original, page.findViewById(R.id.label1));
    }
}
