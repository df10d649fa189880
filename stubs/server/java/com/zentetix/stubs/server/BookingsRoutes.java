package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.list;
import static com.zentetix.stubs.server.Rows.map;
import static com.zentetix.stubs.server.Rows.s;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in answers for the class planner of the clubs, from data/bookings.json: getplanner (a
 * location's classes of a weekday, 0 = Sunday, or one class's detail with uniqid), bookingprovider
 * (bookitem, enqueueitem, canceluserreservation, canceluserfromqueue, checkin), getuserbookings,
 * getsimplebookinglog, getbookedusers and getcourses. The user is the one whose session the
 * token (or In4You in4u_token) names; places, queues and check-ins change in memory. A class has
 * capacity places; a booking frees a place, a cancelled one gives it to the first in the queue.
 */
final class BookingsRoutes {

    private BookingsRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("bookings");
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(Map<String, Object> m, String key) {
        return (List<String>) m.computeIfAbsent(key, k -> new ArrayList<String>());
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    /** The user id of the session the request's token names, or null. */
    private static String user(StubServer.Req r) throws Exception {
        Map<String, Object> accounts = map(StubServer.data("accounts"));
        if (!r.param("token").isEmpty() && accounts.get("sessions") != null) {
            Object u = map(accounts.get("sessions")).get(r.param("token"));
            if (u != null) return String.valueOf(u);
        }
        if (!r.param("in4u_token").isEmpty() && accounts.get("in4you_sessions") != null) {
            Object u = map(accounts.get("in4you_sessions")).get(r.param("in4u_token"));
            if (u != null) return String.valueOf(u);
        }
        return null;
    }

    private static Map<String, Object> cls(String id) throws Exception {
        for (Map<String, Object> c : list(db(), "classes")) if (s(c, "uniqueid").equals(id)) return c;
        return null;
    }

    /** Who is booked, queued and checked in on a class. */
    private static Map<String, Object> state(String id) throws Exception {
        return map(map(db().computeIfAbsent("bookings", k -> new LinkedHashMap<>())).computeIfAbsent(id, k -> new LinkedHashMap<>()));
    }

    private static int capacity(Map<String, Object> c) {
        return c.get("capacity") == null ? 0 : ((Number) c.get("capacity")).intValue();
    }

    /** The class's next date, today included. */
    private static LocalDate date(Map<String, Object> c) {
        LocalDate today = LocalDate.now();
        int weekday = Integer.parseInt(s(c, "weekday")), todayWeekday = today.getDayOfWeek().getValue() % 7;
        return today.plusDays((weekday - todayWeekday + 7) % 7);
    }

    private static Map<String, Object> options(Map<String, Object> c, String user) throws Exception {
        Map<String, Object> st = state(s(c, "uniqueid"));
        List<String> booked = ids(st, "booked"), queue = ids(st, "queue"), in = ids(st, "checked_in");
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("available", String.valueOf(Math.max(0, capacity(c) - booked.size())));
        o.put("booked", String.valueOf(booked.size()));
        o.put("queue", String.valueOf(queue.size()));
        o.put("booking_id", s(c, "uniqueid"));
        o.put("closed", s(c, "closed"));
        o.put("user_status", user == null ? "" : booked.contains(user) ? "booked" : queue.contains(user) ? "enqueued" : "available");
        o.put("checked_in", user != null && in.contains(user) ? "1" : "0");
        o.put("user_can_checkin", user != null && booked.contains(user) && date(c).equals(LocalDate.now()) ? "1" : "0");
        o.put("show_booking_list", booked.isEmpty() ? "0" : "1");
        if (!s(c, "opens_at").isEmpty()
                && LocalDateTime.parse(s(c, "opens_at"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).isAfter(LocalDateTime.now())) {
            o.put("status", "NOT_ALREADY_OPEN");
            o.put("status_value", s(c, "opens_at"));
        }
        return o;
    }

    /** A class as a list row: its fields, then is_bookable and booking_options. */
    private static Map<String, Object> row(Map<String, Object> c, String user) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"uniqueid", "name", "hour", "hour_stop", "area", "image", "color", "weekday"}) out.put(k, s(c, k));
        out.put("date", date(c).toString());
        out.put("is_bookable", s(c, "is_bookable"));
        if (s(c, "is_bookable").equals("1")) out.put("booking_options", options(c, user));
        return out;
    }

    private static Object planner(StubServer.Req r) throws Exception {
        String user = user(r);
        if (!r.param("uniqid").isEmpty()) {
            Map<String, Object> c = cls(r.param("uniqid"));
            if (c == null) return error("404", "No class " + r.param("uniqid"));
            Map<String, Object> out = row(c, user);
            out.remove("booking_options");
            for (String k : new String[]{"text", "phone", "sms", "email"}) if (c.containsKey(k)) out.put(k, s(c, k));
            out.put("location_name", locationName(s(c, "location_id")));
            if (s(c, "is_bookable").equals("1")) {
                Map<String, Object> o = options(c, user);
                out.put("booking_options", o);
                int place = user == null ? -1 : ids(state(s(c, "uniqueid")), "queue").indexOf(user);
                out.put("queue_position", place < 0 ? "" : String.valueOf(place));
            }
            out.put("trainers", c.getOrDefault("trainers", List.of()));
            List<Map<String, Object>> slots = new ArrayList<>();
            for (Map<String, Object> other : list(db(), "classes")) {
                if (s(other, "name").equals(s(c, "name")) && s(other, "location_id").equals(s(c, "location_id"))) {
                    slots.add(Map.of("uniqueid", s(other, "uniqueid"), "weekday", s(other, "weekday"), "hour", s(other, "hour"),
                            "hour_stop", s(other, "hour_stop"), "area", s(other, "area")));
                }
            }
            out.put("activities", slots);
            out.put("gallerypreview", c.getOrDefault("gallerypreview", List.of()));
            return out;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : list(db(), "classes")) {
            if (s(c, "location_id").equals(r.param("location_id")) && s(c, "weekday").equals(r.param("week_day"))) rows.add(row(c, user));
        }
        rows.sort(Comparator.comparing(m -> String.valueOf(m.get("hour"))));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", rows);
        out.put("rules", db().getOrDefault("rules", Map.of()));
        out.put("next", "EOF");
        out.put("deleted", List.of());
        return out;
    }

    private static String locationName(String id) throws Exception {
        for (Map<String, Object> l : list(map(StubServer.data("locations")), "locations")) if (s(l, "uniqueid").equals(id)) return s(l, "name");
        return "";
    }

    /** The counts after an action, in the provider's data answer. */
    private static Map<String, Object> done(Map<String, Object> c, String message) throws Exception {
        Map<String, Object> o = options(c, null), data = new LinkedHashMap<>();
        data.put("reservation_count", o.get("booked"));
        data.put("queue_count", o.get("queue"));
        data.put("available_units", o.get("available"));
        data.put("is_bookable", s(c, "is_bookable"));
        data.put("published", "1");
        if (message != null) {
            data.put("code", "200");
            data.put("message", message);
        }
        return Map.of("status", "success", "data", data);
    }

    private static Object provider(StubServer.Req r) throws Exception {
        String user = user(r);
        if (user == null) return error("401", "Log in to book a class");
        Map<String, Object> c = cls(r.param("booking_id"));
        if (c == null || !s(c, "is_bookable").equals("1")) return error("404", "This class takes no bookings");
        Map<String, Object> st = state(s(c, "uniqueid"));
        List<String> booked = ids(st, "booked"), queue = ids(st, "queue");
        switch (r.param("task")) {
            case "bookitem":
            case "enqueueitem":
                if (s(c, "closed").equals("1") || options(c, user).containsKey("status")) return error("120", "Bookings are closed for this class");
                if (booked.contains(user) || queue.contains(user)) return error("108", "You already have a place in this class");
                if (r.param("task").equals("bookitem")) {
                    if (booked.size() >= capacity(c)) return error("110", "The class is full");
                    booked.add(user);
                } else {
                    if (booked.size() < capacity(c)) return error("110", "Places are still free: book one");
                    queue.add(user);
                }
                return done(c, null);
            case "canceluserreservation":
                if (!booked.remove(user)) return error("404", "You have no booking in this class");
                ids(st, "checked_in").remove(user);
                if (!queue.isEmpty()) booked.add(queue.remove(0));
                return done(c, null);
            case "canceluserfromqueue":
                if (!queue.remove(user)) return error("404", "You are not in the queue of this class");
                return done(c, null);
            case "checkin":
                if (!booked.contains(user) || !date(c).equals(LocalDate.now())) return error("130", "Check-in is open on the day of the class to booked users");
                if (r.param("lat").isEmpty() || r.param("lng").isEmpty()) return error("131", "Your position is needed to check in");
                if (!ids(st, "checked_in").contains(user)) ids(st, "checked_in").add(user);
                return done(c, "You are checked in");
            default:
                return error("400", "Unknown task " + r.param("task"));
        }
    }

    /** The user's bookings and queue places from the date on. */
    private static Object userBookings(StubServer.Req r) throws Exception {
        String user = user(r);
        if (user == null) return error("401", "Log in to see your bookings");
        LocalDate from = r.param("date").isEmpty() ? LocalDate.now() : LocalDate.parse(r.param("date"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : list(db(), "classes")) {
            Map<String, Object> st = state(s(c, "uniqueid"));
            String status = ids(st, "booked").contains(user) ? "booked" : ids(st, "queue").contains(user) ? "enqueued" : null;
            if (status == null || date(c).isBefore(from)) continue;
            Map<String, Object> row = row(c, user);
            row.remove("booking_options");
            row.put("uniqid", s(c, "uniqueid"));
            row.put("user_status", status);
            rows.add(row);
        }
        rows.sort(Comparator.comparing((Map<String, Object> m) -> String.valueOf(m.get("date"))).thenComparing(m -> String.valueOf(m.get("hour"))));
        return Map.of("data", rows, "next", "EOF", "deleted", List.of());
    }

    static void register() {
        StubServer.ROUTES.put("/getplanner.php", BookingsRoutes::planner);
        StubServer.ROUTES.put("/bookingprovider.php", BookingsRoutes::provider);
        StubServer.ROUTES.put("/getuserbookings.php", BookingsRoutes::userBookings);

        // The booking log of the token's user, newest first.
        StubServer.ROUTES.put("/getsimplebookinglog.php", r -> {
            String user = user(r);
            if (user == null) return error("401", "Log in to see your requests");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> l : list(db(), "log")) {
                if (s(l, "user").equals(user)) {
                    Map<String, Object> row = new LinkedHashMap<>(l);
                    row.remove("user");
                    rows.add(row);
                }
            }
            rows.sort(Comparator.comparing((Map<String, Object> m) -> String.valueOf(m.get("date"))).reversed());
            return Map.of("data", rows, "next", "EOF");
        });

        // The users booked on a class (instance_id), with the accounts' names.
        StubServer.ROUTES.put("/getbookedusers.php", r -> {
            if (user(r) == null) return error("401", "Log in to see who is booked");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String id : ids(state(r.param("instance_id")), "booked")) {
                for (Map<String, Object> u : list(map(StubServer.data("accounts")), "users")) {
                    if (s(u, "uniqid").equals(id)) rows.add(Map.of("uniqueid", id, "name", s(u, "name") + " " + s(u, "surname"), "image_url", s(u, "image_url")));
                }
            }
            return Map.of("data", rows, "next", "EOF");
        });

        // Courses: all, a location's (location_id), or one course's detail (uniqid).
        StubServer.ROUTES.put("/getcourses.php", r -> {
            if (!r.param("uniqid").isEmpty()) {
                for (Map<String, Object> c : list(db(), "courses")) if (s(c, "uniqueid").equals(r.param("uniqid"))) return new LinkedHashMap<>(c);
                return error("404", "No course " + r.param("uniqid"));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> c : list(db(), "courses")) {
                if (!r.param("location_id").isEmpty() && !s(c, "location_id").equals(r.param("location_id"))) continue;
                Map<String, Object> row = new LinkedHashMap<>();
                for (String k : new String[]{"uniqueid", "name", "image", "location_id", "location_name"}) row.put(k, s(c, k));
                rows.add(row);
            }
            return Map.of("data", rows, "next", "EOF", "deleted", List.of());
        });
    }
}
