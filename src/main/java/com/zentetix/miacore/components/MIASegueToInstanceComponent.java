/*
 * Navigates to another controller instance by building an intent for instance_id, filling it with
 * context and bundle data, and handing it to NavigationFactory, without any view. Each segue
 * receptor first clears stale dismiss data. It then dispatches with the event data, with the data
 * stored through r_data, or with the filtered container context. onResume reports data left behind
 * by a dismissed segue through onDismiss, but only when the last paused controller matches this
 * instance. Messages can also trigger a dispatch or retarget instance_id.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ActivityUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        { @Receptor({"segue.perform_with_data", "seguePerformWithData"}),
                @Receptor({"segue.perform", "seguePerform"}),
                @Receptor({"segue.perform_with_event", "seguePerformWithEvent"}),
                @Receptor({"segue.set_instance_id", "setInstanceId"}),
                @Receptor({"r_data", "setData"})}
)
@Signals({
        @Signal({"segue.performed", "onPerformed"}),
        @Signal({"s_on_dismiss", "onDismiss"})
})

public class MIASegueToInstanceComponent extends MIABaseComponent{

    private boolean instantiated = false;

    // Data set through r_data; seguePerform uses it in preference to the container context.
    private Object data;
    private Boolean show_back_button = true;
    private String transition_type = "push";

    private String instance_id = "";

    // detailData is rebuilt on every dispatch and ends up holding every bundle value of the
    // outgoing intent, which is emitted with onPerformed.
    private JSONObject detailData = new JSONObject();

    public MIASegueToInstanceComponent(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try{
            JSONObject args =  getComponent().optJSONObject("args");
            if(args != null){
                instance_id =  args.optString("ctrl_instance_id");
                // The back button is shown only when show_back_button is 1 or absent (the default
                // is 1); a value of 0 or 2 hides it.
                show_back_button = Boolean.parseBoolean( (args.optInt("show_back_button", 1) == 1) ? "true" : "false");

                JSONObject transition =  args.optJSONObject("transition");

                if (transition != null) {
                    // A transition object without a "type" key replaces "push" with an empty
                    // string.
                    transition_type = transition.optString("type");
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        componentIsReady();

    }
    @Override
    public void onResume() {
        super.onResume();

        JSONObject lastCCPaused = ActivityUtils.getLastCCPaused();

        // Dismiss data is handled only when the last paused controller's instance_id matches this
        // one, ignoring case, and it is not flagged as closed.
        if(this.instance_id != null && lastCCPaused != null && this.instance_id.equalsIgnoreCase(lastCCPaused.optString("instance_id", "")) &&
                !lastCCPaused.optBoolean("is_closed", false)){

            boolean fromDismiss;

            ObjectStore objectStore = new ObjectStore(getContext());
            String dismiss_segue_data = objectStore.get("dismissSegueData", String.class);

            // The flag is stored as text; parseBoolean gives false for null or for anything but
            // "true".
            fromDismiss = Boolean.parseBoolean(objectStore.get("isFromDismissSegue", String.class));

            if(fromDismiss){
                // Both keys are removed before the signal fires, so a later resume does not report
                // the same dismiss again.
                objectStore.remove("isFromDismissSegue");
                objectStore.remove("dismissSegueData");

                try{
                    // The payload is tried as a JSONObject, then as a JSONArray, then as raw text.
                    // For example, {"a":1} yields an object, [1] yields an array, "ok" yields the
                    // string, and null or empty text yields null.
                    JSONObject dismiss = new JSONObject(dismiss_segue_data);
                    fireSignal("onDismiss", dismiss);
                    return;
                }catch (Exception e){
                    //Do nothing to try to parse as a JSONArray
                }
                try{
                    JSONArray dismiss = new JSONArray(dismiss_segue_data);
                    fireSignal("onDismiss", dismiss);
                    return;
                }catch (Exception e){
                    //Do nothing to try to parse as a String
                }

                if(dismiss_segue_data != null && dismiss_segue_data.length() > 0){
                    fireSignal("onDismiss", dismiss_segue_data);
                    return;
                }else{
                    fireSignal("onDismiss", null);
                    return;
                }
            }
        }

    }

    @Override
    public Object onMessageReceived(String componentName, String junctionInternalName, Object data) {
        if(data instanceof  MessageModel){
            MessageModel message = (MessageModel)data;
            String trigger_event = message.getTrigger_event();
            Object msgObject = message.getMessage();

            // dispatch_segue returns dispatch's boolean result to the sender. dispatchInstance
            // with a String message only retargets instance_id, and every other event returns
            // null.
            if(trigger_event.compareToIgnoreCase("dispatch_segue") == 0 ){
                Logger.onChannel(Channel.DEBUG, "# SegueToInstance RECEIVED DISPATCH");
                return dispatch(msgObject);
            }else if(trigger_event.equalsIgnoreCase("dispatchInstance")){
                if(message.getMessage() != null && message.getMessage() instanceof String){
                    instance_id = message.getMessage().toString();
                }
            }
        }

        return null;
    }

    @Override
    public void onComponentsReady() {
        instantiated = true;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    // Returns false when any step throws, for example when no intent is produced for instance_id;
    // in that case navigation does not start.
    private boolean dispatch(Object eventData){
        boolean success = true;
        try {
            detailData = new JSONObject();

            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);

                    // The target intent's existing bundle values are copied into detailData first.
                    addHashMap(Utils.getBundleValues(intent));
                    // Event data is merged into the intent's context only when it is a JSONObject
                    // or a Gson LinkedTreeMap; any other type is ignored.
                    ContextManager cm = ContextManager.getFromIntent(intent);

                    if(eventData != null && eventData instanceof JSONObject){
                        cm.addAll((JSONObject)eventData);
                    }else if(eventData != null && eventData instanceof LinkedTreeMap){
                        cm.addAll( JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) eventData));
                    }

                    // The merged context is written back into the intent as text under
                    // components_context.
                    Utils.copyBundleValue("components_context", cm.get().toString(), intent);

                    // addParameter fills a key from the current activity's intent only when
                    // detailData lacks it, so values from the target intent take precedence.
                    addParameter(detailData, "legacy_args");
                    addParameter(detailData, "lat");
                    addParameter(detailData, "lng");
                    addParameter(detailData, "context_args");
                    addParameter(detailData, "request_type");

                    JSONObject bundleContextRepresentation = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent));

                    /**
                     * Looking for legacy args inside the controller args
                    */
                    try{
                        // legacy_args taken from controller_args is used only when detailData has
                        // none. If controller_args is missing, toString throws here, the exception
                        // is printed and dispatch continues.
                        Object controllerArgs = bundleContextRepresentation.opt("controller_args");
                        JSONObject controllerArgsAsJSONObject = new JSONObject(controllerArgs.toString());
                        Object legacyArgs = controllerArgsAsJSONObject.opt("legacy_args");

                        if(legacyArgs != null && detailData.opt("legacy_args") == null){
                            detailData.put("legacy_args", legacyArgs);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // Controller args already in the intent are not copied again from the detail data
                    if(bundleContextRepresentation != null && bundleContextRepresentation.has("controller_args")){
                        if(detailData != null && detailData.has("controller_args")){
                            detailData.remove("controller_args");
                        }
                    }


           try {
               // A non-empty uniqueid is copied under gid as well.
               String idParam = detailData.optString("uniqueid");
               if (idParam != null && idParam.length() > 0 && !idParam.equals("")) {
                   detailData.put("gid", idParam);
               }
           }catch (Exception e){
               e.printStackTrace();
           }

                boolean replace = true;

                // detailData is pushed into the intent, and then rebuilt from the full bundle so
                // the signal carries what the target receives. The transition and back-button
                // extras added after the signal are not part of it.
                Utils.copyBundleValues(JSONUtils.JSONObjectToHashMap(detailData), intent);
                Utils.copyBundleValue( "isChild", replace, intent);

                detailData = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent));

                fireSignal("onPerformed", detailData);
                intent.putExtra("transition_type", transition_type);

                intent.putExtra("show_back_button" , show_back_button);
                // backDisabled is set to "YES" only when the back button is hidden.
                if(show_back_button == false) intent.putExtra("backDisabled", "YES" );

                // If starting throws here, onPerformed has already fired even though dispatch
                // returns false.
                NavigationFactory.getInstance().startFragmentAfterPermissionRequests(this, intent);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    // Removes both dismiss keys so data from an earlier dismiss is not reported later.
    private void clear(){
        ObjectStore objectStorage = new ObjectStore(getContext());
        objectStorage.remove("dismissSegueData");
        objectStorage.remove("isFromDismissSegue");

    }

    private void setData(Object data){
        this.data = data;

    }

    private void seguePerformWithData( Object eventData){
        clear();
        dispatch(eventData != null ?  eventData : getRawContext() );

    }

    // The argument is ignored; the data stored through r_data is used, falling back to the
    // filtered container context.
    private void seguePerform( Object eventData){
        clear();
        dispatch(data != null ? data : getRawContext() );

    }

    // Behaves the same as seguePerformWithData.
    private void seguePerformWithEvent(Object eventData) {
        clear();
        dispatch(eventData != null ?  eventData : getRawContext() );
    }

    //This is used for Segues in order to avoid params as "enabled" or other that we don't want to pass to the segue
    private JSONObject getRawContext(){
        // Copies the container context except the listed configuration keys, compared ignoring
        // case, so {"id":5,"enabled":true,"styles":{}} yields {"id":5}.
        JSONObject completeContext = getMiaBaseContainer().getContextManager().get();
        JSONObject fromContext = new JSONObject();

        Iterator<String> iterator = completeContext.keys();
        String key = null;

        while( iterator.hasNext()){
            key = iterator.next();
            Object valueObj = completeContext.opt(key);


                if(!key.equalsIgnoreCase("from") && !key.equalsIgnoreCase("attributeset") && !key.equalsIgnoreCase("junctions") && !key.equalsIgnoreCase("components") &&
                   !key.equalsIgnoreCase("styles") && !key.equalsIgnoreCase("active") &&  !key.equalsIgnoreCase("layout_params") && !key.equalsIgnoreCase("instance") && !key.equalsIgnoreCase("enabled") && !key.equalsIgnoreCase("hides_tabbar_when_pushed")) {

                    try {
                        fromContext.put(key, valueObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

            }
        }

        return fromContext;
    }

    // Any non-null value is turned into text by concatenation, so 42 becomes "42"; null leaves the
    // current id unchanged.
    private void setInstanceId(Object instance_id){
        if(instance_id != null){
            this.instance_id = instance_id + "";
        }
    }
        private void addParameter(JSONObject object, String key){
        try {
            // The value is read from the hosting activity's intent, not from the target intent.
            Object result = Utils.getBundleValue(getActivity().getIntent(), key);

            if ( object.opt(key)== null && result != null  ) {
                object.put(key, result);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Writes into the detailData field, overwriting any keys that are already present; a null map
    // is ignored.
    private void addHashMap(HashMap<String, Object> hashMap){
        if(hashMap != null){

            for(Map.Entry<String, Object> entry: hashMap.entrySet()){
                try {
                    detailData.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
