/*
 * Stand-in for com.sromku.simple.fb.listeners.OnLogoutListener of simple-fb (Facebook sign-in,
 * not on Maven Central).
 */
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {

	void onLogout();
}
