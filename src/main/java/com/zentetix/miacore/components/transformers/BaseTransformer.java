package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.components.MIADataProvider;

/**
 * A per-template fix applied to a bound cell (see OptimusPrime): hides empty boxes, sizes images.
 * One instance serves every cell of its template, so it keeps no per-cell state.
 */
public abstract class BaseTransformer {

    public abstract void transform(View page, MIADataProvider provider, int position, float offset);

    /**
     * Shows each label that has text and hides (GONE) each one that has none; missing ones are
     * skipped.
     */
    protected static void goneIfEmpty(View... labels) {
        for (View label : labels) {
            if (!(label instanceof TextView)) continue;
            label.setVisibility(((TextView) label).getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
