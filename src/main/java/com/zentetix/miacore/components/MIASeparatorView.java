/*
 * Shows a plain styled View as a separator that fills the parent's width. Its height in dp comes
 * from args.width, and the component signals that it is ready once the view exists.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.base.MIABaseComponent;

public class MIASeparatorView extends MIABaseComponent {

   View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        view = new View(getContext());
        int w = 1;


        //Width
        try{
            // The width is parsed as a float and truncated before density scaling, so "2.7"
            // becomes 2, which is 6 px at density 3. A missing or invalid value keeps 1 dp.
            w = (int)Float.parseFloat(getComponent().optJSONObject("args").optString("width"));
        }catch (Exception e){

        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)  (w * getResources().getDisplayMetrics().density));

        view.setLayoutParams(params);
        // Component style rules are applied after the layout params, so they can override the
        // colour and other attributes.
        styleComponent(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String componentName, String junctionInternalName, Object data) {
        return null;
    }
}
