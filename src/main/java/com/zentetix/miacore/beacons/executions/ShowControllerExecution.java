/*
 * Handles a "show controller" action from a beacon execution in one of two ways. An
 * "AchievementDialog" controller class sends a background POST to a loyalty endpoint and shows an
 * action dialog built from the reply. Any other controller opens its screen on top of the visible
 * activity, unless that activity already shows the same controller with the same uniqueid. When no
 * suitable activity is in front, it posts a notification instead, and tapping it reopens the app
 * through the splash activity with routing extras. The inner task keeps the display values; the
 * server's reply can overwrite them before the dialog is shown.
 */
package com.zentetix.miacore.beacons.executions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.components.MIADSConfigurationModel;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.PasswordRecoverActivity;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon execution whose execute() reads everything it needs from the executor given to the
 * BaseExecution constructor.
 */
public class ShowControllerExecution extends BaseExecution {
    public ShowControllerExecution(Executor executor) {
        super(executor);
    }

    @Override
    public void execute() {
        // The visible activity is read once, before branching, and only the non-achievement path
        // uses it to choose between navigation and a notification.
        Activity currentActivity = UIService.getVisibleActivity();
        // The class name is compared ignoring case, so "achievementdialog" also takes the dialog
        // path.
        if (executor.getController_class().equalsIgnoreCase("AchievementDialog")) {
            // Every controller argument is logged, and a null value shows as "<null>"; each key is
            // cast to String.
            for (Map.Entry entry : executor.getController_args().entrySet()) {
                Logger.onChannel(Channel.DEBUG,"AchievementDialog > Entry > {" + (String) entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue().toString() : "<null>") + "}");
            }
            // Each of these display fields starts as an empty string and stays that way when its
            // key is missing or mapped to null.
            String ui_tmpl = "";
            if(executor.getController_args().containsKey("ui_tmpl") && executor.getController_args().get("ui_tmpl") != null) {
                ui_tmpl = ((String) executor.getController_args().get("ui_tmpl"));
            }
            String animation_tmpl = "";
            if(executor.getController_args().containsKey("animation_tmpl") && executor.getController_args().get("animation_tmpl") != null) {
                animation_tmpl = ((String) executor.getController_args().get("animation_tmpl"));
            }
            String name = "";
            // "action" is read as a nested LinkedTreeMap, the map type Gson builds for JSON
            // objects, and its "name" becomes the channel sent to the server.
            if(executor.getController_args().containsKey("action") && executor.getController_args().get("action") != null && ((LinkedTreeMap) executor.getController_args().get("action")).containsKey("name") && ((LinkedTreeMap) executor.getController_args().get("action")).get("name") != null) {
                name = ((String) ((LinkedTreeMap) executor.getController_args().get("action")).get("name"));
            }
            String value = "";
            String message = "";
            // Value and message come from action.args and are turned into text: an Integer or
            // Double becomes whole-number text, so 12.7 becomes "12" because intValue truncates; a
            // String is kept as is; any other type leaves the empty default.
            if(executor.getController_args().containsKey("action") && executor.getController_args().get("action") != null && ((LinkedTreeMap) executor.getController_args().get("action")).containsKey("args") && ((LinkedTreeMap) executor.getController_args().get("action")).get("args") != null) {
                if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).containsKey("value") && ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value") != null) {
                    if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value") instanceof Integer) {
                        Integer integer_value = ((Integer) ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value"));
                        value = integer_value.intValue() + "";
                    } else if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value") instanceof Double) {
                        Double double_value = ((Double) ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value"));
                        value = double_value.intValue() + "";
                    } else if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value") instanceof String) {
                        value = ((String) ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("value"));
                    }
                }
                // Message uses the same Integer, Double and String conversion as value, so a
                // numeric message such as 3.0 is shown as "3".
                if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).containsKey("message") && ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message") != null) {
                    if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message") instanceof Integer) {
                        Integer integer_message = ((Integer) ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message"));
                        message = integer_message.intValue() + "";
                    } else if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message") instanceof Double) {
                        Double double_message = ((Double) ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message"));
                        message = double_message.intValue() + "";
                    } else if(((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message") instanceof String) {
                        message = ((String) ((LinkedTreeMap) ((LinkedTreeMap) executor.getController_args().get("action")).get("args")).get("message"));
                    }
                }
            }
            // The task keeps the raw templates, name, value and message for display, and
            // prepareEndpoint must run before the task starts because doInBackground reads the url
            // and params it sets.
            AchievementDialogTask task = new AchievementDialogTask(executor.getContext(), ui_tmpl, animation_tmpl, name, value, message);
            // Only the outgoing message goes through StringUtils.encodeUTF8; the task's own
            // message field stays raw for the dialog. Userid comes from the object store key
            // "application_id", the action name is sent as the channel, and the task name is fixed
            // to "trackshare".
            task.prepareEndpoint("https://api.loyalty.example/v2/loyalty/loyaltymanager.php", MIAAuthenticationService.getInstance().session.getToken(), executor.getObjectStore().get("application_id", String.class), StringUtils.encodeUTF8(message), name, value, "trackshare");
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Navigation happens only when an activity is visible, it is not a child launched by
            // this code, and it is not a login, registration, Facebook registration or password
            // recovery screen; every other case posts a notification instead.
            if (currentActivity != null && !Utils.hasBundleValue(currentActivity.getIntent(), "isChild") && !(currentActivity instanceof LoginViewActivity) && !(currentActivity instanceof LoginViewActivityNew) && !(currentActivity instanceof RegistrationViewActivity) && !(currentActivity instanceof RegistrationViewActivityNew)  && !(currentActivity instanceof FacebookRegistrationActivity)  && !(currentActivity instanceof PasswordRecoverActivity) ) {

                // Navigation is skipped when the visible activity's simple class name matches the
                // controller class and both uniqueids match. A missing id counts as "-1" on the
                // screen side and "-2" on the argument side, so two missing ids never match. For
                // example, screen uniqueid 5 with argument uniqueid 5 on the same class does
                // nothing.
                if (currentActivity.getClass() == null || !currentActivity.getClass().getSimpleName().equalsIgnoreCase(executor.getController_class()) ||
                        !(
                                (Utils.getBundleValue(currentActivity.getIntent(), "uniqueid") != null ?
                                        Utils.getBundleValue(currentActivity.getIntent(), "uniqueid").toString() : "-1")
                        ).equalsIgnoreCase(
                                executor.getController_args() != null && executor.getController_args().containsKey("uniqueid") && executor.getController_args().get("uniqueid") != null ?
                                        executor.getController_args().get("uniqueid").toString() : "-2"

                        )) {

                    // A non-empty instance id lets NavigationFactory build the intent, and on this
                    // path both the controller args and the controller context are copied into its
                    // extras.
                    if (executor.getController_instance_id() != null && !executor.getController_instance_id().equalsIgnoreCase("")) {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(executor.getContext(), executor.getController_instance_id());
                        Utils.copyBundleValues(HashMapUtils.linkedTreeMapToHashMap(executor.getController_args()), intent);
                        Utils.copyBundleValues(HashMapUtils.linkedTreeMapToHashMap(executor.getController_context()), intent);
                        // Marking the launched screen as a child means later executions that find
                        // it in front post a notification instead of stacking more screens.
                        Utils.copyBundleValue("isChild", true, intent);
                        // Navigation goes through startActivityAfterPermissionRequests, launched
                        // from the visible activity, instead of a direct startActivity.
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(currentActivity, intent);
                    } else {
                        // Without an instance id, the controller class name is turned into a
                        // section and back into an activity name, which the Controller factory
                        // then resolves to a class. Only the args are copied here, not the
                        // controller context.
                        Intent intent = new Intent(executor.getContext(), Factory.of(Controller.class).getControllerClass(ClassUtils.getActivityFromSection(ClassUtils.getSectionFromActivity(executor.getController_class()))));
                        Utils.copyBundleValues(HashMapUtils.linkedTreeMapToHashMap(executor.getController_args()), intent);
                        Utils.copyBundleValue("isChild", true, intent);
                        NavigationFactory.getInstance().startActivityAfterPermissionRequests(currentActivity, intent);
                    }
                }
            } else {
                // The channel id is the lower-cased app name plus "__channel", so an app named
                // "Shop" uses "shop__channel", with the plain app name as the visible channel
                // name.
                String channelId = executor.getContext().getString(R.string.app_name).toLowerCase() + "__channel";
                String channelName = executor.getContext().getString(R.string.app_name);

                NotificationManager mNotificationManager = (NotificationManager) executor.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // Notification channels exist only from Android O onward; on those versions the
                // notification must name a channel, so it is registered before notifying.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                // The splash activity receives the target activity ("c"), the section ("ctrl"),
                // the uniqueid ("id", or "0" when absent) and the instance id, so it can route to
                // the controller after start-up.
                Intent notificationIntent = new Intent(executor.getContext(), AppSplashActivity.class);
                notificationIntent.putExtra("c", ClassUtils.getActivityFromSection(ClassUtils.getSectionFromActivity(executor.getController_class())));
                notificationIntent.putExtra("ctrl", ClassUtils.getSectionFromActivity(executor.getController_class()));
                notificationIntent.putExtra("id", executor.getController_args().get("uniqueid") != null ? executor.getController_args().get("uniqueid").toString() : "0");
                notificationIntent.putExtra("controller_instance_id", executor.getController_instance_id());
                // CLEAR_TOP with SINGLE_TOP reuses a splash instance already in the task instead
                // of stacking a new one.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // A random request code gives each notification its own PendingIntent, so
                // FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier notification's
                // intent. FLAG_IMMUTABLE keeps those extras from being changed by the receiver.
                PendingIntent contentIntent = PendingIntent.getActivity(executor.getContext(), new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Title and body come from the executor's alert fields, and the body is also set
                // as big text so long messages expand. The action id is used as the group key.
                final Notification notification = new NotificationCompat.Builder(executor.getContext())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(executor.getAlert_title())
                        .setContentText(executor.getAlert_body())
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setLights(Color.GREEN, 500, 500)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setGroupSummary(true)
                        .setGroup(executor.getAction_id())
                        .setChannelId(channelId)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(executor.getAlert_body()))
                        .build();

                // The notification id is derived from the action id, so a second notify with the
                // same action id replaces the earlier notification.
                mNotificationManager.notify(Utils.transformStringId(executor.getAction_id()), notification);
            }
        }
    }

    /**
     * Runs the loyalty POST off the main thread; the value and message fields start with the
     * argument values and may be overwritten by the server reply before display.
     */
    private class AchievementDialogTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String ui_tmpl;
        private String animation_tmpl;
        private String name;
        private String value;
        private String message;
        private String url;
        private List<NameValuePair> params;

        public AchievementDialogTask(Context context, String ui_tmpl, String animation_tmpl, String name, String value, String message) {
            this.context = context;
            this.ui_tmpl = ui_tmpl;
            this.animation_tmpl = animation_tmpl;
            this.name = name;
            this.value = value;
            this.message = message;
        }


        /**
         * Builds the POST body as six name/value pairs in a fixed order. The caller's channel and
         * channelValue are sent as "channel" and "value", and action is sent as "task".
         */
        public void prepareEndpoint(String url, String authToken, String userId, String message, String channel, String channelValue, String action) {
            this.url = url;

            params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("token", authToken));
            params.add(new BasicNameValuePair("userid", userId));
            params.add(new BasicNameValuePair("message", message));
            params.add(new BasicNameValuePair("channel", channel));
            params.add(new BasicNameValuePair("value", channelValue));
            params.add(new BasicNameValuePair("task", action));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Logs the endpoint and each parameter at DEBUG level.
            Logger.onChannel(Channel.DEBUG, "Achievement > URL : " + url);
            for(NameValuePair NVP : this.params) {
                // The session token is masked so it never reaches the log
                Logger.onChannel(Channel.DEBUG, "Achievement > PARAM : " + NVP.getName() + "=" + ("token".equals(NVP.getName()) ? "***" : NVP.getValue()));
            }
            // Of the listener's callbacks, only the JSON one does anything; the image and error
            // callbacks are empty, so a failed request shows no dialog.
            HttpBackgroundThread.OnDownloadListener downloadListener = new HttpBackgroundThread.OnDownloadListener() {
                @Override
                public void onJSONDownloadListener(ResponseObject responseObject, Class<?> resultObjectClass, String tag, String controller_class) {

                    InputStream inputStream = responseObject.getInputStream();
                    // The response stream is read fully into a byte array, and the parser reads
                    // from an in-memory copy of it.
                    byte[] streamByteArray = Utils.wrapToByteArray(inputStream);
                    ByteArrayInputStream contentInputStream = new ByteArrayInputStream(streamByteArray);
                    // The parser may return a String or a JSONObject. A String that is not valid
                    // JSON leaves jsonResult null, and any other type is ignored too, so in both
                    // cases no dialog appears.
                    Object responseResultObject = JSONParser.getInstance().parse(contentInputStream, resultObjectClass);
                    JSONObject jsonResult = null;
                    if (responseResultObject instanceof String) {
                        String responseResultString = (String) responseResultObject;
                        try {
                            jsonResult = new JSONObject(responseResultString);
                        } catch (JSONException ignore) {
                        }

                    } else if (responseResultObject instanceof JSONObject) {
                        jsonResult = (JSONObject) responseResultObject;
                    }

                    if (jsonResult != null) {

                        // A reply with no "code" field counts as success, as does a code whose
                        // text equals "200", so both the number 200 and the string "200" pass.
                        if (!jsonResult.has("code") || (jsonResult.opt("code") != null && jsonResult.opt("code").toString().equalsIgnoreCase("200"))) {
                            // The visible activity is checked again when the reply arrives,
                            // because the screen in front may have changed while the request ran.
                            if (UIService.getVisibleActivity() != null) {
                                // A "value" in the reply overrides the one from the arguments,
                                // using the same conversion: numbers become whole-number text and
                                // strings are kept. When it is absent, the original stays.
                                if(jsonResult.has("value") && jsonResult.opt("value") != null) {
                                    if(jsonResult.opt("value") instanceof Integer) {
                                        Integer integer_value = ((Integer) jsonResult.opt("value"));
                                        value = integer_value.intValue() + "";
                                    } else if(jsonResult.opt("value") instanceof Double) {
                                        Double double_value = ((Double) jsonResult.opt("value"));
                                        value = double_value.intValue() + "";
                                    } else if(jsonResult.opt("value") instanceof String) {
                                        value = ((String) jsonResult.opt("value"));
                                    }
                                }
                                // A "message" in the reply likewise overrides the one from the
                                // arguments; a number such as 7.9 becomes "7".
                                if(jsonResult.has("message") && jsonResult.opt("message") != null) {
                                    if(jsonResult.opt("message") instanceof Integer) {
                                        Integer integer_message = ((Integer) jsonResult.opt("message"));
                                        message = integer_message.intValue() + "";
                                    } else if(jsonResult.opt("message") instanceof Double) {
                                        Double double_message = ((Double) jsonResult.opt("message"));
                                        message = double_message.intValue() + "";
                                    } else if(jsonResult.opt("message") instanceof String) {
                                        message = ((String) jsonResult.opt("message"));
                                    }
                                }
                                // The dialog gets the resolved message and value, both templates
                                // and the whole reply, with null as its first argument.
                                UIService.showActionDialog(null, message, value, animation_tmpl, ui_tmpl, jsonResult);
                            }
                        }
                    }
                }

                @Override
                public void onImageDownloadComplete(ResponseObject responseObject, int imageId, int progress, Class<?> resultObjectClass, String tag, String controller_class) {

                }

                @Override
                public void onError(ResponseObject responseObject, Class<?> resultObjectClass, String tag) {

                }
            };

            // The download is driven by calling run() directly, so it executes on this AsyncTask's
            // worker thread instead of being started as a separate thread.
            HttpBackgroundThread task = new HttpBackgroundThread(context, url, downloadListener);
            // The parameters built in prepareEndpoint are sent in a POST and the reply is treated
            // as JSON; "POST" is also used as the tag.
            task.setPostParams(this.params);
            task.setReq_mode("POST");
            task.setResp_type(MIADSConfigurationModel.DATA_TYPE_JSON);
            task.setTag("POST");
            task.run();
            // There is no onPostExecute, so the null result is unused and all the follow-up work
            // happens in the listener.
            return null;
        }
    }

}
