/*
 * Base type for a native control hosted by a component: the constructor keeps the view's settings,
 * callback data and dispatcher for subclasses, which supply the view, styling, message handling
 * and the lifecycle hooks the host drives.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;

import org.json.JSONObject;

/**
 * A native control (button, search box) shown by the ui_control component.
 */
public abstract class UIControl {

    protected Context context;
    protected JSONObject ui_view_properties;
    protected UIActions uiActions;
    protected String ui_view_name;
    protected String use_callback_id;
    protected JSONObject callback_actions;
    protected MIADispatcher dispatcher;
    /**
     * The hosting component's description.
     */
    protected JSONObject component;

    public UIControl(Context context, JSONObject ui_view_properties, UIActions uiActions, String ui_view_name,
                     String use_callback_id, JSONObject callback_actions, MIADispatcher dispatcher) {
        this.context = context;
        // Null properties become an empty object, so subclasses can read options without a null
        // check; the other arguments are kept as given, null included.
        this.ui_view_properties = ui_view_properties != null ? ui_view_properties : new JSONObject();
        this.uiActions = uiActions;
        this.ui_view_name = ui_view_name;
        this.use_callback_id = use_callback_id;
        this.callback_actions = callback_actions;
        this.dispatcher = dispatcher;
    }

    public void setComponent(JSONObject component) {
        // Set apart from the constructor, so component stays null until the host calls this.
        this.component = component;
    }

    public abstract View getView();

    public abstract void styleView(MIABaseComponent component);

    public abstract Object onMessageRecived(String messageID, String messageText, Object messageData);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();
}
