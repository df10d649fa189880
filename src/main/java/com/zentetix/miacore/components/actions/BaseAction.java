package com.zentetix.miacore.components.actions;

import android.app.Activity;

import com.zentetix.miacore.components.listeners.DispatcherListener;

import org.json.JSONObject;

/**
 * A server-described action ({"class", "args"}) run for a component.
 */
public abstract class BaseAction {

    public interface OnActionListener {
        void onActionComplete(String response);

        void onActionFail(String error);
    }

    protected JSONObject action;
    protected Activity activity;
    protected OnActionListener onActionListener;
    protected DispatcherListener listener;

    /**
     * A null listener is replaced by one that ignores the outcome.
     */
    public BaseAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener listener) {
        this.action = action;
        this.activity = activity;
        this.onActionListener = onActionListener != null ? onActionListener : new OnActionListener() {
            @Override
            public void onActionComplete(String response) {
            }

            @Override
            public void onActionFail(String error) {
            }
        };
        this.listener = listener;
    }

    public abstract void execute();
}
