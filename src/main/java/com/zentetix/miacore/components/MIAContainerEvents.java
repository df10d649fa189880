/*
 * Bridges a container to the container that nests it, without any UI of its own. The "container"
 * receptor links a MIABaseContainer and registers this object as that container's parent events,
 * so the child can call callOnData, callOnOutputData and callOnWillAppear to fire this component's
 * outward signals. Going the other way, "send_data" is passed down to the linked container's
 * resume component. Once onComponentsReady has run, every onResume asks the target uid for data.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

@Receptors({
        @Receptor({"send_data", "onSendData"}),
        @Receptor({"container", "onContainer"}),
        @Receptor({"on_will_appear", "onWillAppear"}),
        @Receptor({"unwind", "onUnwind"})
})

@Signals({
        @Signal({"on_ending", "onEnding"}),
        @Signal({"data", "onData"}),
        @Signal({"on_will_appear", "onWillAppear"}),
        @Signal({"output_data", "onOutputData"})
})
public class MIAContainerEvents extends MIABaseComponent {

    private boolean componentsReady = false;

    private MIABaseContainer miaBaseContainer = null;

    public MIAContainerEvents() {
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
        // The flag is cleared before componentIsReady so that an onResume arriving before
        // onComponentsReady sends no "dataRequested" message.
        componentsReady = false;
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the components are ready, every resume asks the target uid for data with the
        // trigger "dataRequested".
        if (componentsReady) {

            MessageModel resumeMessage = new MessageModel();
            resumeMessage.setTrigger_event("dataRequested");
            getDispatcher().dispatchMessage(onTargetUidRequested(), resumeMessage);
        }
    }

    @Override
    public void onComponentsReady() {
        componentsReady = true;
    }


    public void callOnData(Object data) {
        Logger.onChannel(Channel.DEBUG, "# container-events : data : " + (data == null ? "null" : data.toString()));
        fireSignal("onData", data);
    }

    public void callOnOutputData(Object data) {
        Logger.onChannel(Channel.DEBUG, "# container-events : output_data : " + (data == null ? "null" : data.toString()));
        fireSignal("onOutputData", data);
    }

    public void callOnWillAppear(Object data) {
        fireSignal("onWillAppear", data);
    }

    private void onSendData(Object data) {
        // the container is only known once the "container" receptor has fired
        if (miaBaseContainer == null) {
            return;
        }
        // The resume component is registered by MIAContainerResumeComponent.onCreate through
        // setContainerResume; until that runs this is null and the data is silently dropped.
        MIAContainerResumeComponent resumeComponent = miaBaseContainer.getContainerResume();
        if (resumeComponent != null) {
            resumeComponent.callOnReceiveData(data);
        }
    }

    // The old container is detached first so it no longer points back at this object. A null or
    // non-container value therefore just unlinks, leaving miaBaseContainer null.
    private void onContainer(Object data) {
        if (miaBaseContainer != null) {
            miaBaseContainer.setParentContainerEvents(null);
            miaBaseContainer = null;
        }
        if (data != null && data instanceof MIABaseContainer) {
            miaBaseContainer = (MIABaseContainer) data;
            miaBaseContainer.setParentContainerEvents(this);
        }
    }

    private void onWillAppear(Object data) {
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "onWillAppear");
    }

    private void onUnwind(Object data) {
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "onUnwind");
    }

}
