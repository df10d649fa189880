package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The tab bar's TabHost. A tab change made through the host (its tab widget) tells the
 * OnBeforeTabChangedListener first; setCurrentTabForced, used by the bottom navigation, switches
 * without asking it.
 */
public class MIATabHost extends TabHost {

    public interface OnBeforeTabChangedListener {
        void onBeforeTabChanged(int tabIndex);
    }

    private OnBeforeTabChangedListener onBeforeTabChangedListener;

    public MIATabHost(Context context) {
        super(context);
    }

    public MIATabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBeforeTabChangedListener(OnBeforeTabChangedListener listener) {
        this.onBeforeTabChangedListener = listener;
    }

    @Override
    public void setCurrentTab(int index) {
        if (onBeforeTabChangedListener != null) {
            onBeforeTabChangedListener.onBeforeTabChanged(index);
        }
        super.setCurrentTab(index);
    }

    public void setCurrentTabForced(int index) {
        super.setCurrentTab(index);
    }
}
