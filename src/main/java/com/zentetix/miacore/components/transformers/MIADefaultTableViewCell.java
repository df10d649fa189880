/*
 * Hides the headline and subhead labels of a default table cell when their text is empty and shows
 * them otherwise. They are found by view tag rather than by id, and each tag is handled on its
 * own.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.components.MIADataProvider;

public class MIADefaultTableViewCell extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        if(page == null) {
            return;
        }

        if(page != null && (page.findViewWithTag("headlineLabel") != null)) {
            // The tagged view is cast to TextView, so a view tagged headlineLabel must be a
            // TextView. Every step repeats the findViewWithTag search instead of keeping the
            // result.
            if(((TextView) page.findViewWithTag("headlineLabel")).getText().length() == 0) {
                page.findViewWithTag("headlineLabel").setVisibility(View.GONE);
            } else {
                page.findViewWithTag("headlineLabel").setVisibility(View.VISIBLE);
            }
        }

        if(page != null && (page.findViewWithTag("subheadLabel") != null)) {
            if(((TextView) page.findViewWithTag("subheadLabel")).getText().length() == 0) {
                page.findViewWithTag("subheadLabel").setVisibility(View.GONE);
            } else {
                page.findViewWithTag("subheadLabel").setVisibility(View.VISIBLE);
            }
        }

    }

}
