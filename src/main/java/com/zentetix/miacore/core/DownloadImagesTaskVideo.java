package com.zentetix.miacore.core;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The picture download of a video detail (see DownloadImagesTask).
 */
public class DownloadImagesTaskVideo extends DownloadImagesTask {

    public DownloadImagesTaskVideo(int width, Activity activity, LinearLayout progress) {
        super(width, activity, progress);
    }
}
