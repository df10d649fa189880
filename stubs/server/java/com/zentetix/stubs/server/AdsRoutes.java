package com.zentetix.stubs.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in ad server of the ad player (com.peltevel.android), from the files in data/ads/:
 * GET /ads/vast?ad=linear|menu|overlay|vpaid answers that inline VAST 2 document as text/xml;
 * GET /ads/vast?ad=wrapper&hops=N&to=NAME answers a wrapper whose VASTAdTagURI is wrapper N-1,
 * the last one pointing at ad NAME (to=refused: a port nothing listens on, a broken wrapper);
 * GET /ads/display answers a display ad that is no XML (HTML text) as text/html.
 * Every URL in the documents points back at the host the request came to. The trackers hit
 * GET /ads/track?ad=NAME&e=EVENT, counted per "NAME/EVENT"; GET /__stub/ads gives the counts
 * (cleared by /__stub/reset). A click-through opens GET /ads/landing. List answers get the app's
 * adv_settings (banner ads) from data/ads.json, see withAdvSettings.
 */
final class AdsRoutes {

    private AdsRoutes() {
    }

    private static String file(String name) throws Exception {
        return Files.readString(StubServer.DATA.resolve("ads").resolve(name));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static StubServer.Reply reply(String type, String body) {
        return new StubServer.Reply(200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pings() {
        return (Map<String, Object>) StubServer.STORE.computeIfAbsent("ads-pings", k -> new LinkedHashMap<String, Object>());
    }

    /**
     * The app's banner ads: a list answer ({data: [...]}) carries the adv_settings of data/ads.json
     * (ad server URL, banner and interstitial publisher ids), as the backend adds them for an app
     * with ads; none while that block is empty (the default; tests patch it in).
     */
    @SuppressWarnings("unchecked")
    static Object withAdvSettings(Object answer) throws Exception {
        if (!(answer instanceof Map) || !((Map<String, Object>) answer).containsKey("data")) return answer;
        Object adv = ((Map<String, Object>) StubServer.data("ads")).get("adv_settings");
        if (!(adv instanceof Map) || ((Map<String, Object>) adv).isEmpty()) return answer;
        Map<String, Object> out = new LinkedHashMap<>((Map<String, Object>) answer);
        out.put("adv_settings", adv);
        return out;
    }

    static void register() {
        StubServer.ROUTES.put("/ads/vast", r -> {
            String base = "http://" + r.host, ad = r.param("ad");
            if (!ad.matches("linear|menu|overlay|vpaid|wrapper")) {
                return new StubServer.Reply(404, "text/plain", ("no ad " + ad).getBytes(StandardCharsets.UTF_8));
            }
            String body = file(ad + ".xml"), name = ad;
            if (ad.equals("wrapper")) {
                int hops = Math.max(1, Integer.parseInt(r.param("hops").isEmpty() ? "1" : r.param("hops")));
                String to = r.param("to").isEmpty() ? "linear" : r.param("to");
                String next = hops > 1 ? base + "/ads/vast?ad=wrapper&hops=" + (hops - 1) + "&to=" + to
                        : to.equals("refused") ? "http://" + r.host.replaceAll(":\\d+$", "") + ":9/ads/vast?ad=linear"
                        : base + "/ads/vast?ad=" + to;
                name = "wrapper" + hops;
                body = body.replace("{next}", xml(next));
            }
            return reply("text/xml; charset=utf-8", body.replace("{base}", xml(base)).replace("{ad}", name));
        });
        StubServer.ROUTES.put("/ads/display", r -> reply("text/html; charset=utf-8", file("display.html").replace("{base}", "http://" + r.host)));
        StubServer.ROUTES.put("/ads/track", r -> {
            pings().merge(r.param("ad") + "/" + r.param("e"), 1, (a, b) -> ((Number) a).intValue() + 1);
            return StubServer.placeholderPng(r.path);
        });
        StubServer.ROUTES.put("/ads/landing", r -> "<html><body><h1>Spring sale</h1><p>Landing page of ad " + xml(r.param("ad")) + "</p></body></html>");
        StubServer.ROUTES.put("/__stub/ads", r -> new LinkedHashMap<>(pings()));
    }
}
