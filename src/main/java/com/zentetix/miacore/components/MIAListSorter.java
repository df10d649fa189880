/*
 * Shows a dialog of sort options read from args.sorting_options, each an object with an option
 * label, localized for display, and a value. Picking an option other than the current index
 * records it and fires onSend with that option's value. Every pick then closes the dialog and asks
 * the configured data source component to reload. The current index starts at
 * args.default_sort_index.
 */
package com.zentetix.miacore.components;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors(@Receptor({"list_sorter.show","sorterShow"}))
@Signals(@Signal({"list_sorter.send","onSend"}))

public class MIAListSorter extends MIABaseComponent {

    //properties
    private int defaultSortIndex;
    private String selectedSortingValue;
    private String navbarComponentId, navbarButtonId, datasourceComponentId;
    private JSONArray sortingOptions;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            // Concatenating with "" turns a missing key into the text "null"; null is stored only
            // when args itself is missing and the call throws.
            navbarComponentId = getComponent().optJSONObject("args").opt("navbar_component_id")+"";
        } catch (Exception e) {
            navbarComponentId = null;
        }
        try {
            navbarButtonId = getComponent().optJSONObject("args").opt("navbar_button_id")+"";
        } catch (Exception e) {
            navbarButtonId = null;
        }
        try {
            datasourceComponentId = getComponent().optJSONObject("args").opt("datasource_component_id")+"";
        } catch (Exception e) {
            datasourceComponentId = null;
        }
        try {
            sortingOptions = getComponent().optJSONObject("args").optJSONArray("sorting_options");
        } catch (Exception e) {
            sortingOptions = null;
        }

        try {
            // optInt gives 0 for a missing key, so the first option counts as selected by default;
            // -1 is used only when args is missing.
            defaultSortIndex = getComponent().optJSONObject("args").optInt("default_sort_index");
        } catch (Exception e) {
            defaultSortIndex = -1;
        }

        componentIsReady();
    }

    private void sorterShow(Object data){
        // Without options no dialog is shown. Labels keep the order of sorting_options, so the
        // clicked position indexes straight back into it.
        if (sortingOptions == null) return;
        CharSequence[] options = new CharSequence[sortingOptions.length()];
        for (int i=0;i<sortingOptions.length();i++){
            JSONObject object = sortingOptions.optJSONObject(i);
            options[i] = StringUtils.localizeRaw(getContext(),object.optString("option"));
        }
        UXUtils.showListDialog(getActivity(),"<Sort Title Test: Localize!>","<Sort Subtitle Test: Localize!>", options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the option that is already selected sends nothing, but the data source
                // is still reloaded below.
                if(defaultSortIndex != which){
                    defaultSortIndex = which;
                    selectedSortingValue = sortingOptions.optJSONObject(defaultSortIndex).optString("value");
                    fireSignal("onSend",selectedSortingValue);
                }
                dialog.dismiss();
                reloadDataSource();
            }
        });
    }

    private void reloadDataSource(){
        // The component is looked up by the configured datasource id and cast to MIADataSource; a
        // null result skips the reload.
        MIADataSource componentById = (MIADataSource) getMiaBaseContainer().getComponentById(datasourceComponentId);
        if (componentById != null) {
            componentById.reloadDSExternally();
        }
    }

    @Override
    public Object onMessageReceived(String component_id, String message_id, Object data) {
        return null;
    }

}
