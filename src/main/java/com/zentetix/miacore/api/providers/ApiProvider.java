package com.zentetix.miacore.api.providers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Route;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Sends API requests on a Volley queue, and gives each endpoint its route from
 * res/raw/api_client_conf:
 * <pre>
 * { "base": "https://...", "encoding": "utf-8",
 *   "endpoints": { "events": { "path": "v3/events", "get": "qmark_implicit_query", "post": "mia.json",
 *                              "base": optional, "encoding": optional }, ... } }
 * </pre>
 */
public class ApiProvider {

    private final RequestQueue queue;
    private JSONObject conf;

    public ApiProvider(Context context) {
        this.queue = Volley.newRequestQueue(context.getApplicationContext());
        try (InputStream in = context.getResources().openRawResource(R.raw.api_client_conf)) {
            this.conf = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# api_client_conf not read : " + e);
            this.conf = new JSONObject();
        }
    }

    public void enqueue(Request request) {
        queue.add(request);
    }

    /**
     * An endpoint missing from the configuration gets the default base and its name as path.
     */
    public Route getRoute(Endpoint endpoint) {
        String name = endpoint.name().toLowerCase(Locale.ROOT);
        JSONObject route = conf.optJSONObject("endpoints") != null ? conf.optJSONObject("endpoints").optJSONObject(name) : null;
        if (route == null) {
            route = new JSONObject();
        }
        return new Route(route.optString("encoding", conf.optString("encoding", "utf-8")),
                route.optString("base", conf.optString("base", "")),
                route.optString("path", name),
                route.optString("get", null),
                route.optString("post", null));
    }
}
