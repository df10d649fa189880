package com.zentetix.miacore.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The language the app runs in: the device's first configured locale.
 */
public class LocaleUtils {

    private static LocaleUtils instance;

    public static LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Makes the locale the default for formatting in this process.
     */
    public void setLocale(Locale locale) {
        Locale.setDefault(locale);
    }
}
