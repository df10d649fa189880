/*
 * Stand-in for com.sromku.simple.fb.listeners.OnProfileListener of simple-fb (Facebook sign-in,
 * not on Maven Central).
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener extends OnActionListener<Profile> {
}
