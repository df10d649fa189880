package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A button styled by a named button style of the settings: customButton_<style> laid over
 * customButton_default_style (see StyleJSONParser), with a pressed state.
 */
public class CustomButton extends AppCompatButton {

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Applies the style's background colours, border and corners (square when rounded is false)
	 * and, with withFont, its font family, size and colour.
	 */
	@SuppressWarnings("unchecked")
	public void setBackgroundStateColors(String style, boolean rounded, boolean withFont) {
		HashMap<String, Object> map = StyleJSONParser.getButtonStyleMap("customButton_default_style", "customButton_" + style);
		if (map.isEmpty()) {
			return;
		}
		Object radius = rounded ? map.get("border_radius") : null;
		GradientDrawable normal = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, radius,
				(ArrayList<Integer>) map.get("bgcolor"), CustomGradientDrawable.TOP_BOTTOM, map.get("border_color"), map.get("border_width"), null);
		GradientDrawable pressed = CustomGradientDrawable.getShapedDrawable(GradientDrawable.RECTANGLE, radius,
				(ArrayList<Integer>) map.get("selected_bgcolor"), CustomGradientDrawable.TOP_BOTTOM, map.get("border_color"), map.get("border_width"), null);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[] {}, normal);
		setBackgroundDrawable(states);
		if (withFont) {
			if (map.get("font_color") != null) {
				setTextColor(ColorParser.parseColor(map.get("font_color").toString(), getCurrentTextColor()));
			}
			if (map.get("font_family") != null) {
				setTypeface(FontManager.getInstance(getContext()).getFont(map.get("font_family").toString()));
			}
			try {
				setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(String.valueOf(map.get("font_size"))));
			} catch (NumberFormatException e) {
				// the layout's size stays
			}
		}
	}
}
