/*
 * A component with no UI that manages a persisted favorites list for its container. onCreate reads
 * its settings from the component's "args" object, looks up sibling components by id and builds a
 * FavoritesStorage. onStart and onComponentsReady load the stored list into the data field and,
 * unless the behaviour is passive, pass it to the list component. Receptors toggle, delete, query
 * or re-emit favorites, and results go out as signals, with the dictionaries signal posted on the
 * main thread 500 ms after each refresh.
 */
package com.zentetix.miacore.components.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataSource;
import com.zentetix.miacore.components.MIADetailSegueComponent;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIASegueToInstanceComponent;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerViewComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
        @Receptor({"update_list", "updateList"}),
        @Receptor({"fav.emit_faves_dictionaries", "emitDictionaries"}),
        @Receptor({"fav.perform_action", "performAction"}),
        @Receptor({"fav.delete_item_at_index", "deleteItemAt"}),
        @Receptor({"fav.action_from_content", "actionFromContent"}),
        @Receptor({"r_contains_id", "onContainsId"}),

})
@Signals({
        @Signal({"fav.container_did_load", "onDidLoad"}),
        @Signal({"fav.data_saved" , "onDataSaved"}),
        @Signal({"fav.faves", "onFaves"}),
        @Signal({"fav.dictionaries", "onDictionaries"}),
        @Signal({"s_queried_fave", "onQueriedFave"}),
        @Signal({"s_updated", "onUpdated"}),
})
public class MIAFavorites extends MIABaseComponent {

    private String list_component_id = "";
    private String data_source_id = "";
    private String behaviour = "";
    private String no_result_director_id = "";
    private String fave_removed_message = "";
    private String uniqueness_field = "";
    private int save_action_tag = 0;
    private String fave_saved_message = "";
    private String detail_segue_id = "";
    private String storage_path = "";
    private int segue_to_instance_id = 0;

    // The list as last loaded from storage. deleteItemAt indexes into it, so an index refers to
    // the list at the last refresh, not to any later stored change.
    private JSONArray data = null;
    private MIARecyclerViewComponent miaRecyclerViewComponent;
    private MIADetailSegueComponent miaDetailSegueComponent;
    private MIANoDataViewComponent miaNoDataViewComponent;
    private MIADataSource miaDataSource;
    private MIASegueToInstanceComponent miaSegueToInstanceComponent;

    // Set only by onComponentsReady, so onResume and onEnabledFromPagedNavigation refresh only
    // after the first ready call.
    private boolean alreadyStarted = false;

    private FavoritesStorage favoritesStorage;

