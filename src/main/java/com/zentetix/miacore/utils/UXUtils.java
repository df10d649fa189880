package com.zentetix.miacore.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
     * A list of options to pick from, under a two-line title.
     */
    public static void showListDialog(Activity activity, String title, String subtitle, CharSequence[] options, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(subtitle == null || subtitle.isEmpty() ? title : title + "\n" + subtitle)
                .setItems(options, listener)
                .show();
    }

    /**
     * A message with an OK button.
     */
    public static void showOkDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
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
