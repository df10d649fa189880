/*
 * Shows a LazyImageView styled from the component's rules and signals that it is ready once the
 * view is created. The component ignores every message it receives and takes no action when the
 * other components are ready.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.LazyImageView;

public class MIASimpleImageComponent extends MIABaseComponent{

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LazyImageView image = new LazyImageView(this.getContext());
        styleComponent(image);

        return image;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is signalled only after the view exists.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String componentName, String junctionInternalName, Object data) {
        return null;
    }
}
