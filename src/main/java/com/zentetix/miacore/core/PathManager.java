/*
 * Hands out named subfolders of the app's private files and cache directories and creates any that
 * are missing each time a folder is asked for. One instance is shared. The first getInstance call
 * with a non-null context creates it, and until then the method returns null.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import java.io.File;

/**
 * The app's folders under its private storage: image cache, string cache, temporary files,
 * downloaded fonts and downloads. getInstance(null) returns the instance made earlier.
 */
public class PathManager {

	private static PathManager instance;

	private final File root;
	private final File cacheRoot;

	private PathManager(Context context) {
		root = context.getFilesDir();
		cacheRoot = context.getCacheDir();
	}

	public static synchronized PathManager getInstance(Context context) {
		if (instance == null && context != null) {
			// The application context is preferred so that the shared instance does not hold on to
			// an activity. The passed context is used only when it has no application context.
			instance = new PathManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	private static File dir(File parent, String name) {
		File f = new File(parent, name);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	public String getImgCacheDir() {
		return dir(cacheRoot, "images").getAbsolutePath();
	}

	public File getCacheDir() {
		return dir(cacheRoot, "mia_cache");
	}

	public File getCachePath(String path) {
		// A null path becomes "", which resolves to the mia_cache folder itself.
		return dir(getCacheDir(), path == null ? "" : path);
	}

	public File getCacheTmpDir() {
		return dir(cacheRoot, "tmp");
	}

	public String getFontsDir() {
		return dir(root, "fonts").getAbsolutePath();
	}

	public String getDownloadsPath(String fileName) {
		// Only the downloads folder is created here, not the file, and fileName is resolved below
		// that folder.
		return new File(dir(root, "downloads"), fileName).getAbsolutePath();
	}
}
