package com.zentetix.miacore.bookings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Sections of the booking screens, login, and what a list shows. */
final class Bookings {
    static final String ANNA = "anna.rossi@example.com", ANNA_PWD = "Secret-42";

    private Bookings() {
    }

    /** Adds a section of that controller and opens it from the app's start. */
    static Activity openSection(String controller) throws Exception {
        AppDriver.addSections(new JSONObject().put("android_controller", controller).put("instance_id", "b_" + controller)
                .put("title_key", "app_name").put("main_category", "Club"));
        return AppDriver.openSection("b_" + controller);
    }

    /** The booking days screen from the app's start, once its club shows (Try again after a failed first load). */
    static Activity days(boolean login) throws Exception {
        Activity days = openSection("BookingDaySelectionActivity");
        if (login) login(ANNA, ANNA_PWD);
        for (int attempt = 0; attempt < 3 && !waitForText(days, "City Centre").contains("City Centre"); attempt++) {
            AppDriver.idle(10000);
            days.findViewById(R.id.tvButtonRetry).performClick();
        }
        return days;
    }

    /** The messages of the alert dialogs shown so far. */
    static List<String> dialogMessages() {
        List<String> out = new ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && !(d instanceof android.app.ProgressDialog)) {
                CharSequence m = shadowOf((android.app.AlertDialog) d).getMessage();
                if (m != null) out.add(m.toString());
            }
        }
        return out;
    }

    /** Logs in through the authentication service as the login screen does (md5 e-mail and password). */
    static void login(String email, String password) throws Exception {
        UserInfo info = new UserInfo.Builder().setAppId(RuntimeEnvironment.getApplication().getString(R.string.user_id))
                .setLogin(md5(email)).setPassword(md5(password)).build();
        MIAAuthenticationService.getInstance().login(info);
        for (int i = 0; i < 100 && !MIAAuthenticationService.getInstance().session.hasToken(); i++) AppDriver.idle(100);
    }

    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** The stand-in's session token of a user, logged in there directly (another member of the club). */
    static String tokenOf(String email, String password) throws Exception {
        return new JSONObject(body("POST", "/auth/dologin.php?appid=app&usr=" + md5(email) + "&pwd=" + md5(password), null)).getString("token");
    }

    /** A booking action of that user's token, sent to the stand-in directly. */
    static JSONObject act(String token, String task, String classId) throws Exception {
        return new JSONObject(body("POST", "/v2/bookingprovider.php?task=" + task + "&booking_id=" + classId + "&token=" + token + "&lat=1&lng=1", null));
    }

    /** Moves a class of the planner to today's weekday. */
    static void classToday(String classId) throws Exception {
        JSONObject data = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/bookings.json")), "UTF-8"));
        org.json.JSONArray classes = data.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            if (classes.getJSONObject(i).getString("uniqueid").equals(classId)) {
                classes.getJSONObject(i).put("weekday", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
            }
        }
        body("POST", "/__stub/patch?name=bookings", new JSONObject().put("classes", classes).toString());
    }

    /** The index of the day button (0 = today) that falls on the weekday (0 = Sunday). */
    static int dayIndex(int weekday) {
        return (weekday - (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) + 7) % 7;
    }

    static String body(String method, String path, String json) throws Exception {
        return StubServerListener.call(method, path, json);
    }

    /** Waits until the text shows in the activity, and returns everything shown. */
    static List<String> waitForText(Activity activity, String text) throws Exception {
        List<String> shown = AppDriver.visibleText(activity);
        for (int i = 0; i < 150 && !shown.contains(text); i++) {
            AppDriver.idle(100);
            shown = AppDriver.visibleText(activity);
        }
        return shown;
    }

    /** Every view of the tree. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The texts shown by each row of the list (headers included), from its adapter. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(adapter.getView(i, null, list), texts);
            out.add(texts);
        }
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The list of a screen's (or fragment's) pull-to-refresh view. */
    static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** Taps the list row at that adapter position, as the list does. */
    static void tap(ListView list, int position) throws Exception {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        AppDriver.idle(300);
    }

    static Intent started(Activity from) throws Exception {
        return AppDriver.waitForStartedActivity(from);
    }

    static int requests(String path) throws Exception {
        return StubServerListener.call("GET", "/__stub/requests", null).split(path, -1).length - 1;
    }

    static void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
        if (MIAAuthenticationService.isRunning() && MIAAuthenticationService.getInstance().session.hasToken()) {
            MIAAuthenticationService.getInstance().logout();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
