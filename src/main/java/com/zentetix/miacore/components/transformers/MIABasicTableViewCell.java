/*
 * Prepares a basic table cell after binding. It first applies fonts from FontManager to the remove
 * and cancel labels. It then shows or hides two icon-and-caption pairs and a support label,
 * depending on whether their text is empty. Each view is found by id and skipped when absent, so
 * layouts holding only some of these views work. A debug line is logged on each call, and the
 * provider, position and offset are not read.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

public class MIABasicTableViewCell extends BaseTransformer {

    @Override
    public void transform(View page, MIADataProvider provider, int position, float offset) {

        Logger.onChannel(Channel.DEBUG, "# MIABasicTableViewCell is transforming...");

        TextView remove_lbl = (TextView) page.findViewById(R.id.remove_lbl);
        if(remove_lbl != null) {
            remove_lbl.setTypeface(FontManager.getInstance(page.getContext()).getFont("webfont.ttf"));
        }

        TextView cancel_lbl = (TextView) page.findViewById(R.id.cancel_lbl);
        if (cancel_lbl != null) {
            cancel_lbl.setTypeface(FontManager.getInstance(page.getContext()).getFont("Roboto-Regular.ttf"));
        }

        TextView firstPropertyIconLabel = (TextView) page.findViewById(R.id.firstPropertyIconLabel);
        TextView firstPropertyCaptionLabel = (TextView) page.findViewById(R.id.firstPropertyCaptionLabel);

        // An icon and its caption are shown or hidden together. If either is empty, both become
        // GONE, so an icon never appears without its caption, nor a caption without its icon.
        if(firstPropertyIconLabel != null && firstPropertyCaptionLabel != null) {
            String iconValue = firstPropertyIconLabel.getText().toString();
            String captionaValue = firstPropertyCaptionLabel.getText().toString();
            if(iconValue.length() == 0 || captionaValue.length() == 0) {
                firstPropertyIconLabel.setVisibility(View.GONE);
                firstPropertyCaptionLabel.setVisibility(View.GONE);
            } else {
                firstPropertyIconLabel.setVisibility(View.VISIBLE);
                firstPropertyCaptionLabel.setVisibility(View.VISIBLE);
            }
        }

        TextView secondPropertyIconLabel = (TextView) page.findViewById(R.id.secondPropertyIconLabel);
        TextView secondPropertyCaptionLabel = (TextView) page.findViewById(R.id.secondPropertyCaptionLabel);

        // The second pair follows the same rule, checked on its own and not tied to the first
        // pair's result.
        if(secondPropertyIconLabel != null && secondPropertyCaptionLabel != null) {
            String iconValue = secondPropertyIconLabel.getText().toString();
            String captionaValue = secondPropertyCaptionLabel.getText().toString();
            if(iconValue.length() == 0 || captionaValue.length() == 0) {
                secondPropertyIconLabel.setVisibility(View.GONE);
                secondPropertyCaptionLabel.setVisibility(View.GONE);
            } else {
                secondPropertyIconLabel.setVisibility(View.VISIBLE);
                secondPropertyCaptionLabel.setVisibility(View.VISIBLE);
            }
        }

        TextView supportLabel = (TextView) page.findViewById(R.id.supportLabel);
        // An empty support label is set GONE and the method returns. Nothing follows, so the
        // return only skips the VISIBLE branch below.
        if(supportLabel != null && supportLabel.getText().toString().length() == 0) {
            supportLabel.setVisibility(View.GONE);
            return;
        }

        if(supportLabel != null) {
            supportLabel.setVisibility(View.VISIBLE);
        }

    }

}
