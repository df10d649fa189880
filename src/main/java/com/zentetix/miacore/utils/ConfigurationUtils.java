/*
 * Pulls a controller's instance id, context and configuration JSON from an intent or from a stored
 * controller row, and picks which stored controller opens at start-up. The intent variant of
 * getConfiguration prefers the controller_args extra and otherwise loads the stored row through
 * SQLiteHelper by instance id. Both variants pass the JSON through parse, which rewrites the split
 * view's container names. getStartUpControllerInstanceId reads each row's start_up_execution
 * settings through the row variant and records one-time launches in an ObjectStore.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.Intent;

import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationUtils {

    public static String getInstanceId(Intent intent){
        try {
            // A controller_instance_id extra wins over an instance_id extra. An empty string
            // counts as absent, and null is returned when neither holds text or there are no
            // extras.
            String instance_id_from_ctrl_id = (intent != null && intent.getExtras() != null) ? intent.getExtras().getString("controller_instance_id") : null;
            String instance_id_from_instance_id = (intent != null && intent.getExtras() != null) ? intent.getExtras().getString("instance_id") : null;
            // first we get the instance id from controller instance
            if (instance_id_from_ctrl_id != null
                    && !instance_id_from_ctrl_id.equalsIgnoreCase("")
                    && instance_id_from_ctrl_id.length() > 0) {
                return instance_id_from_ctrl_id;
            }
            // check if we get the instance id from instance id
            if (instance_id_from_instance_id != null
                    && !instance_id_from_instance_id.equalsIgnoreCase("")
                    && instance_id_from_instance_id.length() > 0) {
                return instance_id_from_instance_id;
            }
        } catch (Exception e){
            return null;
        }
        // else we return null, we could not get the instance id from the intent
        return null;
    }

    public static JSONObject getContext(Intent _intent) {
        JSONObject _result = null;
        try {
            String _ctx = (_intent != null && _intent.getExtras() != null) ? _intent.getExtras().getString("controller_context") : null;
            // A missing extra or malformed JSON throws and is caught, so the result is never null;
            // the fallback is an empty object.
            _result = new JSONObject(_ctx);
        } catch (Exception e) {
            _result = new JSONObject();
        }
        return _result;
    }

    public static JSONObject getConfiguration(Intent _intent, Context _context){
        // get the controller instance id
        String instance_id = getInstanceId(_intent);

        // init components var
        JSONObject _components_json = null;

        // get the instance id from the extras
        try{
            // Falls back to the plain instance_id extra only when getInstanceId found none. The
            // earlier value remains if this lookup throws, as it does for a null intent.
            if (instance_id == null) {
                instance_id = _intent.getExtras().getString("instance_id");
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        String _args = null;
        try {
            _args = _intent.getExtras().getString("controller_args");
        } catch (Exception e){
            e.printStackTrace();
        }
        if(_args != null){
            try {
                _components_json = new JSONObject(_args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The stored row is read only when the extra gave no parseable JSON. A null map, or a
        // missing or malformed controller_args, throws inside the try and yields an empty object.
        if(_components_json == null && instance_id != null){
            // get the stored controller data based on this instance id
            ConcurrentHashMap<String,String> _content_provider_data = SQLiteHelper.getInstance(_context).getControllerByInstanceId(instance_id);
            try {
                // initialize and parse payload
                _components_json = new JSONObject(_content_provider_data.get("controller_args"));
            } catch (Exception e) {
                e.printStackTrace();
                _components_json = new JSONObject();
            }
        }

        // determine if the components configuration json is null
        if(_components_json == null){
            _components_json = new JSONObject();
        }

        return parse(_components_json);
    }

    /**
     * Unlike the intent variant, this one can return null. A null map, or a missing or non-object
     * controller_args, leaves _components_json null, since an empty string does not parse. parse
     * then hands null back because its own exception is caught.
     */
    public static JSONObject getConfiguration(ConcurrentHashMap<String, String> _controller_data){

        // init components var
        JSONObject _components_json = null;

        try {
            // get serialization data
            String _payload = _controller_data.get("controller_args");
            // verify for non null
            if(_payload == null){
                _payload = "";
            }
            // initialize and parse payload
            _components_json = new JSONObject(_payload);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return parse(_components_json);
    }

    /**
     * Edits the input in place and returns the same object. Only the first component named
     * mia.split_view changes: every "parent." is stripped from its background_container and
     * foreground_container, so "parent.header" becomes "header", and a missing value is stored as
     * an empty string. A null entry before it, or a split view without args, throws, is caught,
     * and the object is returned as it stands.
     */
    public static JSONObject parse(JSONObject _json){
        try {
            // get the components configuration
            JSONArray _components = _json.optJSONArray("components");
            // verify that components are not null
            if (_components != null && _components.length() > 0){

                for(int i = 0; i< _components.length(); i++){
                    JSONObject component = _components.optJSONObject(i);
                    String name = component.optString("name");

                    if(name.equalsIgnoreCase("mia.split_view")){
                        String background_container = component.optJSONObject("args").optString("background_container", "");
                        component.optJSONObject("args").put("background_container", background_container.replace("parent.", ""));
                        String foreground_container = component.optJSONObject("args").optString("foreground_container", "");
                        component.optJSONObject("args").put("foreground_container", foreground_container.replace("parent.", ""));
                        break;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return _json;
    }

    public static String getStartUpControllerInstanceId(Context _context, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> _controllers){
        String startUpControllerInstanceId = null;

        if(_controllers == null){
            return null;
        }

        if(_controllers.size() == 0){
            return null;
        }

        fr:
        {
            // Controllers are tried in list order and the first one that qualifies wins. Rows
            // whose configuration cannot be read are skipped.
            for (ConcurrentHashMap<String,String> _controller : _controllers) {
                if(_controller == null){
                    continue;
                }
                JSONObject configuration = getConfiguration(_controller);
                if (configuration == null){
                    continue;
                }
                if (!configuration.has("start_up_execution") || configuration.opt("start_up_execution") == null) {
                    continue;
                }
                JSONObject startUpExecution = configuration.optJSONObject("start_up_execution");

                // show_on_load is parsed as a float and truncated, so "1" qualifies while "0" and
                // "0.5" do not. A non-numeric value such as true throws NumberFormatException out
                // of this method.
                if (!startUpExecution.has("show_on_load") || startUpExecution.opt("show_on_load") == null || (int)Float.parseFloat(startUpExecution.optString("show_on_load")) == 0) {
                    continue;
                }
                if (!startUpExecution.has("show_frequency") || startUpExecution.opt("show_frequency") == null) {
                    continue;
                }
                String showFrequency = startUpExecution.optString("show_frequency");
                if (showFrequency.length() == 0 || showFrequency.equalsIgnoreCase("")) {
                    continue;
                }
                // Only "always" and "once", in any case, select a controller. Any other frequency
                // word moves on to the next controller.
                if(showFrequency.equalsIgnoreCase("always")){
                    if(_controller.get("instance_id") == null){
                        continue;
                    }
                    startUpControllerInstanceId = _controller.get("instance_id");
                    break fr;
                }
                if(showFrequency.equalsIgnoreCase("once")){
                    ObjectStore objectStore = new ObjectStore(_context);

                    if(_controller.get("instance_id") == null){
                        continue;
                    }

                    int executedOnStartUpTimes = 0;

                    // The launch count is kept under the instance id plus
                    // "_executed_on_startup_times" and starts at 0 when that key is absent.
                    if (objectStore.contains(_controller.get("instance_id") + "_executed_on_startup_times")) {
                        executedOnStartUpTimes = objectStore.get(_controller.get("instance_id") + "_executed_on_startup_times", Integer.class);
                    }

                    // The count is written before returning, so a "once" controller is returned a
                    // single time while that key stays stored. Later calls move on to other
                    // controllers whether or not the caller actually showed it.
                    if(executedOnStartUpTimes < 1){
                        objectStore.store(_controller.get("instance_id") + "_executed_on_startup_times", executedOnStartUpTimes + 1);
                        startUpControllerInstanceId = _controller.get("instance_id");
                        break fr;
                    }
                }
            }
        }
        return startUpControllerInstanceId;
    }
}
