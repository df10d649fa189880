/*
 * Builds in code a vertically centred notice made of an error image, a message and a retry button,
 * and maps a failure keyword to the message text. Each constructor runs init, which adds the three
 * children in that order, pads them and starts with the nodata text. Calling setSymbolicImage
 * later switches only the message.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * The full-screen notice shown instead of a list or detail: an image, a message chosen by
 * setSymbolicImage ("nodata", "nonet", "nofavorite", "notloggedin", "nolocationdata",
 * "noevents", "disableduser") and a retry button (R.id.tvButtonRetry) its screen wires up.
 */
public class ErrorView extends LinearLayout {

	private ImageView image;
	private TextView message;

	public ErrorView(Context context) {
		super(context);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// 16dp converted to pixels and rounded; at density 2.0 this is 32 px. It is used both
		// around the view and above and below the message.
		int pad = Math.round(16 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		image = new ImageView(getContext());
		image.setImageResource(R.drawable.icon_error_view);
		addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		message = new TextView(getContext());
		message.setGravity(Gravity.CENTER);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		message.setTextColor(Color.DKGRAY);
		message.setPadding(0, pad, 0, pad);
		addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		Button retry = new Button(getContext());
		// The fixed id lets the owning screen find the button with findViewById and attach its
		// retry action.
		retry.setId(R.id.tvButtonRetry);
		retry.setText(R.string.no_data_button_text);
		addView(retry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		setSymbolicImage("nodata");
	}

	/** Shows the message of the kind of failure. */
	public void setSymbolicImage(String kind) {
		int text;
		// Keywords are compared ignoring case; a null or unmatched kind falls through to the
		// nodata text.
		if ("nonet".equalsIgnoreCase(kind)) {
			text = R.string.nonet;
		} else if ("nofavorite".equalsIgnoreCase(kind) || "nofavorites".equalsIgnoreCase(kind)) {
			text = R.string.nofavorites;
		} else if (kind != null && kind.toLowerCase().startsWith("notloggedin")) {
			text = R.string.notloggedin;
		} else if ("nolocationdata".equalsIgnoreCase(kind)) {
			text = R.string.nolocationdata;
		} else if ("noevents".equalsIgnoreCase(kind)) {
			text = R.string.noevents;
		} else if ("disableduser".equalsIgnoreCase(kind)) {
			// disableduser has no text of its own and shows the general error string.
			text = R.string.error;
		} else {
			text = R.string.nodata;
		}
		message.setText(text);
	}
}
