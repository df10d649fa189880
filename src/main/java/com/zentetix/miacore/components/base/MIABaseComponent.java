/*
 * Abstract Fragment base for components described by a JSON object whose uid, name, target_uid,
 * parent_uid and args drive identity, styling and wiring. The host supplies context, description,
 * rules, dispatcher and container through setters, and later methods read them from fields.
 * makeJunctionable turns the @Signals and @Receptors annotations into runtime lists; fireSignal
 * looks a signal up by name and calls each receptor linked to it, and receptors invoke the
 * annotated method reflectively only while the container is enabled. Styling applies base rules
 * and then per-uid rules from args, visibility changes run on the UI thread, and readiness is
 * reported to the dispatcher by uid.
 */
package com.zentetix.miacore.components.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.UIListener;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.Junctionable;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MIABaseComponent extends Fragment implements ComponentListener, UIListener, Junctionable {

    /**
     * JSON description of this component; the source of its uid, name, target_uid, parent_uid and
     * args.
     */
    private JSONObject component;
    /**
     * Base style rules, applied before the per-uid styles found in args.
     */
    private JSONObject rules;
    private Context context;
    private MIADispatcher dispatcher;
    private MIABaseContainer miaBaseContainer;
    private View rootView;
    /**
     * Created lazily and reused by every visibility change; each call only updates its visibility
     * value.
     */
    private VisibilityRunnable visibilityRunnable;
    /**
     * Built by makeJunctionable and null before it runs; MIAUIComponent appends UI receptors to
     * runtimeReceptors afterwards.
     */
    protected ArrayList<Signal.Runtime> runtimeSignals;
    protected ArrayList<Receptor.Runtime> runtimeReceptors;

    //region UI

    public abstract boolean hasUI();

    /**
     * Root size captured on the first pre-draw; zero until then.
     */
    protected int width;
    protected int height;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // addPreDrawListener dereferences rootView, so setRootView has to be called before the
        // view is created.
        addPreDrawListener();
    }

    @Override
    public void onFirstTimeVisible() {
        // Read on the first pre-draw, when layout has already given the root its size.
        width = rootView.getWidth();
        height = rootView.getHeight();
    }

    @Override
    public void onFirstTimeGone() {
        // A root that starts GONE reports readiness to the dispatcher at once.
        componentIsReady();
    }

    public void addPreDrawListener() {
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener inside its own callback makes it run once; returning true
                // lets the draw proceed.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                MIABaseComponent.this.onFirstTimeVisible();

                return true;
            }
        };
        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        // Checked right after registering, so a hidden root is handled immediately.
        if(rootView.getVisibility() == View.GONE) {
            onFirstTimeGone();
        }
    }

    /**
     * Hook for subclasses; also called again by onEnabledFromPagedNavigation.
     */
    public void onComponentsReady() {}

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    //endregion UI

    //region Setters

    public void setContext(Context context) {
        this.context = context;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }

    public void setDispatcher(MIADispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setMiaBaseContainer(MIABaseContainer component) {
        this.miaBaseContainer = component;
    }

    //endregion Setters

    //region Getters

    public Context getContext() {
        return context;
    }

    public JSONObject getComponent() {
        return component;
    }

    public JSONObject getRules() {
        return rules;
    }

    public MIADispatcher getDispatcher() {
        return dispatcher;
    }

    public MIABaseContainer getMiaBaseContainer() {
        return miaBaseContainer;
    }

    //endregion Getters

    //region Dispatcher

    protected void makeDispatchable() {
        // Registration uses uid, name and target uid from the description; without a dispatcher
        // the component stays unregistered.
        if(dispatcher == null) return;
        dispatcher.registerComponent(onUidRequested(), onNameRequested(), onTargetUidRequested(), this);
    }

    public void componentIsReady() {
        if(dispatcher == null) return;
        // Reports by uid and dereferences component, so the description must be set before this
        // runs.
        dispatcher.onComponentReady(component.optString("uid"));
    }

    //endregion Dispatcher

    //region Styles

    /**
     * Apply the styles to the view(s)
     *
     * @param view root view
     */
    public void styleComponent(View view) {
        if(view ==  null) return;
        // Base rules go first so that the matching per-uid rules below are applied after them.
        styleComponentFromRules(view, rules);
        try {
            // Expected shape is args.styles[] with items[] of {id, rules}; only items whose id
            // equals the uid case-insensitively are applied, and any missing level throws and ends
            // the loop via the catch.
            JSONArray styles = component.optJSONObject("args").optJSONArray("styles");
            if (styles != null) {
                for (int i = 0; i < styles.length(); i++) {
                    JSONArray items = styles.optJSONObject(i).optJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        if(items.optJSONObject(j).optString("id").equalsIgnoreCase(component.optString("uid")))
                            styleComponentFromRules(view, items.optJSONObject(j).optJSONObject("rules"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void styleComponentFromRules(View view, JSONObject styles) {
        try {
            // Each key names a view tag; the value is the style object for that view.
            Iterator<String> it = styles.keys();
            while (it.hasNext()) {
                String viewId = it.next();
                JSONObject ruleStyles = styles.optJSONObject(viewId);
                // "#" targets the child tagged "rootView" when there is one, else the given view
                // itself.
                if (viewId != null && viewId.compareToIgnoreCase("#") == 0) {
                    if(view.findViewWithTag("rootView") != null)
                        MIAStyler.bindStyle(getActivity(), view.findViewWithTag("rootView"), ruleStyles);
                    else
                        MIAStyler.bindStyle(getActivity(), view, ruleStyles);
                } else {
                    View targetView = view.findViewWithTag(viewId);
                    // findViewWithTag compares tags with equals, so this fallback adds a
                    // case-insensitive match against the root's own String tag.
                    if(targetView == null) { //The root view isn't tagged with the uid.
                        if (view.getTag() instanceof String && view.getTag().toString().equalsIgnoreCase(viewId)) {
                            targetView = view;
                        }
                    }
                    MIAStyler.bindStyle(getActivity(), targetView, ruleStyles);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion Styles

    //region Visibility

    public void changeVisibilityOfRoot(int visibility) {
        // The runnable is bound to the container present on first use.
        if(visibilityRunnable == null)
            visibilityRunnable = new VisibilityRunnable(getMiaBaseContainer());
        visibilityRunnable.setVisibility(visibility);
        // The change is dropped when there is no activity or it is finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(visibilityRunnable);
    }

    private class VisibilityRunnable implements Runnable {
        ComponentsVisibilityListener componentsListener;
        int visibility;
        VisibilityRunnable(ComponentsVisibilityListener componentsListener) {
            this.componentsListener = componentsListener;
        }

        void setVisibility(int visibility) {
            this.visibility = visibility;
        }

        /**
         * Sets the root's visibility first, then tells the container so it can react to the new
         * state.
         */
        public void run() {
            if(rootView != null)
                MIABaseComponent.this.rootView.setVisibility(visibility);
            if(componentsListener != null)
                componentsListener.onComponentVisibilityChanged(MIABaseComponent.this);
        }
    }

    //endregion Visibility

    //region System

    /**
     * Called when the component is enabled again from a paged navigation, so that it can show its latest changes.
     */
    public void onEnabledFromPagedNavigation() {
        // Reruns onComponentsReady so a component returning from paged navigation can refresh.
        onComponentsReady();
    }

    //endregion System

    //region String

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        // Example: name "list", uid "c1" and no target give "{name:list, uid:c1, target_uid:}".
        stringBuilder.append("name:" + onNameRequested() + ", uid:" + onUidRequested() + ", target_uid:" + onTargetUidRequested());
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    //endregion String

    //region Keyboard Handler

    public void registerMIAInputListenerForView(View viewToListenTo) {
        try {
            // optString returns "" when the key is absent, so a listener is added only when a mode
            // is configured; any failure is ignored.
            final String soft_input_mode = getComponent().optJSONObject("args").optString("soft_input_mode");
            if(soft_input_mode != null && !soft_input_mode.equalsIgnoreCase(""))
                getMiaBaseContainer().getMIAInputManager().addListener(viewToListenTo, new MIAInputManager.MIAInputListener() {
                    @Override
                    public void onKeyboardVisibilityChanged(boolean visibility) {
                        // Keyboard shown with "adjustResize" switches to resize; keyboard hidden
                        // always switches to pan; shown with another mode leaves the window
                        // unchanged.
                        if (visibility && soft_input_mode.equalsIgnoreCase("adjustResize")) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else if(!visibility)
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                });

        } catch (Exception ignored) {}
    }

    //endregion Keyboard Handler

    //region Junction

    public ArrayList<Receptor.Runtime> getRuntimeReceptors() {
        return runtimeReceptors;
    }

    public ArrayList<Signal.Runtime> getRuntimeSignals() {
        return runtimeSignals;
    }

    //endregion Junction

    //region Junctionable Impl

    /**
     * Builds the signals and receptors from the annotations of the instance.
     * Once the method returns they can be accessed through: [runtimeSignals] and [runtimeReceptors].
     */
    @Override
    public void makeJunctionable(Object instance) {
        // Both lists are reset before the early return, so a component with junctions disabled has
        // empty lists rather than null.
        runtimeSignals = new ArrayList<>();
        runtimeReceptors = new ArrayList<>();

        if(shouldDisableJunctions()) return;

        Signals signals = instance.getClass().getAnnotation(Signals.class);
        if(signals != null) {
            for(Signal signal : signals.value()) {
                // value()[0] is the id and value()[1] the name; {"s_result", "result"} gives id
                // s_result, found by fireSignal("result").
                runtimeSignals.add(new Signal.Runtime(signal.value()[0],
                        signal.value()[1]));
            }
        }
        Receptors receptors = instance.getClass().getAnnotation(Receptors.class);
        if(receptors != null) {
            for(final Receptor receptor : receptors.value()) {
                //The method of this component's class that implements the receptor.
                try {
                    // Finds a one-Object-parameter method named by value()[1]; getDeclaredMethod
                    // searches only the runtime class, including private methods, which is why
                    // setAccessible is needed. A lookup failure skips just that receptor.
                    final Method method = getClass().getDeclaredMethod(receptor.value()[1], Object.class);
                    method.setAccessible(true);
                    runtimeReceptors.add(new Receptor.Runtime(receptor.value()[0],
                            receptor.value()[1],
                            onUidRequested(),
                            new Receptor.Runtime.Impl() {
                                @Override
                                public void call(Object args) {
                                    // Calls arriving while the container is disabled are dropped
                                    // without invoking the method.
                                    if(!getMiaBaseContainer().isEnabled()) {
                                        return;
                                    }
                                    try {
                                        // Exceptions from the receptor method are printed and do
                                        // not reach the caller.
                                        method.invoke(instance, args);
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Junction concepts are applied at runtime depending on the component's implementation.
     */
    @Override
    public void makeJunctionableAtRuntime(Object instance) {
        // UI receptors are appended after the annotation receptors, so makeJunctionable has to run
        // first.
        if(hasUI()) {
            new MIAUIComponent(this).addUIRuntimeReceptors();
        }
    }

    /**
     * This method disables the junctions for a component.
     * This means that Signals and Receptors of the component won't be available.
     * @return true when the component has a target uid.
     */
    @Override
    public boolean shouldDisableJunctions() {
        // Any non-empty target_uid disables junctions for this component.
        return onTargetUidRequested().length() > 0;
    }

    @Override
    public void fireSignal(String name, @Nullable Object args) {
        // Signal names match case-insensitively; an unknown name does nothing.
        Signal.Runtime signalRuntime = getSignalExplByName(name);
        if(signalRuntime == null) return;
        try {
            // Receptors are called synchronously, in list order, on the caller's thread; one that
            // throws stops the rest because the loop sits inside this try.
            for(Receptor.Runtime receptorRuntime : signalRuntime.getReceptorsRuntime()) {
                if(receptorRuntime == null) continue;
                try {
                    // Logging is wrapped separately so a failure there does not stop delivery.
                    Logger.onChannel(Channel.DEBUG,
                            "JUNCTION: " + getMiaBaseContainer().getInstanceId() + ": " + onUidRequested() + "." + signalRuntime.getId() + " -> " + receptorRuntime.getUid() + "." + receptorRuntime.getId());
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
                receptorRuntime.getImpl().call(args);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * @param id signal id.
     * @return [Signal.Runtime] that describes the signal or [null] in case the signal hasn't been found or [id] is [null].
     */
    @Override
    public Signal.Runtime getSignalExplById(String id) {
        if(id == null) return null;
        if(runtimeSignals == null) return null;
        // Lookups compare case-insensitively and return the first match in list order.
        for(Signal.Runtime runtime : runtimeSignals) if(runtime.getId() != null && runtime.getId().equalsIgnoreCase(id)) {
            return runtime;
        }
        return null;
    }

    /**
     * @param name signal name.
     * @return [Signal.Runtime] that describes the signal or [null] in case the signal hasn't been found or [name] is [null].
     */
    @Override
    public Signal.Runtime getSignalExplByName(String name) {
        if(name == null) return null;
        if(runtimeSignals == null) return null;
        for(Signal.Runtime runtime : runtimeSignals) if(runtime.getName() != null && runtime.getName().equalsIgnoreCase(name)) {
            return runtime;
        }
        return null;
    }

    /**
     * @param id receptor id.
     * @return [Receptor.Runtime] that describes the receptor or [null] in case the receptor hasn't been found or [id] is [null].
     */
    @Override
    public Receptor.Runtime getReceptorExplById(String id) {
        if(id == null) return null;
        if(runtimeReceptors == null) return null;
        for(Receptor.Runtime runtime : runtimeReceptors) if(runtime.getId() != null && runtime.getId().equalsIgnoreCase(id)) {
            return runtime;
        }
        return null;
    }

    /**
     * @param name receptor name.
     * @return [Receptor.Runtime] that describes the receptor or [null] in case the receptor hasn't been found or [name] is [null].
     */
    @Override
    public Receptor.Runtime getReceptorExplByName(String name) {
        if(name == null) return null;
        if(runtimeReceptors == null) return null;
        for(Receptor.Runtime runtime : runtimeReceptors) if(runtime.getName() != null && runtime.getName().equalsIgnoreCase(name)) {
            return runtime;
        }
        return null;
    }

    @Override
    public String onNameRequested() {
        // Each identity getter turns any JSON value into its string form and returns "" when the
        // key is missing or there is no description.
        return component != null && component.has("name") && component.opt("name") != null?"" + component.opt("name"):"";
    }

    @Override
    public String onUidRequested() {
        return component != null && component.has("uid") && component.opt("uid") != null?"" + component.opt("uid"):"";
    }

    @Override
    public String onParentUidRequested() {
        return component != null && component.has("parent_uid") && component.opt("parent_uid") != null?"" + component.opt("parent_uid"):"";
    }

    @Override
    public String onTargetUidRequested() {
        return component != null && component.has("target_uid") && component.opt("target_uid") != null?"" + component.opt("target_uid"):"";
    }

    // region Hierarchy

    @Override
    public void onFetchChildComponents() {
        // For each child entry whose uid resolves to a live component in the container, records
        // this component's uid as its parent.
        if(component != null && component.optJSONArray("components") != null) {
            for(int i = 0; i < component.optJSONArray("components").length(); i++) {
                JSONObject cmp = component.optJSONArray("components").optJSONObject(i);
                MIABaseComponent componentInstance;
                if(cmp != null && cmp.opt("uid") != null && (componentInstance = getMiaBaseContainer().getComponentById("" + cmp.opt("uid"))) != null)
                    componentInstance.onSetParentComponentUID(this.onUidRequested());
            }
        }
    }

    @Override
    public void onSetParentComponentUID(String uid) {
        if(uid == null) return;
        // A missing description is created here so the parent uid is still recorded.
        if(this.component == null) this.component = new JSONObject();

        try {
            this.component.put("parent_uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // endregion Hierarchy

    //region On* Overidables

    /**
     * Overriding this gives the component the opportunity of changing the style of the component.
     * Text of a label, icon of an image etc.
     */
    public void onMIAUIKitStateSet(MIAUIKitViewState state, Object sender) {
    }

    /**
     * Custom implementations can set styles directly to entire components without knowing the details.
     */
    public void setMIAUIKitState(MIAUIKitViewState state, Object sender) {}

    //endregion On* Overridables

}
