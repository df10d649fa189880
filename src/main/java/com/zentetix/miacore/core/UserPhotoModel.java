package com.zentetix.miacore.core;

import com.google.gson.annotations.SerializedName;

/**
 * A gallery photo, also as sent in a detail's "ugc_images" list:
 * {"username": "...", "image": "<url or CDN path>", "user_picture": "<url>"}.
 */
public class UserPhotoModel {

	@SerializedName("username")
	private String userName;

	@SerializedName("image")
	private String image;

	@SerializedName("user_picture")
	private String userPicture;

	public UserPhotoModel() {
	}

	public UserPhotoModel(String userName, String image, String userPicture) {
		this.userName = userName;
		this.image = image;
		this.userPicture = userPicture;
	}

	public String getUserName() {
		return userName;
	}

	public String getImage() {
		return image;
	}

	public String getUserPicture() {
		return userPicture;
	}
}
