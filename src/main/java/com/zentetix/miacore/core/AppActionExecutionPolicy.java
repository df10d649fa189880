/*
 * Allows an action only when its rules' app_rule.app_id equals, ignoring case, this app's user_id
 * string resource.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;

public class AppActionExecutionPolicy extends ActionExecutionPolicy {

    private String user_id;

    public AppActionExecutionPolicy(Context context, LinkedTreeMap<String, Object> rules) {
        super(context);
        this.user_id = "";
        try {
            // Null rules give ""; a missing app_rule throws and is caught, keeping ""; a missing
            // app_id gives null, which canExecute rejects.
            this.user_id = rules != null ? (String) ((LinkedTreeMap) rules.get("app_rule")).get("app_id") : "";
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean canExecute() {
        return (this.user_id != null && this.user_id.compareToIgnoreCase(context.getResources().getString(R.string.user_id))==0);
    }

}
