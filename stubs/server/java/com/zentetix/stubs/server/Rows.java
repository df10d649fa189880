package com.zentetix.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the routes share on the rows of data/*.json: typed access to a row's values, and the
 * pages of 10 that the list calls answer.
 */
final class Rows {
    static final int PAGE = 10;

    private Rows() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static String s(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    /** A copy of the row whose uniqueid the request's uniqid names, or a not-found error. */
    static Map<String, Object> byUniqid(StubServer.Req r, List<Map<String, Object>> rows) {
        for (Map<String, Object> item : rows) {
            if (s(item, "uniqueid").equals(r.param("uniqid"))) return new LinkedHashMap<>(item);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", Map.of("code", "404", "message", "Not found: " + r.param("uniqid")));
        return out;
    }

    /** Whether the row passes the request's category_id, category (name) and location_id filters. */
    static boolean inCategoryAndLocation(StubServer.Req r, Map<String, Object> item) {
        if (!r.param("category_id").isEmpty() && !s(item, "category_id").equals(r.param("category_id"))) return false;
        if (!r.param("category").isEmpty() && !s(item, "category").equalsIgnoreCase(r.param("category"))) return false;
        return r.param("location_id").isEmpty() || s(item, "location_id").equals(r.param("location_id"));
    }

    /**
     * The request's page ("page", from 1) of rows as "data", the next page's URL (scheme, then the
     * request's host, path and query) or EOF as "next", and no "deleted" rows.
     */
    static Map<String, Object> page(StubServer.Req r, List<?> rows, String scheme) {
        Map<String, Object> out = new LinkedHashMap<>();
        int page = r.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.param("page"))) : 1;
        out.put("data", new ArrayList<>(rows.subList(Math.min(rows.size(), (page - 1) * PAGE), Math.min(rows.size(), page * PAGE))));
        String query = r.query == null ? "" : r.query.replaceAll("(^|&)page=[^&]*", "");
        out.put("next", page * PAGE < rows.size() ? scheme + r.host + r.path + "?" + query + "&page=" + (page + 1) : "EOF");
        out.put("deleted", new ArrayList<>());
        return out;
    }
}
