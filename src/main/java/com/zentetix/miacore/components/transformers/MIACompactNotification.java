/*
 * Hands the headline and subhead views, found by tag, and the badge view, found by id, to the
 * shared goneIfEmpty rule; provider, position and offset are not read.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIACompactNotification extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if (page == null) {
            return;
        }
        // Headline, subhead and badge each leave the row when empty.
        goneIfEmpty(page.findViewWithTag("headlineLabel"), page.findViewWithTag("subheadLabel"),
                page.findViewById(R.id.badgeLabel));
    }
}
