/*
 * Stand-in for com.sromku.simple.fb.entities.Feed of simple-fb (Facebook sign-in, not on Maven
 * Central): a post for the user's feed, sent as the parameters of Graph's /me/feed.
 */
package com.sromku.simple.fb.entities;

import java.util.LinkedHashMap;
import java.util.Map;

public class Feed {

	private final Map<String, String> params = new LinkedHashMap<>();

	public Map<String, String> getParams() {
		return params;
	}

	public static class Builder {
		private final Feed feed = new Feed();

		public Builder setName(String name) {
			feed.params.put("name", name);
			return this;
		}

		public Builder setDescription(String description) {
			feed.params.put("description", description);
			return this;
		}

		public Builder setLink(String link) {
			feed.params.put("link", link);
			return this;
		}

		public Builder setPicture(String picture) {
			feed.params.put("picture", picture);
			return this;
		}

		public Builder setCaption(String caption) {
			feed.params.put("caption", caption);
			return this;
		}

		public Builder setPrivacy(Privacy privacy) {
			feed.params.put("privacy", privacy.getJSONString());
			return this;
		}

		public Feed build() {
			return feed;
		}
	}
}
