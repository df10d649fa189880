/*
 * Builds the server endpoint addresses the app calls, either as fixed constants returned unchanged
 * or as query strings assembled from a base constant. Values passed in are appended exactly as
 * given, in a fixed parameter order, and some requests carry fixed parameters such as a task name
 * or platform. The CDN address also combines a configured base, a string resource and image
 * dimensions.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.File;

public class UrlsFactory {
	public static final String ZENTETIX_BASE_URL = "https://appman.appbuilder.example";
	public static final String TILES_URL = "https://api.appbuilder.example/v2/gettileboard.php"; // Secure HTTP
	public static final String ROOMS_BASE_URL = "https://api.appbuilder.example/v2/bbliverate/";
	public static final String LOYALTY_MANAGER_URL = "https://api.appbuilder.example/v2/loyalty/loyaltymanager.php";
	public static final String ROOMS_RESERVE_URL = "https://bbliverate.com/apibe/bookReservation.php";
	public static final String SERVER_LOG_URL = "https://api.appbuilder.example/v2/storelog.php";
	public static final String USER_ACTIONS_BASE_URL = "https://api.appbuilder.example/v2/comments/";
	public static final String USER_GET_COMMENTS_URL = "https://api.appbuilder.example/v2/comments/getcomments.php";
	public static final String USER_POST_COMMENTS_URL = "https://api.appbuilder.example/v2/comments//postcomment.php";
	public static final String NEWS_BASE_LOCATION_URL = "https://api.appbuilder.example/v2/getnews.php";
	public static final String BASE_SETTINGS_URL = "https://api.appbuilder.example/v2/getsettings.php";
	/**
	 * Derived from the base, so changing ZENTETIX_BASE_URL also moves the fonts archive.
	 */
	public static final String FONTS_URL = ZENTETIX_BASE_URL+"/fonts_android.zip";

	public static String getZentetixBaseUrl() {
		return ZENTETIX_BASE_URL;
	}

	/**
	 * Arguments are appended in the order userid, token, ccode.
	 */
	public static String getTilesUrl(final String userid, final String token, final String code) {
		return TILES_URL + "?userid=" + userid + "&token=" + token + "&ccode=" + code;
	}

	public static String getRoomBaseUrl() {
		return ROOMS_BASE_URL;
	}

	public static String getLoyaltyManagerUrl() {
		return LOYALTY_MANAGER_URL;
	}

	public static String getRoomReserveUrl() {
		return ROOMS_RESERVE_URL;
	}

	public static String getServerLog() {
		return SERVER_LOG_URL;
	}

	/**
	 * Builds base_cdn + user_id resource + /WxH/ + imagePath; a zero side copies the other, so 300
	 * by 0 gives 300x300, and both zero fall back to 1024x1024.
	 */
	public static String getCdnUrl(String imagePath, int wd, int hg) {
		String W = "0";
		String H = "0";

		try {
			W = String.valueOf(wd);
		} catch (Exception e) {
		}

		try {
			H = String.valueOf(hg);
		} catch (Exception e) {
		}

		if (!W.equalsIgnoreCase("0") && H.equalsIgnoreCase("0"))
			H = W;

		if (W.equalsIgnoreCase("0") && !H.equalsIgnoreCase("0"))
			W = H;

		if (W.equalsIgnoreCase("0") && H.equalsIgnoreCase("0")) {
			W = "1024";
			H = "1024";
		}
		String address = IPConstants.getKeySafely("base_cdn")
			+ MIABundle.getInstance().getApplicationContext().getResources().getString(R.string.user_id)
			+ File.separator + W + "x" + H + File.separator + imagePath;

		Logger.onChannel(Channel.DEBUG, "# CDN URL : " + address);
		return address;
	}

	/**
	 * Share-tracking request to the loyalty manager; task=trackshare is always added last.
	 */
	public static String getRegisterPoints(final String token, final String userid, final String message, final String channel, final String value) {
		final StringBuilder sb = new StringBuilder(LOYALTY_MANAGER_URL);
		sb.append("?token=").append(token);
		sb.append("&userid=").append(userid);
		sb.append("&message=").append(message);
		sb.append("&channel=").append(channel);
		sb.append("&value=").append(value);
		sb.append("&task=trackshare");
		return sb.toString();
	}

	public static String getUserComments(final String userid, final String section, final String instance, final String contentId, final String token,
										 final String limit) {
		final StringBuilder sb = new StringBuilder(USER_GET_COMMENTS_URL);
		sb.append("?userid=").append(userid);
		sb.append("&section=").append(section);
		sb.append("&instance=").append(instance);
		sb.append("&contentid=").append(contentId);
		sb.append("&token=").append(token);
		// An empty limit omits the parameter; limit must not be null.
		if (limit.length() > 0) {
			sb.append("&limit=").append(limit);
		}
		return sb.toString();
	}

	public static String getPostUserComments(){
		return USER_POST_COMMENTS_URL;
	}

	/**
	 * Uses the comment posting endpoint with task=get_recipient to ask for a recipient instead of
	 * posting.
	 */
	public static String getUserRecipient(final String userid, final String token, final String section, final String contentid,
										  final String uniqid) {
		final StringBuilder sb = new StringBuilder(USER_POST_COMMENTS_URL);
		sb.append("?userid=").append(userid);
		sb.append("&section=").append(section);
		sb.append("&task=get_recipient");
		sb.append("&token=").append(token);
		sb.append("&uniqid=").append(uniqid);
		sb.append("&contentid=").append(contentid);
		return sb.toString();

	}

	public static String getNewsLocationUrl (final String userid) {
		// The location id and filter type are fixed in the query; only the user id varies.
		return NEWS_BASE_LOCATION_URL + "?userid=" + userid + "&location_id=4fd89b7901855&filter_type=locations";
	}

	/**
	 * platform=Android and app_version=3 are fixed, and dbTimestamp is written as a decimal long.
	 */
	public static String getSettingsUpdateUrl(final String userid, final long dbTimestamp, final String density, final String versionCode) {
		final StringBuilder sb = new StringBuilder(BASE_SETTINGS_URL);
		sb.append("?userid=").append(userid);
		sb.append("&dbtimestamp=").append(dbTimestamp);
		sb.append("&platform=Android");
		sb.append("&app_version=3");
		sb.append("&density=").append(density);
		sb.append("&version_code=").append(versionCode);
		return sb.toString() ;
	}

	public static String getFontsUrl() {
		return FONTS_URL;
	}
}
