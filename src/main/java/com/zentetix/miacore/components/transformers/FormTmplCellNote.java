/*
 * Gives a note cell a background drawable that Utils.getCustomDrawable builds from the page's
 * context and fixed arguments. This replaces whatever background the view had before, and no data
 * from the provider is read.
 */
package com.zentetix.miacore.components.transformers;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.utils.Utils;

public class FormTmplCellNote extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        Drawable cellDrawable = Utils.getCustomDrawable(
                page.getContext(),
                -1,
                -1,
                -1,
                0F,
                2F,
                0F
        );
        page.setBackground(cellDrawable);
    }

}
