package com.zentetix.miacore.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Localisation of texts that come from the settings or components: a text is looked up as a
 * string resource.
 */
public class StringUtils {

    /**
     * The resource name for a text: lowercase, every run of other characters than letters and
     * digits turned into "_" ("Our News!" gives "our_news_").
     */
    public static String normalizeForLocalization(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    /**
     * The text encoded for a URL query (UTF-8).
     */
    public static String encodeUTF8(String text) {
        try {
            return java.net.URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The string resource named after the normalised text, or the text itself when there is none
     * (callers set the result as a label directly).
     */
    public static String localize(Context context, String text) {
        int id = context.getResources().getIdentifier(normalizeForLocalization(text), "string", context.getPackageName());
        return id == 0 ? text : context.getString(id);
    }

    /**
     * The string resource named exactly text, or the text itself.
     */
    public static String localizeRaw(Context context, String text) {
        return Utils.getLocalizedString(text, context);
    }
}
