package com.zentetix.miacore.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

// All methods are no-ops on the supported platform versions.
public class CardViewUtils {

    /**
     * Does nothing; any view, including null, is accepted and left unchanged.
     */
    public static void fixCardViewRadiusOnPreLollipop(final View view) {
    }

    private static void fixCardViewRadiusOnPreLollipop(final ViewGroup vg) {
    }

    private static void fix(final CardView card) {
    }
}
