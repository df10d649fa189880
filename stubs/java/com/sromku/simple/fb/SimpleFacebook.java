/*
 * Stand-in for com.sromku.simple.fb.SimpleFacebook of simple-fb (Facebook sign-in through the
 * Facebook SDK, not on Maven Central). login() signs in at once, with no Facebook screen, and
 * grants the configured permissions; the token is made here. The profile and posts go to the Graph
 * paths /me and /me/feed of graph.facebook.com, which the stand-in backend answers from its data
 * (its hosts file maps the name to it). Listeners are called on the main thread.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SimpleFacebook {

	private static final String GRAPH = "https://graph.facebook.com/";

	private static SimpleFacebook instance;
	private static SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder().build();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> grantedPermissions = new ArrayList<>();
	private AccessToken accessToken;

	/** The session token. */
	public static class AccessToken {
		private final String token;

		AccessToken(String token) {
			this.token = token;
		}

		public String getToken() {
			return token;
		}
	}

	public static void setConfiguration(SimpleFacebookConfiguration simpleFacebookConfiguration) {
		configuration = simpleFacebookConfiguration;
	}

	/**
	 * The activity is ignored and nothing else is set up here, whereas simple-fb's initialize
	 * keeps the activity and prepares the Facebook SDK with it.
	 */
	public static void initialize(Activity activity) {
		getInstance();
	}

	/** The activity in front; there is no Facebook screen to start from it. */
	public static SimpleFacebook getInstance(Activity activity) {
		return getInstance();
	}

	public static synchronized SimpleFacebook getInstance() {
		if (instance == null) {
			instance = new SimpleFacebook();
		}
		return instance;
	}

	public void login(final OnLoginListener listener) {
		handler.post(() -> {
			if (accessToken == null) {
				accessToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""));
				grantedPermissions.add("public_profile");
			}
			List<Permission> accepted = grant(configuration.getPermissions());
			if (listener != null) {
				// Every configured permission comes back accepted and the declined list is always
				// empty, whereas simple-fb reports what the user turned down on the Facebook
				// screen.
				listener.onLogin(accessToken.getToken(), accepted, new ArrayList<Permission>());
			}
		});
	}

	public void logout(final OnLogoutListener listener) {
		accessToken = null;
		grantedPermissions.clear();
		if (listener != null) {
			handler.post(listener::onLogout);
		}
	}

	public boolean isLogin() {
		return accessToken != null;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public String getToken() {
		return accessToken != null ? accessToken.getToken() : null;
	}

	public List<String> getGrantedPermissions() {
		return new ArrayList<>(grantedPermissions);
	}

	public void requestNewPermissions(final Permission[] permissions, final OnNewPermissionsListener listener) {
		handler.post(() -> {
			if (accessToken == null) {
				listener.onFail("not logged in");
				return;
			}
			// Every permission asked for is granted at once, whereas simple-fb first shows
			// Facebook's permission screen and reports any declined ones.
			listener.onSuccess(accessToken.getToken(), grant(permissions), new ArrayList<Permission>());
		});
	}

	/** No Facebook screen is ever started, so no result is ours. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void getProfile(Profile.Properties properties, final OnProfileListener listener) {
		graph("me?fields=" + encode(properties.getValue()), null, listener, body -> listener.onComplete(new Profile(new JSONObject(body))));
	}

	/**
	 * withDialog is ignored and the post always goes straight to /me/feed, whereas simple-fb opens
	 * Facebook's feed dialog when it is true.
	 */
	public void publish(Feed feed, boolean withDialog, final OnPublishListener listener) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : feed.getParams().entrySet()) {
			form.append(param.getKey()).append('=').append(encode(param.getValue())).append('&');
		}
		graph("me/feed", form.toString(), listener, body -> listener.onComplete(new JSONObject(body).optString("id")));
	}

	private List<Permission> grant(Permission[] permissions) {
		List<Permission> accepted = permissions != null ? Arrays.asList(permissions) : new ArrayList<Permission>();
		for (Permission permission : accepted) {
			if (!grantedPermissions.contains(permission.getValue())) {
				grantedPermissions.add(permission.getValue());
			}
		}
		return accepted;
	}

	private interface Answer {
		void onBody(String body) throws Exception;
	}

	/**
	 * GET (form null) or POST (form) of a Graph path with the session token, off the main thread;
	 * the answer comes back on the main thread.
	 */
	private void graph(String path, final String form, final OnActionListener<?> listener, final Answer answer) {
		if (accessToken == null) {
			listener.onFail("not logged in");
			return;
		}
		listener.onThinking();
		final String url = GRAPH + path + (path.contains("?") ? "&" : "?") + "access_token=" + encode(accessToken.getToken());
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (form != null) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(form.getBytes(StandardCharsets.UTF_8));
					}
				}
				final int code = connection.getResponseCode();
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
					in.close();
				}
				final String body = bytes.toString("UTF-8");
				handler.post(() -> {
					if (code != 200) {
						listener.onFail("Graph answered " + code + ": " + body);
						return;
					}
					try {
						answer.onBody(body);
					} catch (Exception e) {
						listener.onException(e);
					}
				});
			} catch (final Exception e) {
				handler.post(() -> listener.onException(e));
			}
		}).start();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value != null ? value : "", "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
