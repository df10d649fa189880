/*
 * Keeps a filter object for one datasource and answers filter queries for it, without any view.
 * onCreate reads the filter param name, the datasource uid and a private copy of default_filters
 * from args. onComponentsReady registers the component with the container's dispatcher under that
 * uid, and onMessageReceived handles the getFilters, setFilter and clearFilters events.
 * beginSearchWithEvent replaces the filters with the single filter param, stores it in the context
 * manager, emits onFilter and asks the datasource to reload.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        @Receptor({"search.begin_with_event", "beginSearchWithEvent"})
)

@Signals({
        // onFilter is fired from beginSearchWithEvent with the new filter object;
        // onStorageDidChange is fired from the public onStorageDidChange method.
        @Signal({"search.storage_did_change", "onStorageDidChange"}),
        @Signal({"search.filters", "onFilter"})
})

public class MIASearchComponent extends MIABaseComponent {

    private String datasource_uid = null;
    private String datasourceFilterParamName = null;

    // default_filters holds the current filters: setFilter and beginSearchWithEvent change it, and
    // clearFilters restores it from args.
    private JSONObject default_filters;

    public MIASearchComponent(){
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance is retained across configuration changes, so the current filters
        // survive them.
        setRetainInstance(true);

        try{
            // optString yields an empty string when the key is absent; only a missing args object
            // reaches the catch and leaves null.
            datasourceFilterParamName = getComponent().optJSONObject("args").optString("datasource_filter_param_name");
        }catch (Exception e){
            datasourceFilterParamName = null;
        }


        try{
            // The args object is copied by reparsing its text, so later puts do not change the
            // component definition; this is what lets clearFilters restore the original filters.
            // Missing args or a missing default_filters object leaves an empty object.
            default_filters = new JSONObject(getComponent().optJSONObject("args").optJSONObject("default_filters").toString());
        }catch (Exception e){
            default_filters = new JSONObject();
        }
        if (default_filters == null)
            default_filters = new JSONObject();


            try{
                datasource_uid = getComponent().optJSONObject("args").optString("datasource_uid");
            }catch (Exception e){
                datasource_uid = null;
            }
        componentIsReady();


    }

    @Override
    public void onComponentsReady() {
        if(getMiaBaseContainer() != null && getMiaBaseContainer().getDispatcher() != null) {
            // Registration is skipped silently when there is no container or dispatcher.
            getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), datasource_uid, this);
        }
    }

    @Override
    public Object onMessageReceived(String componentName, String junctionInternalName, Object data) {
        MessageModel message = new MessageModel();
        if( data instanceof MessageModel){
            message = (MessageModel) data;
        }
            String trigger_event = message.getTrigger_event();

        if(trigger_event.equalsIgnoreCase("getFilters")){
            JSONObject filtersDict = new JSONObject();
           String filterParam = datasourceFilterParamName;
            String valueParam = "";

            // The stored value is returned only when default_filters has exactly one key, that key
            // matches the param name ignoring case, and its value is not empty. With param "q",
            // {"q":"shoes"} returns {"q":"shoes"}, while {"q":"shoes","page":"1"} returns q set to
            // the encoded empty string. A single matching key with an empty value returns a plain
            // "".
            if(default_filters.length() == 1 && default_filters.keys().next().equalsIgnoreCase(filterParam)){
                if(default_filters.opt(filterParam) != null && default_filters.optString(filterParam).length() > 0){
                    valueParam =  default_filters.optString(default_filters.keys().next());
                }

            }else{
                valueParam =  JSONParser.getInstance().encode("");
            }

            try {
                filtersDict.put(filterParam, valueParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return filtersDict;
        }else
            if(trigger_event.equalsIgnoreCase("setFilter")){

               Object messageObj = message.getMessage();
                if(messageObj != null && messageObj instanceof JSONObject){
                    JSONObject object = (JSONObject) messageObj;
                    Iterator<String> keys = object.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                       Object filterValue = object.opt(key);

                        // Only keys already present in default_filters and carrying string values
                        // are updated, so with filters {"q":""} an incoming {"q":"x","n":5}
                        // changes only q.
                        if(default_filters.has(key) && filterValue != null && filterValue instanceof  String){
                            String valueString = filterValue.toString();
                            Logger.onChannel(Channel.DEBUG, "# Component MIASEARCHCOMPONENT RECEIVED ::: " +key + ", " + valueString);
                            try {
                                default_filters.put(key, valueString);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String sender = "";
                    if(message.getExtra_info() != null){
                        sender = message.getExtra_info().toString();
                    }
                    // An extra_info of "dontRequestData" stores the filters without asking for
                    // data. Otherwise a dataRequested message with extra_info "false" is sent to
                    // the datasource uid.
                    if(sender.equalsIgnoreCase("dontRequestData")){
                        return null;
                    }

                    MessageModel newMsg = new MessageModel();
                    newMsg.setTrigger_event("dataRequested");
                    newMsg.setExtra_info(Boolean.toString(false));
                    getDispatcher().dispatchMessage(datasource_uid, newMsg);

                }


            }else
                if(trigger_event.equalsIgnoreCase("clearFilters")){
                    try {
                        // clearFilters only restores the original filters and does not request new
                        // data.
                        default_filters = new JSONObject(getComponent().optJSONObject("args").optJSONObject("default_filters").toString());
                    }catch (Exception e){
                        default_filters = new JSONObject();
                    }
                }
        return null;
    }

    // Ignores null input, input that is not a JSONObject, and the very object currently held as
    // the filters.
    private void beginSearchWithEvent(Object filters){

        if(filters == null || !(filters instanceof JSONObject)){
            return;
        }

        // This is an identity check, so the object emitted by onFilter being fed back in does not
        // trigger another reload.
        if(default_filters != null && default_filters == filters){
            return;
        }

        try {

            // The filters are replaced by the single filter param taken from the event
            default_filters = new JSONObject();

            // Only the filter param is kept from the event; all other keys are dropped. The same
            // value is also stored in the container's context manager under the param name.
            default_filters.put(datasourceFilterParamName, ((JSONObject)filters).opt(datasourceFilterParamName));
            getMiaBaseContainer().getContextManager().add(datasourceFilterParamName,((JSONObject)filters).opt(datasourceFilterParamName));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fireSignal("onFilter", default_filters);
        reloadDataSource();
    }

    private void reloadDataSource(){
        // The datasource is looked up by its uid and cast to MIADataSource; when it is not found,
        // nothing is reloaded.
        MIADataSource dataSource = (MIADataSource)getMiaBaseContainer().getComponentById(datasource_uid);

        if(dataSource != null){
            dataSource.reloadDSExternally();
        }

    }

    public void onStorageDidChange() {
        fireSignal("onStorageDidChange", null );
    }
}
