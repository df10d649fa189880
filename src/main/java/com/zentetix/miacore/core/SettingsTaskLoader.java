package com.zentetix.miacore.core;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the app settings.
 *
 * Settings format: GET UrlsFactory.getSettingsUpdateUrl(...)
 * (https://api.appbuilder.example/v2/getsettings.php?userid=...) answers one JSON object:
 * <pre>
 * {
 *   "code": "200",
 *   "settings": { "key": "string value", ... },
 *   "controllers": [
 *     { "android_controller": "...", "instance_id": "...", "title_key": "...", "icon_key": "...",
 *       "selected_icon_key": "...", "controller_args": "{...JSON as a string...}",
 *       "main_category": "...", "has_login": "YES|NO", ... all values strings },
 *     ...
 *   ],
 *   "beacons": [ { region fields }, ... ]
 * }
 * </pre>
 * "settings" is the app settings map (IPConstants.app_settings); the navigation kind is its
 * "navigation_t" (tabbar, dashboard or menu). "controllers" are the sections in menu/tab order.
 * "beacons" are the beacon regions (IPConstants.ibeacons_settings, null when there are none).
 * Settings whose value names an image file (.png, .jpg, ...) are images: their bytes are fetched
 * from base_cdn (UrlsFactory.getCdnUrl) and stored with the settings.
 * A load is stored in SQLite (app_settings, app_controllers, app_beacons); when the backend is
 * unreachable or answers another code, the stored copy is used. The listeners and callbacks are
 * called on the main thread.
 */
public class SettingsTaskLoader extends BaseAsyncTask {

    public interface OnSettingsListener {
        void onSettingsLoadingComplete();

        void onResourcesDescriptorLoaded();
    }

    private final Activity activity;
    private final OnSettingsListener settingsListener;
    private final SettingsTaskLoaderCallbacks callbacks;

    public SettingsTaskLoader(Activity activity, OnBaseAsyncTaskListener listener, OnSettingsListener settingsListener, SettingsTaskLoaderCallbacks callbacks) {
        super(listener);
        this.activity = activity;
        this.settingsListener = settingsListener;
        this.callbacks = callbacks;
    }

    @Override
    protected boolean doInBackground() {
        SQLiteHelper db = SQLiteHelper.getInstance(activity);
        SettingsManager.createInstance(activity);
        final HashMap<String, Object>[] body = new HashMap[1];
        // The body is always complete, so the stored timestamp sent is 0.
        String url = UrlsFactory.getSettingsUpdateUrl(activity.getResources().getString(R.string.user_id), 0,
                Utils.getDensityName(activity), String.valueOf(Utils.getVersionCode(activity)));
        HttpBackgroundThread thread = new HttpBackgroundThread(activity, url, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String tag) {
                body[0] = (HashMap<String, Object>) JSONParser.getInstance().parse(response.getInputStream(), HashMap.class);
            }

            @Override
            public void onError(ResponseObject response, Class<?> cls, String url) {
                Logger.onChannel(Channel.DEBUG, "# settings not loaded from " + url + " : " + response.getHttpCode());
            }

            @Override
            public void onImageDownloadComplete(ResponseObject response, int index, int size, Class<?> cls, String url, String tag) {
            }
        });
        thread.setTag("settings");
        thread.setReq_mode("GET_HTTPS");
        thread.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
        thread.setShowDialog(false);
        thread.run();

        boolean loaded = body[0] != null && "200".equals(String.valueOf(body[0].get("code")))
                && body[0].get("settings") instanceof Map;
        if (loaded) {
            HashMap<String, String> settings = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) body[0].get("settings")).entrySet()) {
                settings.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : entry.getValue().toString());
            }
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<>();
            if (body[0].get("controllers") instanceof List) {
                for (Object row : (List<?>) body[0].get("controllers")) {
                    ConcurrentHashMap<String, String> controller = new ConcurrentHashMap<>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
                        if (entry.getValue() != null) {
                            controller.put(String.valueOf(entry.getKey()), entry.getValue().toString());
                        }
                    }
                    controllers.add(controller);
                }
            }
            ArrayList<HashMap> beacons = new ArrayList<>();
            if (body[0].get("beacons") instanceof List) {
                for (Object region : (List<?>) body[0].get("beacons")) {
                    beacons.add(new HashMap((Map) region));
                }
            }
            db.saveSettings(settings, controllers, beacons);
            apply(settings, controllers, beacons);
            downloadImages(db);
            return true;
        }

        Logger.onChannel(Channel.DEBUG, "# backend unreachable : using the stored settings");
        HashMap<String, String> stored = db.getSettings();
        if (stored.size() > 0) {
            apply(stored, db.getControllers(), db.getBeacons());
        }
        return false;
    }

    /**
     * Stores the bytes of the setting images not stored yet, from the CDN (base_cdn) or their own
     * URL.
     */
    private void downloadImages(SQLiteHelper db) {
        for (String image : db.getImagesWithoutContent()) {
            String url = image.startsWith("http") ? image : UrlsFactory.getCdnUrl(image, 0, 0);
            HTTPResponse response = new HTTPConnection().doGet(url);
            if (response.getStatusCode() == 200 && response.getInputStream() != null) {
                try {
                    db.setImageContent(image, HTTPConnection.readAll(response.getInputStream()));
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void apply(HashMap<String, String> settings, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, ArrayList<HashMap> beacons) {
        IPConstants.app_settings = settings;
        IPConstants.ibeacons_settings = beacons.isEmpty() ? null : beacons.toArray(new HashMap[0]);
        SettingsManager.getInstance().setControllers(controllers);
    }

    @Override
    protected void onFinished() {
        if (settingsListener != null) {
            settingsListener.onResourcesDescriptorLoaded();
            settingsListener.onSettingsLoadingComplete();
        }
        if (callbacks != null) {
            callbacks.onSettingsTaskLoaded();
        }
    }
}
