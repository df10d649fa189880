/*
 * Shows the cell's icon label and its caption only when both hold text, and hides both otherwise.
 * A debug message is logged on each call.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIAPoiTmplCell extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        Logger.onChannel(Channel.DEBUG, "# MIAPoiTmplCell is transforming...");

        TextView iconLabel = (TextView) page.findViewById(R.id.iconLabel);
        TextView iconCaption = (TextView) page.findViewById(R.id.iconCaption);

        // If either view is absent from the layout, neither one is touched and both keep their
        // current visibility.
        if(iconLabel != null && iconCaption != null) {
            String iconValue = iconLabel.getText().toString();
            String captionaValue = iconCaption.getText().toString();
            if(iconValue.length() == 0 || captionaValue.length() == 0) {
                iconLabel.setVisibility(View.GONE);
                iconCaption.setVisibility(View.GONE);
            } else {
                iconLabel.setVisibility(View.VISIBLE);
                iconCaption.setVisibility(View.VISIBLE);
            }
        }

    }

}
