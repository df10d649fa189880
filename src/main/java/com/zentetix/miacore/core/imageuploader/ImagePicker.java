package com.zentetix.miacore.core.imageuploader;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets the user choose a photo; the choice comes back as an activity result with REQUEST_CODE.
 */
public class ImagePicker {

    public static final int REQUEST_CODE = 0x1a6e;

    private Activity activity;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    void pick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
    }
}
