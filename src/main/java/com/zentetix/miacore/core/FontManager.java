package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typefaces by file name, with or without extension: first the fonts the app downloaded into
 * PathManager's fonts folder, then the ones shipped in assets/fonts; the icon font falls back
 * to android-iconify's FontAwesome. An empty, unknown or "Default" name gives the system default. Loaded typefaces are kept for the process.
 */
public class FontManager {

	private static final String ICONIFY_FONT = "iconify/android-iconify-fontawesome.ttf";

	private static FontManager instance;

	private final Context context;
	private final ConcurrentHashMap<String, Typeface> fonts = new ConcurrentHashMap<String, Typeface>();

	private FontManager(Context context) {
		this.context = context;
	}

	public static synchronized FontManager getInstance(Context context) {
		if (instance == null) {
			instance = new FontManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public Typeface getFont(String name) {
		if (name == null || name.trim().length() == 0 || name.equalsIgnoreCase("Default")) {
			return Typeface.DEFAULT;
		}
		Typeface cached = fonts.get(name);
		if (cached != null) {
			return cached;
		}
		Typeface typeface = load(name.trim());
		if (typeface == null && isIconFont(name)) {
			typeface = load(ICONIFY_FONT);
		}
		if (typeface == null) {
			Logger.onChannel(Channel.DEBUG, "FontManager: no font " + name + ", using the default");
			typeface = Typeface.DEFAULT;
		}
		fonts.put(name, typeface);
		return typeface;
	}

	/** The icon font ("webFont", "FontAwesome") falls back to the FontAwesome font android-iconify ships. */
	private static boolean isIconFont(String name) {
		String base = name.trim().toLowerCase().replace(".ttf", "").replace(".otf", "");
		return base.equals("webfont") || base.equals("fontawesome");
	}

	private Typeface load(String name) {
		String[] candidates = (name.endsWith(".ttf") || name.endsWith(".otf"))
				? new String[] { name }
				: new String[] { name + ".ttf", name + ".otf", name };
		String fontsDir = PathManager.getInstance(context).getFontsDir();
		File[] downloaded = new File(fontsDir).listFiles();
		for (String candidate : candidates) {
			if (downloaded != null) {
				for (File file : downloaded) {
					if (file.getName().equalsIgnoreCase(candidate)) {
						try {
							return Typeface.createFromFile(file);
						} catch (Exception e) {
							Logger.onChannel(Channel.DEBUG, "FontManager: cannot read " + file);
						}
					}
				}
			}
			try {
				String folder = candidate.contains("/") ? candidate.substring(0, candidate.lastIndexOf('/')) : "fonts";
				String file = candidate.substring(candidate.lastIndexOf('/') + 1);
				String[] assets = context.getAssets().list(folder);
				if (assets != null) {
					for (String asset : assets) {
						if (asset.equalsIgnoreCase(file)) {
							return Typeface.createFromAsset(context.getAssets(), folder + "/" + asset);
						}
					}
				}
			} catch (Exception e) {
				Logger.onChannel(Channel.DEBUG, "FontManager: cannot read asset " + candidate);
			}
		}
		return null;
	}
}
