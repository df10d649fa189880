package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIASimpleCellLeftImageV2 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // Without an image name in the row the left image leaves the cell; empty labels too.
        View image = page.findViewById(R.id.image0);
        if (image != null && provider != null) {
            String name = provider.getDataByPosition(position).optString("image");
            image.setVisibility(name.length() == 0 ? View.GONE : View.VISIBLE);
        }
        goneIfEmpty(page.findViewById(R.id.label0), page.findViewById(R.id.label1));
    }
}
