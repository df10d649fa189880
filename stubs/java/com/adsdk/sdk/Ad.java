/*
 * Stand-in for com.adsdk.sdk.Ad of the AdSdk ad library (not on Maven Central): the ad handed to
 * an AdListener. The stand-in serves no ad content, so it carries nothing.
 */
package com.adsdk.sdk;

public interface Ad {
}
