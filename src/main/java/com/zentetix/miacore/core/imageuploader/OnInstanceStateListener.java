package com.zentetix.miacore.core.imageuploader;

import android.os.Bundle;

/**
 * Saves and restores its state with the screen it is registered on.
 */
public interface OnInstanceStateListener {

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);
}
