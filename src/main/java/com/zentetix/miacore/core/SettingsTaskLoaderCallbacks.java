package com.zentetix.miacore.core;

/**
 * Called on the main thread once SettingsTaskLoader has filled IPConstants (from the backend or,
 * when it is unreachable, from the stored copy).
 */
public interface SettingsTaskLoaderCallbacks {

    void onSettingsTaskLoaded();
}