    // The runnable reads data when it runs, so onDictionaries carries the list as it is after the
    // delay, not as it was when posted.
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            fireSignal("onDictionaries", data);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each setting is read in its own try, so a missing "args" object or a bad value leaves
        // only that field at its default ("" or 0) and the others still load.
        try {
            list_component_id = getComponent().optJSONObject("args").optString("list_component_id");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            data_source_id = getComponent().optJSONObject("args").optString("data_source_id");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            behaviour = getComponent().optJSONObject("args").optString("behaviour");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            no_result_director_id = getComponent().optJSONObject("args").optString("no_result_director_id");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            fave_removed_message = getComponent().optJSONObject("args").optString("fave_removed_message");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            uniqueness_field = getComponent().optJSONObject("args").optString("uniqueness_field");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Parsed as a float, then truncated: "3.0" gives 3 and "3.9" gives 3. An empty value
            // throws and the field stays 0.
            save_action_tag = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("save_action_tag"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            fave_saved_message= getComponent().optJSONObject("args").optString("fave_saved_message");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            detail_segue_id= getComponent().optJSONObject("args").optString("detail_segue_id");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            storage_path= getComponent().optJSONObject("args").optString("storage_path");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            segue_to_instance_id= (int) Float.parseFloat( getComponent().optJSONObject("args").optString("segue_to_instance_id"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        alreadyStarted = false;

        miaRecyclerViewComponent = (MIARecyclerViewComponent) getMiaBaseContainer().getComponentById(list_component_id);
        miaDataSource = (MIADataSource) getMiaBaseContainer().getComponentById(data_source_id);
        miaNoDataViewComponent = (MIANoDataViewComponent) getMiaBaseContainer().getComponentById(no_result_director_id);
        miaDetailSegueComponent = (MIADetailSegueComponent) getMiaBaseContainer().getComponentById(detail_segue_id);
        // The number is turned back into a string for the lookup, so a missing setting looks up
        // "0".
        miaSegueToInstanceComponent = (MIASegueToInstanceComponent) getMiaBaseContainer().getComponentById(segue_to_instance_id + "");

        // Must come after storage_path and uniqueness_field are read, since the storage keeps both
        // from here on.
        favoritesStorage = new FavoritesStorage(getContext(), storage_path, uniqueness_field);

        componentIsReady();
        fireSignal("onDidLoad", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads data before the first onComponentsReady.
        updateFavorites();
    }

    @Override
    public Object onMessageReceived(String senderId, String messageTag, Object message){
        MessageModel messageModel = new MessageModel();
        // Any other message type is replaced by a new, empty model.
        if(message instanceof MessageModel) messageModel = (MessageModel) message;
        String trigger_event = messageModel.getTrigger_event();
        // "removeFav" removes by the String in the extra info and reloads data but fires no
        // signal; "isFavorites" answers "YES"; any other event returns null.
        if(trigger_event.equalsIgnoreCase("removeFav")){
            if(messageModel.getExtra_info() != null &&
                    messageModel.getExtra_info() instanceof String){
                String fave_id = messageModel.getExtra_info().toString();
                favoritesStorage.removeFavoriteById(fave_id);
                data = favoritesStorage.getFavorites();
            }
        } else if(trigger_event.equalsIgnoreCase("isFavorites")){
            return "YES";
        }
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onEnabledFromPagedNavigation() {
        super.onEnabledFromPagedNavigation();
        if(alreadyStarted) onComponentsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(alreadyStarted) onComponentsReady();
    }

    @Override
    public void onComponentsReady() {
        updateList(null);
        // Behaviour is compared with case ignored, so "Passive" also keeps the list component from
        // being fed.
        if(miaRecyclerViewComponent != null && !behaviour.equalsIgnoreCase("passive")) miaRecyclerViewComponent.setDataExternally(this.data);
        alreadyStarted = true;
    }

    private void updateFavorites() {
        try {
            data = favoritesStorage.getFavorites();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fires onFaves at once with fresh data, then posts the dictionaries signal. Each call posts
    // another delayed run, so two calls within 500 ms fire onDictionaries twice.
    private void updateList(Object value) {
        updateFavorites();
        fireSignal("onFaves", data);
        handler.postDelayed(runnable, 500);
    }

    private void emitDictionaries(Object value) {
        updateFavorites();
        handler.postDelayed(runnable, 500);
    }

    private void performAction(Object value) {
        throw new ReceptorNotImplementedException(getClass().getSimpleName(), "performAction");
    }

    // Toggles the favorite state: a stored id is removed, otherwise the object is added without
    // its attributeset key. The data field is not reloaded here.
    private void actionFromContent(Object value) {
        if (value != null ) {
            if(value instanceof JSONObject){
                JSONObject jsonObject = (JSONObject) value;
                if(jsonObject.optString(uniqueness_field) != null){
                    if(favoritesStorage.isFavoriteById(jsonObject.optString(uniqueness_field))){
                        favoritesStorage.removeFavoriteById(jsonObject.optString(uniqueness_field));
                        onRemoved(jsonObject);
                    } else {
                        favoritesStorage.addFavorite(jsonObject);
                        onAdded(jsonObject);
                    }
                }
            }
        }
    }

    // An Integer is an index into data: with 3 loaded items, 2 removes the object at position 2 by
    // its uniqueness field. A negative index returns before any signal; an index past the end
    // removes nothing but still signals. A JSONObject is removed by its own field, and any other
    // non-null value still fires onUpdated and reloads the list.
    private void deleteItemAt(Object value) {
        if (value != null) {
            if(value instanceof Integer) {
                int removeIndex = Integer.parseInt(""+value);
                if(removeIndex < 0) return;
                if (data != null && data.length() > removeIndex) {
                    favoritesStorage.removeFavoriteByObject(data.optJSONObject(removeIndex));
                }
            } else if(value instanceof JSONObject){
                JSONObject jobj = (JSONObject) value;
                favoritesStorage.removeFavoriteByObject(jobj);
            }
            fireSignal("onUpdated", null);
            updateList(value);
            return;
        }
    }

    private void onContainsId(Object value) {
        if(value != null && value instanceof String){
            // Sends the stored entry for that id, or null when none matches.
            fireSignal("onQueriedFave", favoritesStorage.getFavoriteById(value.toString()));
        }
    }

    // The alert is shown on the UI thread, and its signals fire only when its button is tapped, in
    // the order queried, saved, updated. jsonObject is the input as received, so it may still
    // carry the attributeset key that the stored copy lacks.
    private void onAdded(JSONObject j){
        final JSONObject jsonObject = j;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String alertMessage = StringUtils.localizeRaw(getContext(), fave_saved_message);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(alertMessage);
                alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fireSignal("onQueriedFave", jsonObject);
                        fireSignal("onDataSaved", jsonObject);
                        fireSignal("onUpdated", null);
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });
    }

    // Sending null on onQueriedFave matches what onContainsId sends for an id that is not stored.
    private void onRemoved(JSONObject j){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String alertMessage = StringUtils.localizeRaw(getContext(), fave_removed_message);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(alertMessage);
                alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fireSignal("onQueriedFave", null);
                        fireSignal("onUpdated", null);
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });
    }
}
