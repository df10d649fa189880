package com.zentetix.miacore.core.imageuploader;

import android.content.Intent;

/**
 * Receives the activity results of the screen it is registered on.
 */
public interface OnResultListener {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
