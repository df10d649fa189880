package com.zentetix.miacore.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.services.eventbus.MIAEventBusService;

import org.robolectric.Robolectric;

/**
 * The app's application (MIABundle) with the device's part done first (robolectric.properties names it): each service
 * that the manifest declares and the app binds gets one instance per process, whose binder the device hands to the
 * app's own bindService calls; the package manager answers the manifest's icon. Then MIABundle's own onCreate starts
 * what it starts.
 */
public class HostApplication extends MIABundle {
    @Override
    public void onCreate() {
        Class<?>[] bound = {MIAApiService.class, MIAAttendancesService.class, UIService.class, MIAShopCartService.class, MIAEventBusService.class};
        for (Class<?> type : bound) {
            Intent bind = new Intent(this, type);
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.setupService(type.asSubclass(Service.class)).onBind(bind));
        }
        // the device's package manager gives the icon that the manifest names
        shadowOf(getPackageManager()).setApplicationIcon(getPackageName(), getDrawable(getApplicationInfo().icon));
        super.onCreate();
    }
}
