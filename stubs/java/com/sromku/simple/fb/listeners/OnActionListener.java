/*
 * Stand-in for com.sromku.simple.fb.listeners.OnActionListener of simple-fb (Facebook sign-in,
 * not on Maven Central): the callbacks of a Graph request; callers override what they need.
 */
package com.sromku.simple.fb.listeners;

public abstract class OnActionListener<T> {

	public void onComplete(T response) {
	}

	public void onException(Throwable throwable) {
	}

	public void onFail(String reason) {
	}

	public void onThinking() {
	}
}
