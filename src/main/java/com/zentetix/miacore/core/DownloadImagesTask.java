/*
 * Fetches one bitmap in the background and applies it to a single image view on the main thread.
 * doInBackground records the view, takes its tag as the URL and decodes the body that
 * HTTPConnection returns. onPostExecute then hides the progress layout. It either hides the view
 * when nothing was decoded, or sets the bitmap, resizes the layout to the requested width and
 * shows the view.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * Downloads the picture whose URL is the image view's tag and shows it at the given width
 * (height kept in proportion), hiding the progress layout; with no picture both are hidden.
 */
public class DownloadImagesTask extends android.os.AsyncTask<ImageView, Void, Bitmap> {
    private final int width;
    private final Activity activity;
    private final LinearLayout progress;
    /**
     * Set in doInBackground and read in onPostExecute, so each execution of the task serves
     * exactly one view.
     */
    private ImageView imageView;

    public DownloadImagesTask(int width, Activity activity, LinearLayout progress) {
        this.width = width;
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    protected Bitmap doInBackground(ImageView... views) {
        imageView = views[0];
        Object url = imageView.getTag();
        if (url == null) return null;
        HTTPResponse response = new HTTPConnection().doGet(url.toString());
        try (InputStream in = response.getInputStream()) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progress != null) progress.setVisibility(View.GONE);
        // The progress layout is hidden before this check, so it disappears even when the activity
        // is finishing and the view is left untouched.
        if (imageView == null || activity.isFinishing()) return;
        if (bitmap == null) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setImageBitmap(bitmap);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null && width > 0 && bitmap.getWidth() > 0) {
            params.width = width;
            // Integer arithmetic keeps the aspect ratio: width 600 on a 400x300 bitmap gives
            // 600*300/400 = 450. The guard above keeps a zero bitmap width from reaching the
            // division.
            params.height = width * bitmap.getHeight() / bitmap.getWidth();
            imageView.setLayoutParams(params);
        }
        imageView.setVisibility(View.VISIBLE);
    }
}
