package com.zentetix.miacore.components.transformers;

import android.view.View;
import com.zentetix.miacore.utils.Utils;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class FormTmplSquareTextField extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // The field's box: the form cells' background (square corners for the square field),
        // the caption hidden when the schema gives none.
        page.setBackground(Utils.getCustomDrawable(page.getContext(), -1, -1, -1, 0F, 0F, 0F));
        goneIfEmpty(page.findViewWithTag("label"));
    }
}
