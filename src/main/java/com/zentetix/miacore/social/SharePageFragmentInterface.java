package com.zentetix.miacore.social;

import android.content.pm.ResolveInfo;

/**
 * What a page of the share panel tells the panel.
 */
public interface SharePageFragmentInterface {

    void onFragmentLoaded();

    void onIntentClicked(ResolveInfo resolveInfo);
}
