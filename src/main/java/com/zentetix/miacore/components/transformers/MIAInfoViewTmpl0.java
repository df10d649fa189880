/*
 * Blanks out empty labels of an info view while keeping the layout fixed. Eight numbered labels
 * and two right-side labels each pass through hideIfEmpty, which makes an empty label INVISIBLE
 * and a filled one VISIBLE. Labels missing from the page are skipped, and the provider, position
 * and offset are not read.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;

public class MIAInfoViewTmpl0 extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        if(page == null) {
            return;
        }

        TextView label0 = (TextView) page.findViewById(R.id.label0);
        TextView label1 = (TextView) page.findViewById(R.id.label1);
        TextView label2 = (TextView) page.findViewById(R.id.label2);
        TextView label3 = (TextView) page.findViewById(R.id.label3);
        TextView label4 = (TextView) page.findViewById(R.id.label4);
        TextView label5 = (TextView) page.findViewById(R.id.label5);
        TextView label6 = (TextView) page.findViewById(R.id.label6);
        TextView label7 = (TextView) page.findViewById(R.id.label7);

        // Each call touches only its own label, so the order of these calls does not change the
        // result.
        hideIfEmpty(label0);
        hideIfEmpty(label1);
        hideIfEmpty(label2);
        hideIfEmpty(label3);
        hideIfEmpty(label4);
        hideIfEmpty(label5);
        hideIfEmpty(label6);
        hideIfEmpty(label7);

        TextView label_top_right = (TextView) page.findViewById(R.id.label_top_right);
        TextView label_bottom_right = (TextView) page.findViewById(R.id.label_bottom_right);

        hideIfEmpty(label_top_right);
        hideIfEmpty(label_bottom_right);

    }

    /**
     * Uses INVISIBLE rather than GONE, so an empty label keeps its space and the surrounding
     * positions stay fixed. A label with text is made visible again.
     */
    private void hideIfEmpty(TextView label) {
        // A null label means the id is not in this layout, and it is ignored.
        if(label == null) {
            return;
        }
        if(label.getText().toString().length() > 0) {
            label.setVisibility(View.VISIBLE);
            return;
        }
        label.setVisibility(View.INVISIBLE);
    }

}
