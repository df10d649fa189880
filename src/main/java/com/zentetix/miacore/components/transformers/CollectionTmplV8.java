/*
 * Makes the cell's image0 fill its parent with a centre crop. It then hides label2Box unless both
 * dd_label and mm_label hold text. Views missing from the layout are skipped.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV8 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        int diWidth = page.getResources().getDisplayMetrics().widthPixels;

        if(page.findViewById(R.id.image0) != null) {
            AppCompatImageView image0 = (AppCompatImageView) page.findViewById(R.id.image0);
            image0.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // New MATCH_PARENT params replace the view's earlier ones, so any margins or layout
            // rules image0 had from its layout are discarded.
            RelativeLayout.LayoutParams image0ImageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            image0.setLayoutParams(image0ImageViewParams);
        }

        TextView dd_label = (TextView) page.findViewById(R.id.dd_label);
        TextView mm_label = (TextView) page.findViewById(R.id.mm_label);
        View label2Box = page.findViewById(R.id.label2Box);

        // If either label is absent, label2Box keeps its current visibility. If either label is
        // empty, the box is set GONE.
        if(dd_label != null && mm_label != null) {
            if(dd_label.getText().toString().length() == 0 || mm_label.getText().toString().length() == 0) {
                label2Box.setVisibility(View.GONE);
            } else {
                label2Box.setVisibility(View.VISIBLE);
            }
        }

    }

}
