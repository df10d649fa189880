/*
 * Stand-in for com.sromku.simple.fb.entities.Privacy of simple-fb (Facebook sign-in, not on Maven
 * Central): who may see a published post.
 */
package com.sromku.simple.fb.entities;

public class Privacy {

	public enum PrivacySettings {
		EVERYONE
	}

	private PrivacySettings settings = PrivacySettings.EVERYONE;

	/** The Graph "privacy" parameter, e.g. {"value":"EVERYONE"}. */
	public String getJSONString() {
		return "{\"value\":\"" + settings.name() + "\"}";
	}

	public static class Builder {
		private final Privacy privacy = new Privacy();

		public Builder setPrivacySettings(PrivacySettings settings) {
			privacy.settings = settings;
			return this;
		}

		public Privacy build() {
			return privacy;
		}
	}
}
