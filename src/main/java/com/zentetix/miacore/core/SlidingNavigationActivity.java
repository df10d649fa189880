package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * Root of the side-menu navigation.
 */
public class SlidingNavigationActivity extends Activity {

    private static SlidingNavigationActivity menuActivity;

    public static SlidingNavigationActivity getMenuActivity() {
        return menuActivity;
    }
}
