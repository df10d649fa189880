package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Root of the side-menu navigation: opens the section last chosen in the menu (AppPreference
 * menu_last_pos, the first one at first), which carries the menu drawer, then shows a pending
 * push section once the UI service is bound and leaves.
 */
public class SlidingNavigationActivity extends UIServiceBaseActivity {

    private static SlidingNavigationActivity menuActivity;

    public static SlidingNavigationActivity getMenuActivity() {
        return menuActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuActivity = this;
        ArrayList<Intent> sections = NavigationFactory.getInstance().getAppIntents(this);
        if (sections.isEmpty()) {
            return;
        }
        int position = AppPreference.getInstance(this).getInt("menu_last_pos");
        if (position < 0 || position >= sections.size()) {
            position = 0;
        }
        startActivity(new Intent(sections.get(position)));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        if (uiServiceBound && uiservice != null) {
            uiservice.showPushFromStack();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (menuActivity == this) {
            menuActivity = null;
        }
        super.onDestroy();
    }
}
