package com.zentetix.miacore.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The look of the progress row at the end (footer) or top (header) of the lists: a spinning
 * image, a "loading" text and the time of the last update, styled by the app_std_progressbar_*
 * settings.
 */
public final class CustomProgressBar {

	private CustomProgressBar() {
	}

	/** A endless turn of the progress image around its centre. */
	public static Animation getAnimation() {
		RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setDuration(1200);
		rotate.setRepeatCount(Animation.INFINITE);
		return rotate;
	}

	/** The scale of the progress image for "footer" or "header" (app_std_progressbar_<which>_scale), 1 by default. */
	public static Float getPBarScalingFactor(String which) {
		try {
			return Float.valueOf(IPConstants.getKeySafely("app_std_progressbar_" + which + "_scale"));
		} catch (NumberFormatException e) {
			return 1f;
		}
	}

	public static LinearLayout setPBarLayoutBG(LinearLayout layout, Context context) {
		if (layout != null && IPConstants.hasKeySafely("app_std_progressbar_bg_color")) {
			layout.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_progressbar_bg_color"), 0));
		}
		return layout;
	}

	public static TextView setCustomPBarFooterText(TextView text, Context context) {
		if (text != null) {
			style(text, context, "app_std_progressbar_text");
		}
		return text;
	}

	/** Shows the time of this update. */
	public static TextView setCustomPBarDateText(TextView text, Context context) {
		if (text != null) {
			style(text, context, "app_std_progressbar_date");
			text.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
		}
		return text;
	}

	/** Applies <prefix>_color, <prefix>_size and <prefix>_font_android where set. */
	static void style(TextView text, Context context, String prefix) {
		if (IPConstants.hasKeySafely(prefix + "_color")) {
			text.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely(prefix + "_color"), text.getCurrentTextColor()));
		}
		try {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(IPConstants.getKeySafely(prefix + "_size")));
		} catch (NumberFormatException e) {
			// the layout's size stays
		}
		if (IPConstants.hasKeySafely(prefix + "_font_android")) {
			text.setTypeface(FontManager.getInstance(context).getFont(IPConstants.getKeySafely(prefix + "_font_android")));
		}
	}
}
