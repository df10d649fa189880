/*
 * Runs one pick-and-upload cycle against a host activity. start() registers this object for
 * activity results and opens the picker. The matching result unregisters it and, when a photo came
 * back, reads the photo's bytes, passes them to the uploader and turns the returned status into
 * one listener callback. The work and post operations share the status cell, so the post step sees
 * what the work step stored.
 */
package com.zentetix.miacore.core.imageuploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zentetix.miacore.core.BaseAppActivity;
import com.zentetix.miacore.core.IoUtils;
import com.zentetix.miacore.utils.TaskBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * One photo upload: asks the picker for a photo, then sends the chosen one with the uploader,
 * reporting to the listener.
 */
public class ImageUploaderManager implements OnResultListener {

    private final BaseAppActivity activity;
    private final ImageUploader uploader;
    private final ImagePicker picker;
    private final OnUploadListener listener;

    public ImageUploaderManager(BaseAppActivity activity, ImageUploader uploader, ImagePicker picker, OnUploadListener listener) {
        this.activity = activity;
        this.uploader = uploader;
        this.picker = picker;
        this.listener = listener;
    }

    public void start() {
        // Registration comes before pick() so that the picker's result reaches this object.
        activity.addOnResultListener(this);
        picker.pick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode != ImagePicker.REQUEST_CODE) {
            return;
        }
        // Removed after the result loop has finished, which iterates the listener list.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.removeOnResultListener(ImageUploaderManager.this);
            }
        });
        // Unregistration is already posted by this point, so a cancelled pick also ends this
        // manager; start() must be called again for another try.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        listener.onUploadStarted();
        // A one-element array lets the anonymous operations write to it. It stays at -1 when
        // reading or uploading throws, and the post step reports that as an error.
        final int[] status = {-1};
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                InputStream in = null;
                try {
                    in = activity.getContentResolver().openInputStream(data.getData());
                    ByteArrayOutputStream image = new ByteArrayOutputStream();
                    // The stream is copied in 8 KB chunks, so the whole photo sits in memory
                    // before the upload.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        image.write(buffer, 0, read);
                    }
                    status[0] = uploader.upload(image.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeStream(in);
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                // For example, 201 gives progress 100 and then success, 404 or 500 give failed,
                // and an exception (status -1) gives error.
                if (status[0] < 0) {
                    listener.onUploadError();
                } else if (status[0] >= 200 && status[0] < 300) {
                    listener.onUploadProgressed(100);
                    listener.onUploadSuccessful();
                } else {
                    listener.onUploadFailed();
                }
            }
        }).build().run();
    }
}
