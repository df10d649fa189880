/*
 * Sets the star bar from the row's data and passes the review and rating labels to goneIfEmpty.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.RatingBar;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIARatingViewCell extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // The stars show the row's "rating" (0 to 5); the review text only when there is one.
        View ratingView = page.findViewById(R.id.ratingView);
        // The instanceof check also rules out a null view; a row without a usable numeric rating
        // shows 0 stars.
        if (ratingView instanceof RatingBar && provider != null) {
            ((RatingBar) ratingView).setRating((float) provider.getDataByPosition(position).optDouble("rating", 0));
        }
        goneIfEmpty(page.findViewById(R.id.reviewLabel), page.findViewById(R.id.ratingLabel));
    }
}
