/*
 * Stand-in for com.sromku.simple.fb.SimpleFacebookConfiguration of simple-fb (Facebook sign-in,
 * not on Maven Central): app id, namespace and the permissions a sign-in grants.
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

	private String appId = "";
	private String namespace = "";
	private Permission[] permissions = new Permission[0];

	public Permission[] getPermissions() {
		return permissions;
	}

	public static class Builder {
		private final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration();

		public Builder setAppId(String appId) {
			configuration.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			configuration.namespace = namespace;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			configuration.permissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return configuration;
		}
	}
}
