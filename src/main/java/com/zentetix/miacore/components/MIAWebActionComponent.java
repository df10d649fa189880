/*
 * Turns strings from a web page that contain "js-call:" into app actions, and shows no UI.
 * Requests arrive through the web_action_component.handle_request receptor at handleRequest, which
 * strips the marker and passes the rest to jsCall. jsCall cuts out the JSON object between the
 * first "{" and the last "}" and emits it on s_jscall. Unless validate_action is "0", it then
 * builds a new action object and hands it to MIAActionsManager with this component's activity and
 * dispatcher. A string with no object, or one that fails to parse, fires s_serialization_error
 * with no payload instead.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors(@Receptor( value = {"web_action_component.handle_request", "handleRequest"}))
@Signals({@Signal(value = {"s_jscall", "onJSCall"}), @Signal(value = {"s_serialization_error", "onSerializeError"})})
public class MIAWebActionComponent extends MIABaseComponent {

    // Marker a request must contain before it is treated as a JS call; its length of eight is also
    // the number of leading characters handleRequest drops.
    private final String jsCall = "js-call:";

    // Only "0", in any case, stops jsCall right after the s_jscall signal; every other value,
    // including the default, lets the action run.
    private String validate_action = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            // Any failure here, such as a component with no "args" object, falls to the catch and
            // keeps the default "1".
            validate_action = getComponent().optJSONObject("args").optString("validate_action", "1");
        }
        catch(Exception exp)
        {
            validate_action = "1";
        }

        // Keeps this fragment instance across configuration changes, so onCreate does not run
        // again and validate_action keeps the value read the first time.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady()
    {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String uid, String event, Object object) {
        return null;
    }

    private void handleRequest(final Object object) {
        // Only String payloads are handled; null and any other type are ignored without a signal.
        if (object == null || !(object instanceof String)) {
            return;
        }

        String url = object.toString();
        // The check accepts the marker anywhere in the string, but the substring always removes as
        // many leading characters as the marker has, e.g. "js-call:{"a":1}" becomes "{"a":1}".
        if (url.contains(jsCall)) {
            jsCall(url.substring(jsCall.length()));
        }
    }

    private void jsCall(String url) {
        try {

            Logger.onChannel(Channel.DEBUG, "# URL BECOMES (1) : " + url);
            // Takes the widest brace span, so text around the object is dropped: "x{"a":{"b":1}}y"
            // gives "{"a":{"b":1}}". A string with no "{", or with its last "}" before the first
            // "{", counts as a serialization error.
            int start = url.indexOf("{");
            int end = url.lastIndexOf("}");
            if (start < 0 || end < start) {
                fireSignal("onSerializeError", null);
                return;
            }
            String resp = url.substring(start, end + 1);
            JSONObject json = null;
            try {
                json = new JSONObject(resp);
                // s_jscall carries the parsed object as received, and fires whatever
                // validate_action holds.
                fireSignal("onJSCall", json);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                fireSignal("onSerializeError", null);
                return;
            }

            // With "0" the page's object is only signalled and never run as an action.
            if(validate_action.equalsIgnoreCase("0"))
                return;

            Logger.onChannel(Channel.DEBUG, "# URL BECOMES (2) : " + resp);

            String className = json.has("class") ? json.optString("class") : null;
            JSONObject args = json.has("args") ? json.optJSONObject("args") : null;

            String controller_class = null;
            String controller_instance_id = null;
            JSONObject controller_args = null;
            JSONObject controller_context = null;


            // Controller fields are read only when "args" exists; a key that is absent leaves its
            // variable null.
            if (json.has("args")) {

                controller_class = args.has("controller_class") ? args.optString("controller_class") : null;
                controller_instance_id = args.has("controller_instance_id") ? args.optString("controller_instance_id") : null;
                controller_args = args.has("controller_args") ? args.optJSONObject("controller_args") : null;
                controller_context = args.has("controller_context") ? args.optJSONObject("controller_context") : null;
            }

            Logger.onChannel(Channel.DEBUG, "# class : " + className);
            Logger.onChannel(Channel.DEBUG, "# args : " + args);

            Logger.onChannel(Channel.DEBUG, "# controller_class : " + controller_class);
            Logger.onChannel(Channel.DEBUG, "# controller_instance_id : " + controller_instance_id);
            Logger.onChannel(Channel.DEBUG, "# controller_args : " + controller_args);
            Logger.onChannel(Channel.DEBUG, "# controller_context : " + controller_context);


            // The action is built anew rather than forwarded. controller_args and
            // controller_context are copied key by key into new objects and are always present,
            // empty when missing. controller_class and controller_instance_id appear only when
            // given, and any other keys of the incoming args are dropped.
            JSONObject argsJson = new JSONObject();
            JSONObject controller_args_json = new JSONObject();
            JSONObject controller_context_json = new JSONObject();

            if(controller_args != null)
            {
                Iterator<String> cargs_json_keys = controller_args.keys();

                while( cargs_json_keys.hasNext() )
                {
                    String key = cargs_json_keys.next();
                    controller_args_json.put(key, controller_args.opt(key));
                }
            }

            if(controller_context != null)
            {
                Iterator<String> context_json_keys = controller_context.keys();

                while( context_json_keys.hasNext() )
                {
                    String key = context_json_keys.next();
                    controller_context_json.put(key, controller_context.opt(key));
                }
            }

            if(controller_class != null)
                argsJson.put("controller_class", controller_class);

            if(controller_instance_id != null)
                argsJson.put("controller_instance_id", controller_instance_id);

            argsJson.put("controller_args", controller_args_json);
            argsJson.put("controller_context", controller_context_json);

            JSONObject actionJson = new JSONObject();
            actionJson.put("class", className);
            actionJson.put("args", argsJson);

            callAction(actionJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void callAction(JSONObject jsonObject)
    {
        MIAActionsManager.executeAction(getActivity(), jsonObject, null, getDispatcher());
    }
}
