package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * A read-only form view: it shows its data, described by its schema, inside parentView.
 */
public abstract class BaseFormData {

    protected Activity activity;
    protected LinearLayout parentView;
    protected JSONObject dataModel;
    protected JSONObject component;

    public BaseFormData(Activity activity, LinearLayout parentView, JSONObject data, JSONObject schema) {
        this.activity = activity;
        this.parentView = parentView;
        this.dataModel = data;
        this.component = schema;
    }

    public abstract void updateView();
}
