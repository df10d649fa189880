/*
 * Stand-in for com.adsdk.sdk.Log of the AdSdk ad library (not on Maven Central): its logger,
 * here handing on to android.util.Log.
 */
package com.adsdk.sdk;

public class Log {

	public static void i(String tag, String message) {
		android.util.Log.i(tag, message);
	}
}
