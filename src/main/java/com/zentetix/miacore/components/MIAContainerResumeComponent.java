/*
 * Passes data between a container and whatever presented or nests it, and restores a result after
 * a dismiss. At create it keeps its instance across configuration changes and registers itself as
 * its container's resume component, which MIAContainerEvents uses to deliver data. "result_send"
 * saves the data in the ObjectStore under "dismissSegueData". The next resume that follows a pause
 * reads that value back and fires on_resume if it parses into a non-empty JSON object. "send_data"
 * and "output_data" go out through the parent container events.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"container.send_data", "sendData"}),
        @Receptor({"output_data", "outputData"}),
        @Receptor({"container.result_send", "resultSend"})
})

@Signals({
        @Signal({"container.on_resume", "onResume"}),
        @Signal({"container.received_data", "onDataReceived"}),
        @Signal({"container.result_send", "onResultSend"})
})
public class MIAContainerResumeComponent extends MIABaseComponent {

    // Set true at create and on every pause, and cleared at the end of every resume, so the
    // stored-data check runs once per pause–resume cycle.
    boolean canResume = true;

    public MIAContainerResumeComponent() {
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String srcId, String action, Object data) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        getMiaBaseContainer().setContainerResume(this);
        componentIsReady();
        canResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (canResume) {
            String data;
            JSONObject object = new JSONObject();
            try {
                ObjectStore store = new ObjectStore(getContext());
                data = store.get("dismissSegueData", String.class);
                Logger.onChannel(Channel.DEBUG, "# dismissSegueData : " + data);
                // A null or empty stored value leaves object empty. A parse failure is printed and
                // also leaves it empty, so in both cases no signal fires.
                if (data != null && data.length() > 0) {
                    object = new JSONObject(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object.length() > 0) {
                fireSignal("onResume", object);
            }
        }
        canResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        canResume = true;
    }

    private void sendData(Object data) {

        callOnReceiveData(data);

        // The data is fired on this component's own received_data signal first, then forwarded
        // outward as the parent events' "data" signal.
        if (getMiaBaseContainer().getParentContainerEvents() != null) {
            MIAContainerEvents containerEvents = getMiaBaseContainer().getParentContainerEvents();
            if (containerEvents != null) {
                containerEvents.callOnData(data);
            }
        }
    }

    private void outputData(Object data) {
        // Forwarding needs both a parent container and a linked parent events object; if either is
        // missing the data goes nowhere.
        if (getMiaBaseContainer().getParent() != null) {
            MIAContainerEvents containerEvents = getMiaBaseContainer().getParentContainerEvents();
            if (containerEvents != null) {
                containerEvents.callOnOutputData(data);
            }
        }
    }

    private void resultSend(Object data) {
        // The data is kept as the result the segue that presented this container reads on return
        // (s_on_dismiss); the signal always carries null.
        ObjectStore store = new ObjectStore(getContext());
        store.store("dismissSegueData", data == null ? "" : data.toString());
        store.store("isFromDismissSegue", "true");
        fireSignal("onResultSend", null);
    }


    public void callOnReceiveData(Object data) {
        Logger.onChannel(Channel.DEBUG, "# container-resume : receive_data : " + (data == null ? "null" : data.toString()));
        fireSignal("onDataReceived", data);
    }
}
