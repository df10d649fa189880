package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Downloads a location's header image (the URL is the target's tag) and shows it, at the given
 * width keeping its proportions, as the target's background; the progress view hides when done.
 */
public class DownloadLocationImageTask extends android.os.AsyncTask<LinearLayout, Void, Bitmap> {

    private final int width;
    private final Activity activity;
    private final LinearLayout progressBar;
    private LinearLayout target;

    public DownloadLocationImageTask(int width, Activity activity, LinearLayout progressBar) {
        this.width = width;
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    protected Bitmap doInBackground(LinearLayout... targets) {
        target = targets[0];
        Object url = target.getTag();
        return url == null ? null : ImageUtils.downloadBitmap(url.toString());
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (bitmap == null || activity.isFinishing()) {
            return;
        }
        int height = width * bitmap.getHeight() / Math.max(1, bitmap.getWidth());
        target.setBackground(new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true)));
        target.setMinimumHeight(height);
        target.setVisibility(View.VISIBLE);
    }
}
