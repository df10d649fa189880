/*
 * Stand-in for com.sromku.simple.fb.utils.Attributes of simple-fb (Facebook sign-in, not on Maven
 * Central): modifiers of a requested Graph field, written as field.key(value).key(value).
 */
package com.sromku.simple.fb.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Attributes {

	protected final Map<String, String> attributes = new LinkedHashMap<>();

	public static PictureAttributes createPictureAttributes() {
		return new PictureAttributes();
	}

	/** The modifiers in Graph field syntax, e.g. ".width(500).height(500)". */
	public String getValue() {
		StringBuilder value = new StringBuilder();
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			value.append('.').append(entry.getKey()).append('(').append(entry.getValue()).append(')');
		}
		return value.toString();
	}
}
