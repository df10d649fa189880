package com.zentetix.miacore.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks a text against a set of rules: NOT_EMPTY (some non-blank text), CONTENT_TYPE_NUMERIC
 * (digits only; an empty text passes unless NOT_EMPTY is asked too), REGEX (the value is the
 * pattern the whole text must match).
 */
public class StringValidator {

	public enum Validations {
		NOT_EMPTY, CONTENT_TYPE_NUMERIC, REGEX
	}

	private final String text;
	private final HashMap<Validations, Object> validations;

	private StringValidator(String text, HashMap<Validations, Object> validations) {
		this.text = text == null ? "" : text;
		this.validations = validations == null ? new HashMap<Validations, Object>() : validations;
	}

	public static StringValidator getInstance(String text, HashMap<Validations, Object> validations) {
		return new StringValidator(text, validations);
	}

	public boolean isValid() {
		for (Map.Entry<Validations, Object> rule : validations.entrySet()) {
			switch (rule.getKey()) {
				case NOT_EMPTY:
					if (text.trim().length() == 0) return false;
					break;
				case CONTENT_TYPE_NUMERIC:
					if (!text.trim().matches("\\d*")) return false;
					break;
				case REGEX:
					if (rule.getValue() != null && !text.trim().matches(String.valueOf(rule.getValue()))) return false;
					break;
			}
		}
		return true;
	}
}
