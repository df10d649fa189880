/*
 * Stand-in for com.sromku.simple.fb.entities.Profile of simple-fb (Facebook sign-in, not on Maven
 * Central): the signed-in user as Graph's /me answers it. Fields the answer lacks are null.
 */
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.Attributes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile {

	private final JSONObject json;

	public Profile(JSONObject json) {
		this.json = json;
	}

	private String get(String key) {
		return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
	}

	public String getId() {
		return get("id");
	}

	public String getName() {
		return get("name");
	}

	public String getEmail() {
		return get("email");
	}

	public String getGender() {
		return get("gender");
	}

	public String getFirstName() {
		return get("first_name");
	}

	public String getMiddleName() {
		return get("middle_name");
	}

	public String getLastName() {
		return get("last_name");
	}

	public String getLocale() {
		return get("locale");
	}

	public String getBirthday() {
		return get("birthday");
	}

	public Location getLocation() {
		JSONObject location = json.optJSONObject("location");
		return location != null ? new Location(location.optString("name")) : null;
	}

	/** URL of the picture ("picture.data.url"). */
	public String getPicture() {
		JSONObject picture = json.optJSONObject("picture");
		JSONObject data = picture != null ? picture.optJSONObject("data") : null;
		return data != null ? data.optString("url", null) : null;
	}

	/** Names of the languages. */
	public List<String> getLanguages() {
		// Languages are given as plain names here, whereas simple-fb's Profile gives them as
		// Language objects.
		JSONArray languages = json.optJSONArray("languages");
		if (languages == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < languages.length(); i++) {
			JSONObject language = languages.optJSONObject(i);
			names.add(language != null ? language.optString("name") : languages.optString(i));
		}
		return names;
	}

	/** The fields asked of /me. */
	public static class Properties {

		private final String fields;

		private Properties(String fields) {
			this.fields = fields;
		}

		/** Comma-separated Graph fields, e.g. "id,name,picture.width(500).height(500)". */
		public String getValue() {
			return fields;
		}

		public static class Builder {
			private final StringBuilder fields = new StringBuilder();

			public Builder add(String property) {
				if (fields.length() > 0) {
					fields.append(',');
				}
				fields.append(property);
				return this;
			}

			public Builder add(String property, Attributes attributes) {
				return add(property + attributes.getValue());
			}

			public Properties build() {
				return new Properties(fields.toString());
			}
		}
	}
}
