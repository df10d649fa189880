/*
 * Tidies a bound footer cell of its template: with no cell it does nothing; otherwise an empty
 * label0 or footer label is hidden and a filled one is shown.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionSimpleProportionalFooter extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // The footer caption only shows with text.
        goneIfEmpty(page.findViewById(R.id.label0), page.findViewById(R.id.footer));
    }
}
