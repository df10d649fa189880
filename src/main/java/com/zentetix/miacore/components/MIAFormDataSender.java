/*
 * Links a form to a navigation bar button, and has no view of its own. onCreate reads the form,
 * navigation bar and button ids, plus three more strings, from the component's "args" and then
 * marks the component ready. Once all components are ready, it gives the navigation bar a click
 * listener and gives the form an update listener. The form's updates set two validity flags. Each
 * button click reads those flags to choose between asking the form for a dialog and asking it for
 * its data.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

import java.util.HashMap;

public class MIAFormDataSender extends MIABaseComponent {

    /**
     * Both flags start false, so a click before the form's first update always takes the
     * required-fields dialog path. Only the update listener writes them, and only the click
     * listener reads them.
     */
    private boolean areRequiredFieldsValid = false;
    private boolean areAllFieldsValid = false;

    private String form_uid = "";
    private String serialization_policy = "";
    private String navigation_bar_id = "";
    private String navigation_bar_button_id = "";
    private String api_destination_route = "";
    private String dismiss_segue_uid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value is read in its own try, so a missing "args" object (optJSONObject returns
        // null) only leaves that one field empty and the other reads still run. A missing key
        // gives optString's empty string.
        try {
            form_uid = getComponent().optJSONObject("args").optString("form_uid");
        } catch (Exception e) {
            form_uid = "";
        }

        try {
            serialization_policy = getComponent().optJSONObject("args").optString("serialization_policy");
        } catch (Exception e) {
            serialization_policy = "";
        }

        try {
            navigation_bar_id = getComponent().optJSONObject("args").optString("navigation_bar_id");
        } catch (Exception e) {
            navigation_bar_id = "";
        }

        try {
            navigation_bar_button_id = getComponent().optJSONObject("args").optString("navigation_bar_button_id");
        } catch (Exception e) {
            navigation_bar_button_id = "";
        }

        try {
            api_destination_route = getComponent().optJSONObject("args").optString("api_destination_route");
        } catch (Exception e) {
            api_destination_route = "";
        }

        try {
            dismiss_segue_uid = getComponent().optJSONObject("args").optString("dismiss_segue_uid");
        } catch (Exception e) {
            dismiss_segue_uid = "";
        }

        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String from, String message, Object obj) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

        // hand the navigation bar button a click listener that validates the form and requests its data
        MessageModel msg = new MessageModel(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: the required-fields dialog takes priority over the
                // general invalid-fields dialog, and form data is requested only when both flags
                // are true.
                if (!areRequiredFieldsValid) {
                    // show dialog: no sufficient required fields given
                    MessageModel msg = new MessageModel();
                    msg.setTrigger_event("showDialog");
                    msg.setExtra_info("forRequiredFields");
                    getDispatcher().dispatchMessage(form_uid, msg);
                    return;
                }

                if (!areAllFieldsValid) {
                    // show dialog: not all fields are valid
                    MessageModel msg = new MessageModel();
                    msg.setTrigger_event("showDialog");
                    getDispatcher().dispatchMessage(form_uid, msg);
                    return;
                }

                MessageModel msg = new MessageModel();
                msg.setTrigger_event("getFormData");
                msg.setExtra_info("default");
                getDispatcher().dispatchMessage(form_uid, msg);
            }

        }, navigation_bar_button_id, "onClickInterfaceGiven");
        getDispatcher().dispatchMessage(navigation_bar_id, msg);

        MessageModel listenerMessage = new MessageModel();
        listenerMessage.setTrigger_event("onUpdateListenerGiven");
        listenerMessage.setExtra_info(new com.zentetix.miacore.components.MIADataSenderTmpl1.UpdateListener() {

            @Override
            public void onUpdated(HashMap<String, Boolean> status) {
                if (status == null) return;

                // An update that lacks either key is dropped whole, so the two flags always change
                // together and keep their previous values otherwise.
                if (!status.containsKey("areRequiredFieldsValid") || !status.containsKey("areAllFieldsValid")) {
                    return;
                }

                areRequiredFieldsValid = status.get("areRequiredFieldsValid");
                areAllFieldsValid = status.get("areAllFieldsValid");
            }

        });
        // The flags can change only after the form holds this listener; until then every click
        // ends at the required-fields dialog.
        getDispatcher().dispatchMessage(form_uid, listenerMessage);
    }
}
