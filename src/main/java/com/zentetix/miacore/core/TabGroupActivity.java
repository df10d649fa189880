package com.zentetix.miacore.core;

import android.app.ActivityGroup;

/**
 * A tab that hosts its sections as child activities; those children (started with fromParent=yes)
 * use it as their context.
 */
@SuppressWarnings("deprecation")
public class TabGroupActivity extends ActivityGroup {
}
