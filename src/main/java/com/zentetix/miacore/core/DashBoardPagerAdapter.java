/*
 * Splits the controller rows into pages of nine, each page a 3-column GridView backed by
 * DashBoardGridViewAdapter. A tap maps the tile back to its absolute index and section id, builds
 * the section's Intent and either defers it behind login or runs a permission request. The
 * section's activity is started from that request's callback.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The paged dashboard: the sections' tiles, PAGE_SIZE a page in a 3-column grid. A tap opens the
 * section; one that needs login stores LAST_TAB_INDEX (its index) and LAST_DASH_TAG (its
 * instance_id) and opens login first, after which DashBoardActivity.setDashIntentTo opens it.
 */
public class DashBoardPagerAdapter extends PagerAdapter {

    private static final int PAGE_SIZE = 9;
    private static final int COLUMNS = 3;

    private final DashBoardActivity activity;
    private final Context context;
    private final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;
    private final int rowLayout;

    public DashBoardPagerAdapter(DashBoardActivity activity, Context context,
                                 CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, int rowLayout) {
        this.activity = activity;
        this.context = context;
        this.controllers = controllers != null ? controllers : new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        // Ceiling division: 10 sections give (10 + 8) / 9 = 2 pages, and 0 sections give no pages.
        return (controllers.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int page) {
        final List<ConcurrentHashMap<String, String>> items =
                controllers.subList(page * PAGE_SIZE, Math.min(controllers.size(), (page + 1) * PAGE_SIZE));
        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        // Copied because subList is only a view of controllers; the copy keeps a shown page apart
        // from later changes to that list.
        grid.setAdapter(new DashBoardGridViewAdapter(context, rowLayout, new ArrayList<>(items)));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View target, int position, long id) {
                String sectionName = (String) target.getTag(com.zentetix.miacore.R.id.uniqueid);
                if (sectionName != null && sectionName.length() > 0) {
                    // Converts the grid position to an absolute index, so page 1, position 2 gives
                    // 11.
                    onClickStartActivity(sectionName, page * PAGE_SIZE + position);
                }
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void onClickStartActivity(String sectionName, int position) {
        final Intent controller;
        try {
            // Any failure while looking up or building the Intent is printed and ends the tap, so
            // nothing opens.
            ConcurrentHashMap<String, String> data = SettingsManager.getInstance().getControllerByNameFromDB(sectionName);
            controller = ClassUtils.getController(data, activity);
            if (controller == null) {
                return;
            }
            Utils.copyBundleValue("isDashboardMain", true, controller);
            // The section's settings row travels, encoded by JSONParser, inside the Intent under
            // the permissions key, next to the dashboard flag.
            Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, JSONParser.getInstance().encode(data), controller);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        UIService uiService = UIServiceBaseActivity.getUIService();
        // When login is needed, the index and section id are saved for
        // DashBoardActivity.setDashIntentTo to reopen the section after login, and the section is
        // not started now.
        if (uiService != null && uiService.isLoginNeeded(controller)) {
            ObjectStore objectStore = new ObjectStore(activity);
            objectStore.store("LAST_TAB_INDEX", position);
            objectStore.store("LAST_DASH_TAG", sectionName);
            uiService.launchLoginActivity(false, false);
            return;
        }
        PermissionManager.getInstance().buildRequest(activity, NavigationFactory.getInstance().getPermissionsFromObject(controller), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> deniedAlways, ArrayList<Permission> granted, ArrayList<Permission> neededList) {
                // Starts the section when at least one permission was granted, or when the granted
                // count equals the needed count (both zero when nothing is needed), or when
                // location is among the always-denied permissions.
                if (granted.size() > 0 || granted.size() == neededList.size() || deniedAlways.contains(Manifest.permission_group.LOCATION)) {
                    activity.startActivity(controller);
                }
            }
        });
    }
}
