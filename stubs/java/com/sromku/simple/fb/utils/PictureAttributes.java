/*
 * Stand-in for com.sromku.simple.fb.utils.PictureAttributes of simple-fb (Facebook sign-in, not on
 * Maven Central): size and shape of the requested profile picture.
 */
package com.sromku.simple.fb.utils;

import java.util.Locale;

public class PictureAttributes extends Attributes {

	public enum PictureType {
		SQUARE
	}

	public void setWidth(int width) {
		attributes.put("width", String.valueOf(width));
	}

	public void setHeight(int height) {
		attributes.put("height", String.valueOf(height));
	}

	public void setType(PictureType type) {
		attributes.put("type", type.name().toLowerCase(Locale.ENGLISH));
	}
}
