package com.zentetix.miacore.components.uicontrol;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * What a UI control tells the component that hosts it.
 */
public interface UIActions {

    void uiOnClicked(View view);

    void fireEvent(String event, Object data);

    boolean uiOnEditorAction(TextView view, int actionId, KeyEvent event);
}
