package com.zentetix.miacore.core;

/**
 * A gallery page told when it becomes the shown one or stops being it.
 */
public interface MIAGalleryItemListener {

	void onVisibilityChanged(boolean visible);
}
