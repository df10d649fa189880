package com.zentetix.miacore.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shows one glyph of the icon font ("webFont"). Icons are given as their code:
 * "f053", "uf053", "\\uf053" or "&#xf053;", directly or through a setting key.
 */
public class AwesomeTextView extends AppCompatTextView {

	public AwesomeTextView(Context context) {
		super(context);
		init();
	}

	public AwesomeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AwesomeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			setTypeface(FontManager.getInstance(getContext()).getFont("webFont.ttf"));
		}
	}

	/** The glyph of the icon code; a value that is no icon code is read as an image setting. */
	public void setIcon(String code) {
		String glyph = toGlyph(code);
		if (glyph != null) {
			setText(glyph);
			return;
		}
		if (code == null) {
			return;
		}
		Drawable image = BitmapLoader.getImage(IPConstants.getKeySafely(code), getContext());
		if (image != null) {
			setText("");
			setBackgroundDrawable(image);
		}
	}

	public void setIcon(Drawable drawable) {
		setText("");
		setBackgroundDrawable(drawable);
	}

	public void setIconByKey(String key) {
		setIcon(IPConstants.getKeySafely(key));
	}

	public void setIconColor(int color) {
		setTextColor(color);
	}

	public void setIconColor(String color) {
		setTextColor(ColorParser.parseColor(color));
	}

	public void setIconColorByKey(String key) {
		setIconColor(ColorParser.parseColor(IPConstants.getKeySafely(key)));
	}

	/** With withPressedState, a darker shade shows while pressed. */
	public void setIconColorByKey(String key, boolean withPressedState) {
		setIconColorWithBgState(ColorParser.parseColor(IPConstants.getKeySafely(key)), withPressedState);
	}

	public void setIconColorWithBgState(int color, boolean withPressedState) {
		if (withPressedState) {
			setStateColors(color);
		} else {
			setTextColor(color);
		}
	}

	/** color normally, a darker shade while pressed or selected. */
	public void setStateColors(int color) {
		int pressed = ColorParser.getPressedColor(color);
		setTextColor(new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
				new int[] { pressed, pressed, color }));
	}

	public void setIconSize(int sizeSp) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
	}

	/** The character of an icon code, or null when code is none. */
	static String toGlyph(String code) {
		if (code == null) {
			return null;
		}
		String hex = code.trim().replace("&#x", "").replace(";", "").replace("\\u", "");
		if (hex.startsWith("u") || hex.startsWith("U")) {
			hex = hex.substring(1);
		}
		if (hex.length() < 3 || hex.length() > 5 || !hex.matches("[0-9a-fA-F]+")) {
			return null;
		}
		return new String(Character.toChars(Integer.parseInt(hex, 16)));
	}
}
