package com.zentetix.miacore.api.content;

import android.content.Context;

import com.zentetix.miacore.components.MIASquid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * URL helpers for api.core.Request, and $mia resolution of header/argument objects.
 */
public class ApiUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}/]*\\}");

    /**
     * The query parameters of a URL, in order ("a/b?k=1&m=2" gives {k=1, m=2}); a new map the
     * caller may change.
     */
    public static Map<String, String> getParamsFromFullUrl(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int mark = url != null ? url.indexOf('?') : -1;
        if (mark >= 0) {
            for (String pair : url.substring(mark + 1).split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    /**
     * The URL without its query ("a/b?k=1" gives "a/b").
     */
    public static String getEndpointFromFullUrl(String url) {
        if (url == null) {
            return "";
        }
        int mark = url.indexOf('?');
        return mark >= 0 ? url.substring(0, mark) : url;
    }

    /**
     * The {name} placeholders of a URL, in order ("v3/events/{event}/tickets" gives "{event}").
     */
    public static Iterable<String> getPlaceholdersFromEndpoint(String url) {
        List<String> placeholders = new ArrayList<>();
        if (url != null) {
            Matcher matcher = PLACEHOLDER.matcher(url);
            while (matcher.find()) {
                placeholders.add(matcher.group());
            }
        }
        return placeholders;
    }

    /**
     * A copy of the object whose "$mia..." string values are resolved through MIASquid (an
     * expression that resolves to nothing is kept). Null gives an empty object.
     */
    public static JSONObject squidResolve(Context context, JSONObject object) {
        JSONObject resolved = new JSONObject();
        if (object == null) {
            return resolved;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            try {
                if (value instanceof String && MIASquid.isSquid((String) value)) {
                    String squid = MIASquid.get(context, (String) value);
                    resolved.put(key, squid != null ? squid : value);
                } else {
                    resolved.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resolved;
    }
}
