package com.zentetix.miacore.staff;

import android.app.Activity;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.testsupport.AppDriver;
import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

/** Sections of this area, the rows a list shows, the stand-in's staff data and a login. */
final class StaffTestSupport {
    private StaffTestSupport() {
    }

    /** Adds a section of that controller and opens it from the app's start. */
    static Activity openSection(String controller, String instanceId) throws Exception {
        AppDriver.addSections(new JSONObject().put("android_controller", controller).put("instance_id", instanceId)
                .put("title_key", "app_name").put("main_category", "Club"));
        return AppDriver.openSection(instanceId);
    }

    static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The stand-in's data/staff.json as it is now. */
    static JSONObject data() throws Exception {
        return new JSONObject(StubServerListener.call("POST", "/__stub/patch?name=staff", "{}"));
    }

    /** Logs in through the authentication service as the login screen does (md5 e-mail and password). */
    static void login(String email, String password) throws Exception {
        UserInfo info = new UserInfo.Builder().setAppId(RuntimeEnvironment.getApplication().getString(R.string.user_id))
                .setLogin(md5(email)).setPassword(md5(password)).build();
        MIAAuthenticationService.getInstance().login(info);
        for (int i = 0; i < 100 && !MIAAuthenticationService.getInstance().session.hasToken(); i++) AppDriver.idle(100);
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
