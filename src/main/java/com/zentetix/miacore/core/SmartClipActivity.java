package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * Shows the start-up clip (app_std_smart_clip_adv) before the main navigation.
 */
public class SmartClipActivity extends Activity {
}
