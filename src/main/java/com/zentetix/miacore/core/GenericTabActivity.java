/*
 * Base tab activity that sets up shared state in onCreate: it records the instance in a static
 * field, loads AppPreference, reads the screen density and stores the app version code under
 * "dbversion". It also supplies alert dialogs, including one that opens the Wi‑Fi settings, a
 * network check and the device width. Permission results are passed on to PermissionManager.
 * onSaveInstanceState puts one fixed entry into the outgoing Bundle before the framework saves its
 * own state.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.utils.Utils;

public class GenericTabActivity extends TabActivity implements ITable {

    public AsyncTask<Void, Void, Void> mRegisterTask;

    public AppPreference mAppPreference;

    public AsyncTask<Void, Void, Void> mlocalSettingsLoadTask;

    protected RelativeLayout adLayout;

    protected AdView mAdView;

    protected AdManager mManager;

    public BitmapLruCache mCache;

    public float mDensity = 1.0f;

    protected SQLiteHelper mDatabaseHelper;

    protected Context mContext;

    /**
     * Set in every onCreate and never cleared here, so getActivity returns the most recently
     * created instance.
     */
    protected static TabActivity activity;

    protected float density;

    public GPSTracker gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        mContext = this;
        mAppPreference = AppPreference.getInstance(this);
        density = Utils.getDensity(this);
        // The current version code is written on every create, so "dbversion" always matches the
        // installed build.
        AppPreference.getInstance(mContext).putInt("dbversion", Utils.getVersionCode(mContext));
    }

    public static TabActivity getActivity() {
        return activity;
    }

    public void showAlertBoxForWIFI() {

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.internet_dialog_title);
        alertDialog.setMessage(R.string.internet_dialog_message);
        // The positive button opens the system Wi‑Fi settings; the negative one only closes the
        // dialog.
        alertDialog.setPositiveButton(R.string.gps_dialog_positive_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(R.string.gps_dialog_negative_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void showAlertDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(R.string.std_error_title);
        alertDialog.setMessage(R.string.std_error_connection_message);
        alertDialog.setPositiveButton(R.string.ok, null);
        // Creating Dialog Box
        AlertDialog mAlertDialog = alertDialog.create();
        // Showing Alert Message
        mAlertDialog.show();
    }

    public void showAlertDialog2() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(R.string.std_error_title2);
        alertDialog.setMessage(R.string.std_error_connection_message2);
        alertDialog.setPositiveButton(R.string.ok, null);
        AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.show();
    }

    public boolean haveNetConnection() {

        return Utils.haveNetConnection(mContext);
    }

    public int getDeviceWidth() {
        // Width in pixels of the default display, read from the window manager.
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results go to PermissionManager; the permission names
        // are not passed on.
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // The fixed key and value are added before super runs, so outState always holds at least
        // this one entry when the framework saves its own state.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }
}
