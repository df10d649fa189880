/*
 * Builds a child container on demand and hands it to other components. At create it reads
 * controller_class, instance_id, build_args and context from the component's "args", and the
 * instance and context receptors can change the last two later. "load" creates the child either as
 * a plain component container configured from build_args or from the navigation intent of an
 * instance id, adds it to the host container, and fires did_load. "emit" merges the context into
 * the child's context manager and fires the container signal. On components ready, and on any
 * "emit" trigger message, the current controller is sent with trigger "notify" to the target uid.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.ConfigurationUtils;

import org.json.JSONObject;

@Receptors({
        @Receptor({"container_loader.instance", "loaderInstance"}),
        @Receptor({"container_loader.context", "loaderContext"}),
        @Receptor({"container_loader.load", "loaderLoad"}),
        @Receptor({"container_loader.emit", "loaderEmit"})
})

@Signals({
        @Signal({"container_loader.did_load", "onDidLoad"}),
        @Signal({"container_loader.container", "onContainer"})
})
public class MIAContainerLoader extends MIABaseComponent {

    private String instanceId;

    private JSONObject buildArgs;

    private JSONObject context;

    private MIABaseContainer controller;

    private String controllerClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each read is wrapped because a missing "args" makes optJSONObject return null and the
        // chained call throw. optString gives "" when the key is absent, but optJSONObject gives
        // null without throwing, so buildArgs and context can still be null here.
        try {
            controllerClass = getComponent().optJSONObject("args").optString("controller_class");
        } catch (Exception e) {
            controllerClass = "";
        }

        try {
            instanceId = getComponent().optJSONObject("args").optString("instance_id");
        } catch (Exception e) {
            instanceId = "";
        }

        try {
            buildArgs = getComponent().optJSONObject("args").optJSONObject("build_args");
        } catch (Exception e) {
            buildArgs = new JSONObject();
        }

        try {
            context = getComponent().optJSONObject("args").optJSONObject("context");
        } catch (Exception e) {
            context = new JSONObject();
        }

        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String srcId, String action, Object data) {

        // Data that is not a MessageModel is replaced by a fresh empty model before its trigger
        // event is checked.
        MessageModel messageModel = data instanceof MessageModel ? (MessageModel) data : new MessageModel();
        if (messageModel.getTrigger_event().equalsIgnoreCase("emit")) {
            MessageModel incomingMessage = new MessageModel();
            incomingMessage.setTrigger_event("notify");
            incomingMessage.setMessage(controller);
            incomingMessage.setSender_component_id(getComponent().optString("uid"));
            getDispatcher().dispatchMessage(onTargetUidRequested(), incomingMessage);
        }

        return null;
    }

    // The controller is sent as it stands at this moment, which is null if loaderLoad has not yet
    // run.
    @Override
    public void onComponentsReady() {
        MessageModel loaderResponse = new MessageModel();
        loaderResponse.setTrigger_event("notify");
        loaderResponse.setMessage(controller);
        loaderResponse.setSender_component_id(getComponent().optString("uid"));

        getDispatcher().dispatchMessage(onTargetUidRequested(), loaderResponse);
    }

    private void loadContainer() {
        // Matching ignores case, so "componentcontainer" also selects this branch. The instance id
        // is derived from the parent: a parent instance "home" and uid "loader1" give
        // "home_childof_loader1".
        if (controllerClass.equalsIgnoreCase("MIAComponentContainer") ||
                controllerClass.equalsIgnoreCase("ComponentContainer")) {
            controller = MIABaseContainer.newInstance();
            controller.setParent(getMiaBaseContainer());
            controller.setConfiguration(buildArgs);
            controller.setInstanceId(getMiaBaseContainer().getInstanceId() + "_childof_" + getComponent().optString("uid"));
            getMiaBaseContainer().addChild(controller);
        } else {
            // Without an instance id, or when no intent resolves for it, no container is built and
            // controller keeps its previous value, possibly null.
            if (!instanceId.equalsIgnoreCase("")) {
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
                if (intent != null) {
                    controller = MIABaseContainer.newInstance();
                    controller.setParent(getMiaBaseContainer());
                    controller.setConfiguration(ConfigurationUtils.getConfiguration(intent, getContext()));
                    controller.setInstanceId(instanceId);
                    getMiaBaseContainer().addChild(controller);
                }
            }
        }
    }

    private void loaderInstance(Object data) {
        if (data != null) {
            // Any non-null value is turned into text by concatenation, so an Integer 5 becomes
            // "5".
            instanceId = "" + data;
        }
    }

    private void loaderContext(Object data) {
        // Data is taken only when no context came from the args or an earlier call. An existing
        // context is kept; an empty object is used only when there is none.
        if (context == null && data != null && data instanceof JSONObject) {
            context = (JSONObject) data;
            return;
        }
        if (context == null) {
            context = new JSONObject();
        }
    }

    private void loaderLoad(Object data) {
        loadContainer();
        // The signal fires even when loadContainer built nothing, carrying null or the previously
        // loaded controller.
        fireSignal("onDidLoad", controller);
    }

    private void loaderEmit(Object data) {
        // Nothing is emitted until loaderLoad has made a controller. Context entries are merged
        // into any existing manager.
        if (controller == null) {
            return;
        }
        ContextManager contextManager = controller.getContextManager();
        if (contextManager == null) {
            contextManager = new ContextManager();
        }
        if (context != null) {
            contextManager.addAll(context);
        }
        controller.setContextManager(contextManager);
        fireSignal("onContainer", controller);
    }
}
