package com.zentetix.miacore.core.imageuploader;

/**
 * Progress of a photo upload started by BaseAppActivity.takePhoto.
 */
public interface OnUploadListener {

    void onUploadStarted();

    void onUploadProgressed(int percent);

    void onUploadSuccessful();

    /**
     * The server refused the photo.
     */
    void onUploadFailed();

    /**
     * The photo could not be read or sent.
     */
    void onUploadError();
}
