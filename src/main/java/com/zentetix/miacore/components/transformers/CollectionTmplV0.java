/*
 * Adjusts each bound cell of its template after binding: the image0 picture is set to crop-fill,
 * and label0 to label2 are hidden when empty or shown when filled.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.ImageView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV0 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // The picture crops to fill its box; empty captions leave the cell.
        View image0 = page.findViewById(R.id.image0);
        // A missing image0, or one that is not an ImageView, is skipped, and the labels are still
        // handled.
        if (image0 instanceof ImageView) {
            ((ImageView) image0).setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        goneIfEmpty(page.findViewById(R.id.label0), page.findViewById(R.id.label1), page.findViewById(R.id.label2));
    }
}
