package com.zentetix.miacore.push;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.PermissionMapper;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.util.ArrayList;

/**
 * Push notifications on the device: asks for the notification permission (API 33+) and records
 * the opening of a pushed notification (extras c / ctrl and id on the launching intent).
 */
public class MIAPushNotificationProvider {

    public interface OnAfterRequest {
        void onRequested();
    }

    private final Activity activity;
    private OnAfterRequest onAfterRequest;

    public MIAPushNotificationProvider(Activity activity, Object configuration) {
        this.activity = activity;
    }

    public void setOnAfterRequestCallback(OnAfterRequest onAfterRequest) {
        this.onAfterRequest = onAfterRequest;
    }

    public boolean permissionsHasGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission when it is missing; the after-request callback runs once the user
     * has answered. Nothing is asked (and no callback runs) when it is already granted.
     */
    public void checkPermissions(Activity activity) {
        if (permissionsHasGranted()) {
            return;
        }
        PermissionManager.getInstance().buildRequest(activity, new String[]{PermissionMapper.POST_NOTIFICATIONS}, new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> permissionGroups, ArrayList<Permission> permissionGranted, ArrayList<Permission> permissionDenied) {
                if (onAfterRequest != null) {
                    onAfterRequest.onRequested();
                }
            }
        });
    }

    public void registerNotificationOpening(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null || !intent.hasExtra("id") || !(intent.hasExtra("c") || intent.hasExtra("ctrl"))) {
            return;
        }
        String opened = (intent.hasExtra("c") ? intent.getStringExtra("c") : intent.getStringExtra("ctrl")) + ":" + intent.getStringExtra("id");
        Logger.onChannel(Channel.DEBUG, "# push notification opened : " + opened);
        new ObjectStore(activity).store("last_push_opened", opened);
    }
}
