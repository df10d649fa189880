/*
 * Stand-in for com.sromku.simple.fb.listeners.OnPublishListener of simple-fb (Facebook sign-in,
 * not on Maven Central): completes with the id of the published post.
 */
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener extends OnActionListener<String> {
}
