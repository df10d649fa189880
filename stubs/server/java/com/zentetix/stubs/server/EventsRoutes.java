package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.s;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in answers for events (getevents), news (getnews, and its location filters on the other
 * host: filter_type=locations) and categories (getcategories), from data/events.json. Lists filter
 * by category_id, category (name), childrens_of (a parent category), location_id and, for events,
 * request_type (current/today, future/future_events, past against date); pages of 10 with a next
 * URL, then EOF.
 * uniqid asks for one item (its detail).
 */
final class EventsRoutes {

    private EventsRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("events");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().get(key);
    }

    static void register() {
        StubServer.ROUTES.put("/getevents.php", r -> {
            Map<String, Object> out = items(r, "events");
            if (r.param("uniqid").isEmpty()) out.put("settings", db().get("events_settings"));
            return out;
        });
        StubServer.ROUTES.put("/getnews.php", r -> {
            if (r.param("filter_type").equals("locations")) return newsLocations();
            return items(r, "news");
        });
        StubServer.ROUTES.put("/getcategories.php", EventsRoutes::categories);
    }

    /** One item by uniqid (an error when unknown), or a filtered page of rows. */
    private static Map<String, Object> items(StubServer.Req r, String table) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!r.param("uniqid").isEmpty()) {
            for (Map<String, Object> item : list(table)) {
                if (s(item, "uniqueid").equals(r.param("uniqid"))) {
                    Map<String, Object> detail = new LinkedHashMap<>(item);
                    detail.put("comments", Json.write(comments(table, s(item, "uniqueid"))));
                    return detail;
                }
            }
            out.put("error", Map.of("code", "404", "message", "Not found: " + r.param("uniqid")));
            return out;
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> item : list(table)) {
            if (matches(r, item)) {
                Map<String, Object> row = new LinkedHashMap<>(item);
                row.remove("gallerypreview");
                row.remove("forms");
                rows.add(row);
            }
        }
        return Rows.page(r, rows, r.host.startsWith("api.builder.") ? "http://" : "https://");
    }

    private static boolean matches(StubServer.Req r, Map<String, Object> item) throws Exception {
        if (!Rows.inCategoryAndLocation(r, item)) return false;
        if (!r.param("childrens_of").isEmpty() && !under(s(item, "category_id"), r.param("childrens_of"))) return false;
        String type = r.param("request_type").toLowerCase();
        if (type.isEmpty() || s(item, "date").isEmpty()) return true;
        LocalDate day = r.param("date").matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(r.param("date")) : LocalDate.now();
        LocalDate start = LocalDate.parse(s(item, "date").substring(0, 10));
        LocalDate stop = s(item, "date_stop").isEmpty() ? start : LocalDate.parse(s(item, "date_stop").substring(0, 10));
        switch (type) {
            case "today": case "current": case "occurrent": return !start.isAfter(day) && !stop.isBefore(day);
            case "future": case "future_events": return start.isAfter(day);
            case "past": return stop.isBefore(day);
            default: return true;
        }
    }

    /** Whether the category is the parent or lies below it in the category tree. */
    private static boolean under(String categoryId, String parentId) throws Exception {
        Set<String> seen = new LinkedHashSet<>();
        for (String id = categoryId; !id.isEmpty() && !id.equals("0") && seen.add(id); ) {
            if (id.equals(parentId)) return true;
            String up = "";
            for (Map<String, Object> c : list("categories")) if (s(c, "uniqueid").equals(id)) up = s(c, "parent_id");
            id = up;
        }
        return false;
    }

    /**
     * The comments block of a detail (the comments stand-in's store, data/gallery.json): the
     * count of threads on the item and the newest one.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> comments(String section, String contentId) throws Exception {
        Map<String, Object> gallery = (Map<String, Object>) StubServer.data("gallery");
        Map<String, Object> sessions = (Map<String, Object>) gallery.get("sessions");
        Map<String, Object> last = null;
        int count = 0;
        for (Map<String, Object> c : (List<Map<String, Object>>) gallery.get("comments")) {
            if (s(c, "section").equals(section) && s(c, "contentid").equals(contentId) && s(c, "thread_id").equals(s(c, "uniqueid"))) {
                count++;
                last = c;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("count", String.valueOf(count));
        out.put("next", "https://api.appbuilder.example/v2/comments/getcomments.php?section=" + section + "&instance=0&contentid=" + contentId);
        out.put("data", new ArrayList<>());
        if (last != null) {
            Object author = sessions.get(s(last, "token"));
            Map<String, Object> comment = new LinkedHashMap<>();
            comment.put("uniqueid", s(last, "uniqueid"));
            comment.put("text", s(last, "text"));
            comment.put("name", author == null ? "" : s((Map<String, Object>) author, "name"));
            comment.put("picture", author == null ? "" : s((Map<String, Object>) author, "picture"));
            comment.put("thread_id", s(last, "thread_id"));
            comment.put("time_ago", "");
            out.put("last_comment", comment);
        }
        return out;
    }

    /** The locations news can be filtered by: {data:[{location_id, name}]}. */
    private static Map<String, Object> newsLocations() throws Exception {
        Set<String> used = new LinkedHashSet<>();
        for (Map<String, Object> n : list("news")) used.add(s(n, "location_id"));
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> l : list("locations")) {
            if (used.contains(s(l, "location_id"))) data.add(Map.of("location_id", s(l, "location_id"), "name", s(l, "name")));
        }
        return Map.of("data", data);
    }

    /** The categories of a component under parent_id, icons written as JSON escapes (\\uf0xx) as the app reads them. */
    private static Object categories(StubServer.Req r) throws Exception {
        String parent = r.param("parent_id").isEmpty() ? "0" : r.param("parent_id");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> c : list("categories")) {
            if (s(c, "component").equals(r.param("component")) && s(c, "parent_id").equals(parent)) {
                Map<String, Object> row = new LinkedHashMap<>(c);
                if (!r.param("hasicon").equals("1")) row.remove("icon");
                rows.add(row);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", rows);
        out.put("next", "EOF");
        out.put("deleted", new ArrayList<>());
        StringBuilder json = new StringBuilder();
        for (char ch : Json.write(out).toCharArray()) {
            if (ch >= 0xE000 && ch <= 0xF8FF) json.append(String.format("\\u%04x", (int) ch));
            else json.append(ch);
        }
        return new StubServer.Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
