package com.zentetix.miacore.utils;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Small UI feedback helpers.
 */
public class UXUtils {

    /**
     * Shows the message briefly at the bottom of the activity.
     */
    public static void showSimpleSnackBar(Activity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Gives the view the platform's touch ripple.
     */
    public static void rippleView(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setForeground(view.getContext().getDrawable(value.resourceId));
    }
}
