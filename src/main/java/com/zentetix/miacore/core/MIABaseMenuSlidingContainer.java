/*
 * Abstract base for a sliding menu. It holds the controller list, the host activity, a listener
 * and the selected index, and subclasses create and style the views through the abstract hooks.
 * The constructor copies the "instance_id" extra from the activity's intent. isCurrentController
 * compares that id with the one stored in a menu item view's tag to find the active entry.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MIABaseMenuSlidingContainer {
    private Activity activity;

    /**
     * Stays empty when the activity is null or its intent has no instance_id, and can be replaced
     * through setInstanceId.
     */
    private String instanceId = "";
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
    private int selectedPosition;
    private OnMenuListener menuListener;

    public MIABaseMenuSlidingContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, Activity activity, OnMenuListener menuListener, int selectedPosition){
        this.controllers = controllers;
        this.activity = activity;
        this.menuListener = menuListener;
        this.selectedPosition = selectedPosition;
        if(activity != null) {
            Object obj = Utils.getBundleValue(activity.getIntent(), "instance_id");
            if (obj != null) {
                instanceId = obj.toString();
            }
        }
    }

    public abstract View createView();
    public abstract void styleView();
    public abstract void styleSectionView(View v);
    public abstract void styleItemView(View v, int position);
    public abstract void styleLoginViews();
    public abstract void styleContainerView(View v);
    public abstract void onMenuVisible();
    public abstract void onMenuClosed();

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers() {
        return controllers;
    }

    public void setControllers(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {
        this.controllers = controllers;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public OnMenuListener getMenuListener() {
        return menuListener;
    }

    /**
     * Compares against the stored selected index only, not against instanceId.
     */
    public boolean isCurrentPosition(int position){
        return position == selectedPosition;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Returns true only when the view's tag is a HashMap whose "item" value is a ConcurrentHashMap
     * with a non-null instance_id equal to instanceId, ignoring case. For example, an item id
     * "Home" matches instanceId "home". A cast failure is swallowed and gives false.
     */
    public boolean isCurrentController(View item) {
        try{
            if(item != null && item.getTag() != null && item.getTag() instanceof HashMap && ((HashMap)item.getTag()).get("item") != null
                    && ((HashMap)item.getTag()).get("item") instanceof ConcurrentHashMap){
                String controller_instance_id = ((ConcurrentHashMap<String, String>)((HashMap)item.getTag()).get("item")).get("instance_id");
                return controller_instance_id != null && instanceId != null && controller_instance_id.equalsIgnoreCase(instanceId);
            }
        }catch (Exception ignore){}
        return false;
    }

    interface OnMenuListener{
        void onSectionSelected(String sectionId, String sectionTitle, int selectedSectionpPosition, Intent extras);
        void onCloseMenu();
        void onMenuClosed();
    }
}
