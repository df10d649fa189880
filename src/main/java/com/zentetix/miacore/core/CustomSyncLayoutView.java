package com.zentetix.miacore.core;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The look of the bar telling when a detail was last synchronised, styled by the
 * app_std_syncbar_* settings.
 */
public final class CustomSyncLayoutView {

	private CustomSyncLayoutView() {
	}

	public static LinearLayout setSyncBarLayoutBG(LinearLayout layout, Context context) {
		if (layout != null && IPConstants.hasKeySafely("app_std_syncbar_bg_color")) {
			layout.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_syncbar_bg_color"), 0));
		}
		return layout;
	}

	public static TextView setCustomSyncBarText(TextView text, Context context) {
		if (text != null) {
			CustomProgressBar.style(text, context, "app_std_syncbar_text");
			text.setText(R.string.last_synced_completed);
		}
		return text;
	}

	/** Shows the current time; the screen replaces it with the item's own date when it has one. */
	public static TextView setCustomSyncBarTime(TextView text, Context context) {
		if (text != null) {
			CustomProgressBar.style(text, context, "app_std_syncbar_text");
			text.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
		}
		return text;
	}
}
