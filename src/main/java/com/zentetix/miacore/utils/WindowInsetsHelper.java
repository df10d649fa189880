/*
 * Helpers that make an activity draw behind the system bars and then pad chosen views by the
 * system bar insets, so their content stays clear of those bars. setupEdgeToEdge changes the
 * window flags. Each apply method installs an insets listener on one view, replacing any listener
 * that view already had. It then posts a request so the insets are dispatched to that listener.
 * Every method returns early on null input and prints and swallows any exception.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zentetix.miacore.R;

public class WindowInsetsHelper {

    /**
     * Turns off decor fitting so content is laid out under the status and navigation bars. The
     * translucent flags are cleared first so they do not override the bar backgrounds.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window paint those backgrounds itself.
     */
    public static void setupEdgeToEdge(Activity activity) {
        if (activity == null) return;

        // Skip setup if the activity extends ZenteTixActivity
        Class<?> clazz = activity.getClass();
        // Matches by simple name only, up to Object, so any class called ZenteTixActivity in any
        // package, the activity's own class included, skips setup.
        while (clazz != null) {
            if (clazz.getSimpleName().equals("ZenteTixActivity")) {
                return; // Don't apply if extending ZenteTixActivity
            }
            clazz = clazz.getSuperclass();
        }

        try {
            Window window = activity.getWindow();

            // Clear any existing translucent flags
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // Add flags for edge-to-edge
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Enable edge-to-edge
            WindowCompat.setDecorFitsSystemWindows(window, false);

            // For API 29+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Stops the system from adding its own contrast scrim behind the status bar. The
                // method only exists from API 29, hence the version check.
                window.setStatusBarContrastEnforced(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the top padding with the system bar top inset rather than adding to it, so the
     * value is the same on every dispatch. With a 63 px status bar, the top padding becomes 63
     * whatever the layout set.
     */
    public static void applyTopInsetPadding(View view, String tag) {
        if (view == null) return;

        try {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());

                // Insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            });

            // Request apply immediately
            view.post(() -> ViewCompat.requestApplyInsets(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the top variant, but only the bottom padding is overwritten. For example, a 48 px
     * navigation bar gives a bottom padding of 48.
     */
    public static void applyBottomInsetPadding(View view, String tag) {
        if (view == null) return;

        try {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);

                return windowInsets;
            });

            // Request apply immediately
            view.post(() -> ViewCompat.requestApplyInsets(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyAllInsetsPadding(View view, String tag) {
        if (view == null) return;

        try {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // All four paddings are overwritten, so any padding from the layout is discarded.
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                return windowInsets;
            });

            // Request apply immediately
            view.post(() -> ViewCompat.requestApplyInsets(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads the top like applyTopInsetPadding and also gives the view a background whose top strip
     * is coloured under the status bar.
     */
    public static void applyTopInsetPaddingWithStatusBarBackground(View view, Activity activity, String tag) {
        if (view == null || activity == null) return;

        try {
            // Resolved once, outside the listener, and captured by it for every dispatch.
            int statusBarColor = ContextCompat.getColor(activity, R.color.zentetix_color_primary_dark);

            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Create a layer drawable with status bar background
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                        new ColorDrawable(statusBarColor),
                        new ColorDrawable(activity.getResources().getColor(android.R.color.white))
                });
                // Layer 0 fills the whole view with the dark colour, and layer 1 (white) starts
                // insets.top below the top. With a 72 px inset, the top 72 px show dark and the
                // rest white.
                layerDrawable.setLayerInset(1, 0, insets.top, 0, 0);

                // A new drawable replaces any existing background on every dispatch.
                v.setBackground(layerDrawable);
                v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());

                return windowInsets;
            });

            // Request apply immediately
            view.post(() -> ViewCompat.requestApplyInsets(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
