package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base of the screens that use the UI service: binds UIService while started and registers the
 * screen as the visible activity when it resumes. The bound service is shared by all screens.
 */
public abstract class UIServiceBaseActivity extends NFCBaseActivity implements ServiceConnection {

    protected static UIService uiservice;
    protected static boolean uiServiceBound = false;

    public static UIService getUIService() {
        return uiservice;
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, UIService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIService.setVisibleActivity(this);
    }

    @Override
    protected void onStop() {
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof UIService.LocalUIServiceBinder) {
            uiservice = ((UIService.LocalUIServiceBinder) service).getService();
            uiServiceBound = true;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        uiservice = null;
        uiServiceBound = false;
    }
}
