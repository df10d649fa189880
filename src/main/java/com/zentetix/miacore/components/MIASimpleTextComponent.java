/*
 * Shows one TextView whose text comes from args.text. When MIASquid recognises that text as one of
 * its expressions, the text is first resolved through MIASquid; otherwise it is shown as written.
 * It answers every message with null and reports readiness once its view has been created.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;

import org.json.JSONObject;

public class MIASimpleTextComponent extends MIABaseComponent {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        TextView tv = new TextView(getContext());
        JSONObject arguments = getComponent().optJSONObject("args");
        // optString returns an empty string when args has no text entry, so the TextView is then
        // empty.
        String text = arguments.optString("text");

        // Lookup order: MIASquid.get, then MIASquid.getContext, then the raw text. A null or empty
        // result, or the expression itself, counts as not found and moves on to the next source.
        if (MIASquid.isSquid(text)) {
            String squid = MIASquid.get(getContext(), text);
            // Because the comparison uses equalsIgnoreCase, a result that differs from the
            // expression only in letter case also counts as unresolved.
            if (squid == null || squid.length() == 0 || squid.equalsIgnoreCase(text)) {
                squid = MIASquid.getContext(getMiaBaseContainer(), text);
                if (squid != null && squid.length() > 0) {
                    tv.setText(squid);
                } else {
                    tv.setText(text);
                }
            } else {
                tv.setText(squid);
            }
        } else {
            tv.setText(text);
        }

        // Styling is applied to the TextView itself, since it is the whole view returned.
        styleComponent(tv);

        return tv;
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String trigger, String id, Object data) {
        return null;
    }
    
    @Override
    public boolean hasUI() {
        return true;
    }
}
