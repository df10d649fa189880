/*
 * Stand-in for com.sromku.simple.fb.Permission of simple-fb (Facebook sign-in, not on Maven
 * Central): the Facebook permissions the app asks for.
 */
package com.sromku.simple.fb;

public enum Permission {
	USER_PHOTOS("user_photos"),
	EMAIL("email"),
	PUBLISH_ACTION("publish_actions"),
	USER_BIRTHDAY("user_birthday"),
	USER_LOCATION("user_location");

	private final String value;

	Permission(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
