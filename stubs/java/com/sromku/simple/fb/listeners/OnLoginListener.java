/*
 * Stand-in for com.sromku.simple.fb.listeners.OnLoginListener of simple-fb (Facebook sign-in,
 * not on Maven Central).
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

import java.util.List;

public interface OnLoginListener {

	void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions);

	void onCancel();

	void onFail(String reason);

	void onException(Throwable throwable);
}
