package com.zentetix.miacore.input;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches the soft keyboard of an activity (the visible frame of its content shrinking) and tells
 * the listeners registered for views holding the focus when it shows, and all of them when it hides.
 */
public class MIAInputManager {

    public interface MIAInputListener {
        void onKeyboardVisibilityChanged(boolean visibility);
    }

    private final Activity activity;
    private final Map<View, MIAInputListener> listeners = new WeakHashMap<>();
    private boolean keyboardVisible = false;
    private View root;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (root == null) return;
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int screenHeight = root.getRootView().getHeight();
            // A keyboard takes more than a sixth of the screen.
            boolean visibleNow = screenHeight > 0 && (screenHeight - visible.height()) > screenHeight / 6;
            if (visibleNow == keyboardVisible) return;
            keyboardVisible = visibleNow;
            for (Map.Entry<View, MIAInputListener> entry : listeners.entrySet()) {
                if (!visibleNow || (entry.getKey() != null && entry.getKey().hasFocus()))
                    entry.getValue().onKeyboardVisibilityChanged(visibleNow);
            }
        }
    };

    public MIAInputManager(Activity activity) {
        this.activity = activity;
    }

    public void addListener(View view, MIAInputListener listener) {
        if (view == null || listener == null) return;
        listeners.put(view, listener);
    }

    public void start() {
        if (activity == null || root != null) return;
        root = activity.findViewById(android.R.id.content);
        if (root != null)
            root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void stop() {
        if (root != null)
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        root = null;
    }
}
