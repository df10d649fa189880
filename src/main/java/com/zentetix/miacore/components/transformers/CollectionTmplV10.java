/*
 * Hides either of this cell's two labels when its text is empty and shows it otherwise. The
 * provider, position and offset arguments are not read.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class CollectionTmplV10 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {
        if(page == null) {
            return;
        }

        // The views with ids label1 and label2 are held here as label0 and label1. A view missing
        // from the layout is left untouched.
        TextView label0 = (TextView) page.findViewById(R.id.label1);
        TextView label1 = (TextView) page.findViewById(R.id.label2);

        if(label0 != null && label0.getText().length() == 0) {
            label0.setVisibility(View.GONE);
        } else if(label0 != null) {
            label0.setVisibility(View.VISIBLE);
        }

        if(label1 != null && label1.getText().length() == 0) {
            label1.setVisibility(View.GONE);
            return;
        }

        if(label1 != null) {
            label1.setVisibility(View.VISIBLE);
        }

    }

}
