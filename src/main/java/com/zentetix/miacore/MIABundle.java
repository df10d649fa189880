package com.zentetix.miacore;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.permissions.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;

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
    }

    /**
     * Starts MIABeaconService on the regions of IPConstants.ibeacons_settings. The beacon module
     * is looked up by name, so the app runs without it.
     */
    public void startBeaconManager() {
        try {
            Class.forName("com.zentetix.miacore.beacons.MIABeaconService")
                    .getMethod("createFromMap", android.content.Context.class, HashMap[].class, ArrayList.class)
                    .invoke(null, this, IPConstants.ibeacons_settings, null);
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# beacon service not started : " + e);
        }
    }
}
