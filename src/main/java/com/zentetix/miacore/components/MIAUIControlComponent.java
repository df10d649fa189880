package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.uicontrol.MIAUIButton;
import com.zentetix.miacore.components.uicontrol.MIAUISearchView;
import com.zentetix.miacore.components.uicontrol.UIActions;
import com.zentetix.miacore.components.uicontrol.UIControl;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a native control: args.ui_view_identifier "mia.ui.search_view" or
 * "mia.ui.search_view_tmpl1" a search box, anything else a button; args.ui_view_properties,
 * ui_view_name, use_callback_id and callback_actions configure it. The control's events fire as
 * signals of the same name; a search sends {ui_view_name: text} with onEditingDidEndOnExit.
 */
@Signals({
        @Signal({"onTouchUpInside", "onTouchUpInside"}),
        @Signal({"onAnyTouchEvent", "onAnyTouchEvent"}),
        @Signal({"onAnyEvent", "onAnyEvent"}),
        @Signal({"onAnyEditingEvent", "onAnyEditingEvent"}),
        @Signal({"onEditingChanged", "onEditingChanged"}),
        @Signal({"onEditingDidBegin", "onEditingDidBegin"}),
        @Signal({"onEditingDidEnd", "onEditingDidEnd"}),
        @Signal({"onEditingDidEndOnExit", "onEditingDidEndOnExit"})
})
public class MIAUIControlComponent extends MIABaseComponent implements UIActions {

    private UIControl control;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JSONObject args = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        String identifier = args.optString("ui_view_identifier");
        if (identifier.equalsIgnoreCase("mia.ui.search_view") || identifier.equalsIgnoreCase("mia.ui.search_view_tmpl1")) {
            control = new MIAUISearchView(getContext(), args.optJSONObject("ui_view_properties"), this, args.optString("ui_view_name"),
                    args.optString("use_callback_id"), args.optJSONObject("callback_actions"), getDispatcher());
        } else {
            control = new MIAUIButton(getContext(), args.optJSONObject("ui_view_properties"), this, args.optString("ui_view_name"),
                    args.optString("use_callback_id"), args.optJSONObject("callback_actions"), getDispatcher());
        }
        control.setComponent(getComponent());
        View view = control.getView();
        return view != null ? view : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        control.styleView(this);
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (control != null) control.onResume();
    }

    @Override
    public void onPause() {
        if (control != null) control.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (control != null) control.onDestroy();
        super.onDestroy();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object data) {
        return control != null ? control.onMessageRecived(uid, name, data) : null;
    }

    @Override
    public void uiOnClicked(View view) {
    }

    @Override
    public void fireEvent(String event, Object data) {
        fireSignal(event, data);
    }

    @Override
    public boolean uiOnEditorAction(TextView view, int actionId, KeyEvent event) {
        JSONObject value = new JSONObject();
        try {
            value.put(getComponent().optJSONObject("args").optString("ui_view_name"), view.getText().toString());
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        fireSignal("onEditingDidEndOnExit", value);
        return true;
    }
}
