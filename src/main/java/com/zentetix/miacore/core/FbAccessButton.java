package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Facebook access button of the account screen.
 */
public class FbAccessButton extends Button {

    public FbAccessButton(Context context) {
        super(context);
    }

    public FbAccessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
