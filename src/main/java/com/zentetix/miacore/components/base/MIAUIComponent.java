/*
 * Adds the standard visibility and state receptors to components that have UI. Each receptor uses
 * the same string as id and name and carries the component's uid. Visibility receptors call
 * changeVisibilityOfRoot; state receptors go through transitionToState, which calls
 * setMIAUIKitState and then onMIAUIKitStateSet. The receptors are appended to
 * component.runtimeReceptors, which makeJunctionable has to have created first.
 */
package com.zentetix.miacore.components.base;

import android.view.View;

import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.utils.DataEmptiness;
import com.zentetix.miauikit.MIAUIKitViewState;

class MIAUIComponent {

    private MIABaseComponent component;

    MIAUIComponent(MIABaseComponent component) {
        this.component = component;
    }

    void addUIRuntimeReceptors() {
        // Repeats the hasUI check made by makeJunctionableAtRuntime, so any caller gets nothing
        // for headless components.
        if(!component.hasUI()) return;

        // r_show and r_hide change visibility regardless of payload.
        component.runtimeReceptors.add(new Receptor.Runtime("r_show", "r_show", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        component.changeVisibilityOfRoot(View.VISIBLE);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime("r_hide", "r_hide", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        component.changeVisibilityOfRoot(View.GONE);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime("r_hide_on", "r_hide_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        // Non-empty payload hides and empty shows, with emptiness decided by
                        // DataEmptiness; r_show_on below is the inverse.
                        if(!DataEmptiness.isEmpty(args)) {
                            component.changeVisibilityOfRoot(View.GONE);
                        } else {
                            component.changeVisibilityOfRoot(View.VISIBLE);
                        }
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime("r_show_on", "r_show_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        if(!DataEmptiness.isEmpty(args)) {
                            component.changeVisibilityOfRoot(View.VISIBLE);
                        } else {
                            component.changeVisibilityOfRoot(View.GONE);
                        }
                    }
                }));

        component.runtimeReceptors.add(new Receptor.Runtime("r_success_on", "r_success_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        // A null payload falls back to NORMAL through the two-argument overload,
                        // so r_success_on with null resets the state.
                        transitionToState(MIAUIKitViewState.SUCCESS, args);
                    }
                }));

        component.runtimeReceptors.add(new Receptor.Runtime("r_warning_on", "r_warning_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        transitionToState(MIAUIKitViewState.WARNING, args);
                    }
                }));

        component.runtimeReceptors.add(new Receptor.Runtime("r_error_on", "r_error_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        transitionToState(MIAUIKitViewState.ERROR, args);
                    }
                }));


        component.runtimeReceptors.add(new Receptor.Runtime("r_selected_on", "r_selected_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        transitionToState(MIAUIKitViewState.SELECTED, args);
                    }
                }));

        component.runtimeReceptors.add(new Receptor.Runtime("r_disabled_on", "r_disabled_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        // Passing true instead of args prevents the null fallback, so
                        // r_disabled_on and r_disabled both disable regardless of payload.
                        transitionToState(MIAUIKitViewState.DISABLED, true);
                    }
                }));

        component.runtimeReceptors.add(new Receptor.Runtime("r_disabled", "r_disabled", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        transitionToState(MIAUIKitViewState.DISABLED, true);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime("r_enabled", "r_enabled",component. onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        // r_enabled and r_enabled_on both return to NORMAL, and also ignore the
                        // payload.
                        transitionToState(MIAUIKitViewState.NORMAL, true);
                    }
                }));
        component.runtimeReceptors.add(new Receptor.Runtime("r_enabled_on", "r_enabled_on", component.onUidRequested(),
                new Receptor.Runtime.Impl() {
                    @Override
                    public void call(Object args) {
                        transitionToState(MIAUIKitViewState.NORMAL, true);
                    }
                }));
    }

    private void transitionToState(MIAUIKitViewState state, Object args, MIAUIKitViewState defaultState) {
        // A null payload replaces the requested state with defaultState; the payload is passed to
        // both calls as sender.
        if(args == null) state = defaultState;
        // The setter runs before the hook, so the hook sees the state already applied.
        component.setMIAUIKitState(state, args);
        component.onMIAUIKitStateSet(state, args);
    }

    private void transitionToState(MIAUIKitViewState state, Object args) {
        transitionToState(state, args, MIAUIKitViewState.NORMAL);
    }
}
