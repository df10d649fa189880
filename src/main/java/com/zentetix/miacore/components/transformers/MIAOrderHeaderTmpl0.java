/*
 * Collapses empty labels of an order header so they give up their space. The three labels are
 * checked independently of one another, and the provider, position and offset are not used.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAOrderHeaderTmpl0 extends BaseTransformer {
    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        if(page == null) {
            return;
        }

        // Each of label0 to label2 is set GONE when empty and VISIBLE otherwise, and missing ids
        // are skipped.
        TextView label0 = (TextView) page.findViewById(R.id.label0);

        if(label0 != null) {
            if(label0.getText().toString().length() == 0) {
                // TextView.GONE is the constant inherited from View. Unlike the INVISIBLE used in
                // MIAInfoViewTmpl0, an emptied label here takes no room, so the labels after it
                // move up.
                label0.setVisibility(TextView.GONE);
            } else {
                label0.setVisibility(TextView.VISIBLE);
            }
        }

        TextView label1 = (TextView) page.findViewById(R.id.label1);

        if(label1 != null) {
            if(label1.getText().toString().length() == 0) {
                label1.setVisibility(TextView.GONE);
            } else {
                label1.setVisibility(TextView.VISIBLE);
            }
        }

        TextView label2 = (TextView) page.findViewById(R.id.label2);

        if(label2 != null) {
            if(label2.getText().toString().length() == 0) {
                label2.setVisibility(TextView.GONE);
            } else {
                label2.setVisibility(TextView.VISIBLE);
            }
        }
    }
}
