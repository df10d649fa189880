package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.s;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in answers for locations (getlocations) and points of interest (getpoi) from
 * data/locations.json, and for the reverse-geocoding server (maps/api/geocode/json) from its
 * table of places. Lists filter by category_id, category (name) and childrens_of; with a position
 * (lat/lng other than 0) each row gets its distance in km and the nearest come first; pages of 10
 * with a next URL, then EOF. uniqid asks for one item (its detail). The Edilab club list
 * (getlocations on api.vendor.example) stays the accounts stand-in's.
 */
final class LocationsRoutes {
    /** The geocoder names a place when the position is this close to it. */
    private static final double PLACE_RADIUS_KM = 1.0;

    private LocationsRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) ((Map<String, Object>) StubServer.data("locations")).get(key);
    }

    static void register() {
        StubServer.Route edilab = StubServer.ROUTES.get("/v2/getlocations.php");
        StubServer.ROUTES.put("/v2/getlocations.php", r -> edilab != null && r.host.startsWith("api.vendor.") ? edilab.handle(r) : items(r, "locations"));
        StubServer.ROUTES.put("/getlocations.php", r -> items(r, "locations"));
        StubServer.ROUTES.put("/getpoi.php", r -> items(r, "pois"));
        StubServer.ROUTES.put("/maps/api/geocode/json", LocationsRoutes::geocode);
    }

    private static Map<String, Object> items(StubServer.Req r, String table) throws Exception {
        if (!r.param("uniqid").isEmpty()) return Rows.byUniqid(r, list(table));
        double lat = number(r.param("lat")), lng = number(r.param("lng"));
        boolean located = lat != 0 || lng != 0;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> item : list(table)) {
            if (!r.param("category_id").isEmpty() && !s(item, "category_id").equals(r.param("category_id"))) continue;
            if (!r.param("childrens_of").isEmpty() && !s(item, "category_id").equals(r.param("childrens_of"))) continue;
            if (!r.param("category").isEmpty() && !s(item, "category").equalsIgnoreCase(r.param("category"))) continue;
            Map<String, Object> row = new LinkedHashMap<>(item);
            row.remove("gallerypreview");
            row.remove("text");
            row.put("distance", located ? String.format(Locale.US, "%.2f", km(lat, lng, number(s(item, "lat")), number(s(item, "lng")))) : "0");
            rows.add(row);
        }
        if (located) rows.sort(Comparator.comparingDouble(row -> number(s(row, "distance"))));
        return Rows.page(r, rows, "http://");
    }

    /** Google's geocode answer: the nearest known place within the radius of latlng=lat,lng. */
    private static Object geocode(StubServer.Req r) throws Exception {
        String[] latlng = r.param("latlng").split(",");
        if (latlng.length != 2) return Map.of("results", List.of(), "status", "INVALID_REQUEST");
        double lat = number(latlng[0]), lng = number(latlng[1]);
        Map<String, Object> nearest = null;
        double best = PLACE_RADIUS_KM;
        for (Map<String, Object> place : list("places")) {
            double d = km(lat, lng, number(s(place, "lat")), number(s(place, "lng")));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        if (nearest == null) return Map.of("results", List.of(), "status", "ZERO_RESULTS");
        return Map.of("results", List.of(Map.of("formatted_address", s(nearest, "formatted_address"))), "status", "OK");
    }

    private static double number(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
