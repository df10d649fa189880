package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAEditorialBlogV2Cell extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // Category, title, excerpt and date each leave the cell when empty.
        goneIfEmpty(page.findViewById(R.id.label0), page.findViewById(R.id.label1),
                page.findViewById(R.id.label2), page.findViewById(R.id.label3));
    }
}
