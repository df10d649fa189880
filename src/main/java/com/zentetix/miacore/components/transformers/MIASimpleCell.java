/*
 * Passes the title and subtitle views to goneIfEmpty, looked up both by tag and by id so layouts
 * using either are covered; views that are absent are passed as null, and the data provider is not
 * read.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIASimpleCell extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // Title and subtitle each leave the cell when empty.
        goneIfEmpty(page.findViewWithTag("headlineLabel"), page.findViewWithTag("subheadLabel"),
                page.findViewById(R.id.label0), page.findViewById(R.id.label1));
    }
}
