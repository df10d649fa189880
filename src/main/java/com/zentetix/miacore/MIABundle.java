package com.zentetix.miacore;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.beacons.MIABeaconService;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.permissions.PermissionManager;

import java.util.ArrayList;

/**
 * The application: creates the shared managers before any screen starts (PermissionManager,
 * the shop cart service) and starts the beacon monitoring once settings name beacon regions.
 */
public class MIABundle extends Application {

    private static MIABundle instance;

    public static MIABundle getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new PermissionManager();
        // The font icons the screens draw with IconDrawable (comments, share, buttons).
        Iconify.with(new FontAwesomeModule());
        MIAShopCartService.startService(this);
        MIAApiService.startService(this);
    }

    /**
     * Starts MIABeaconService on the regions of IPConstants.ibeacons_settings, in place of the one
     * a previous start left running (the splash calls this on every start).
     */
    public void startBeaconManager() {
        MIABeaconService old = MIABeaconService.getInstance();
        ArrayList<Region> active = old != null ? new ArrayList<>(old.getActiveRegions()) : null;
        if (old != null) {
            old.destroy();
        }
        MIABeaconService.createFromMap(this, IPConstants.ibeacons_settings, active);
    }
}
