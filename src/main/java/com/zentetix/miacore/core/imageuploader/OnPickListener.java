package com.zentetix.miacore.core.imageuploader;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.List;

/**
 * Receives the photo chosen by a picker: the first image's file and the whole list, or null and
 * null when picking failed.
 */
public interface OnPickListener {

    void onImagePicked(File file, List<ChosenImage> images);
}
