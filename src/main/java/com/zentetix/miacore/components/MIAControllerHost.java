/*
 * Shows a child container fragment inside a full-size FrameLayout. A "notify" message carrying a
 * MIABaseContainer, such as the one MIAContainerLoader sends, is presented when it comes from a
 * new sender. A repeat from the same sender only re-enables and resumes the container already
 * shown. Receptors can present a container directly, replace the shown container's context, or
 * pass data to the host's own container. Activity results are forwarded to the shown container.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"controller_host.present", "hostPresent"}),
        @Receptor({"controller_host.set_context", "hostSetContext"}),
        @Receptor({"controller_host.send_data", "hostSendData"})
})
@Signals({
        @Signal({"controller_host.did_present", "onDidPresent"}),
        @Signal({"controller_host.did_dismiss", "onDidDismiss"})
})
public class MIAControllerHost extends MIABaseComponent {

    // Sender id of the last presented notify, used to tell a repeat from a new controller.
    private String lastIdReceived = null;
    private FrameLayout frameLayout;
    private MIABaseContainer miaBaseContainer = null;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String srcId, String action, Object data) {
        MessageModel messageModel = new MessageModel();

        if (data instanceof MessageModel) {
            messageModel = (MessageModel) data;
        }

        if (messageModel.getTrigger_event().equalsIgnoreCase("notify") && messageModel.getMessage() != null) {
            if (messageModel.getMessage() instanceof MIABaseContainer) {
                // Example: loader "l1" notifies twice; the first message presents its container
                // and the second only resumes it. A notify from "l2" replaces the shown container.
                if (lastIdReceived != null && lastIdReceived.equalsIgnoreCase(messageModel.getSender_component_id())) {
                    if (miaBaseContainer != null) {
                        miaBaseContainer.setEnabled(true);
                        miaBaseContainer.onResume();
                    }
                } else {
                    lastIdReceived = messageModel.getSender_component_id();
                    presentNewController(messageModel.getMessage());
                }
            }
        }

        return null;
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        frameLayout = new FrameLayout(getContext());
        // The transaction in presentNewController uses this id as its target, so presenting needs
        // onCreateView to have run first; before that frameLayout is null.
        frameLayout.setId(R.id.controller_host);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (frameLayout != null) {
            return frameLayout;
        }
        return new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is signalled only after the view exists, so notifies arriving through
        // onComponentsReady find a layout to present into.
        componentIsReady();
    }

    private void presentNewController(Object o) {
        if (o != null && o instanceof MIABaseContainer) {
            miaBaseContainer = (MIABaseContainer) o;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The instance id is used as the fragment tag. executePendingTransactions runs the
            // replace right away, so the container is attached before setEnabled and onResume are
            // called on it.
            transaction.replace(frameLayout.getId(), miaBaseContainer, miaBaseContainer.getInstanceId()).commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
            miaBaseContainer.setEnabled(true);
            miaBaseContainer.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (miaBaseContainer != null) {
            miaBaseContainer.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hostPresent(Object data) {
        presentNewController(data);
    }

    private void hostSetContext(Object data) {
        if (data != null && data instanceof JSONObject) {
            if (miaBaseContainer != null) {
                // The whole context manager is replaced, unlike MIAContainerLoader, which merges
                // into the existing one. The call is ignored while nothing is presented.
                ContextManager contextManager = new ContextManager((JSONObject) data);
                miaBaseContainer.setContextManager(contextManager);
            }
        }
    }

    private void hostSendData(Object data) {
        // This sends the data to the container that holds this host, not to the presented child.
        getMiaBaseContainer().callOnReceiveData(data);
    }
}
