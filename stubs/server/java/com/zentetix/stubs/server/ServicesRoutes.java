package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.map;
import static com.zentetix.stubs.server.Rows.s;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in answers for the services of data/services.json: the beacon log upload (storelog,
 * multipart, stored), the loyalty manager (points kept per user: the session's account, from
 * data/accounts.json sessions) and the /v3 events, tickets and attendance API (JSON objects; start
 * and limit page a list, limit 0 = all; an id may be the last path segment).
 */
final class ServicesRoutes {

    private ServicesRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("services");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().get(key);
    }

    private static StubServer.Reply error(int status, String message) {
        return StubServer.Reply.json(status, Map.of("code", String.valueOf(status), "error", Map.of("code", String.valueOf(status), "message", message)));
    }

    static void register() {
        StubServer.ROUTES.put("/v2/storelog.php", ServicesRoutes::storelog);
        StubServer.ROUTES.put("/loyalty/loyaltymanager.php", ServicesRoutes::loyalty);
        StubServer.ROUTES.put("/v3/events", r -> events(r, null));
        StubServer.ROUTES.put("/v3/tickets", r -> tickets(r, null));
        StubServer.ROUTES.put("/v3/attendance", ServicesRoutes::attendance);
        // an event or ticket id as the last path segment
        StubServer.ROUTES.put("/v3/events/*", r -> events(r, lastSegment(r)));
        StubServer.ROUTES.put("/v3/tickets/*", r -> tickets(r, lastSegment(r)));
        StubServer.ROUTES.put("/v3/events/*/*", r -> tickets(r, lastSegment(r)));
    }

    private static String lastSegment(StubServer.Req r) {
        return r.path.substring(r.path.lastIndexOf('/') + 1);
    }

    /** Multipart parts name -> text; the boundary is the body's first line. */
    private static Map<String, String> parts(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        int eol = body.indexOf("\r\n");
        if (!body.startsWith("--") || eol < 0) return out;
        String boundary = body.substring(0, eol);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            String value = part.substring(head + 4);
            out.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return out;
    }

    /** Beacon log upload: parts data (lines), scope, token, userid, timestamp; stored with its lines. */
    private static Object storelog(StubServer.Req r) throws Exception {
        if (!r.method.equals("POST")) return error(405, "POST only");
        Map<String, String> parts = parts(r.body);
        if (!parts.containsKey("data") || parts.get("scope") == null || parts.get("scope").isEmpty() || parts.get("userid") == null)
            return error(400, "data, scope and userid are required");
        Map<String, Object> log = new LinkedHashMap<>();
        for (String k : new String[]{"scope", "token", "userid", "timestamp"}) log.put(k, parts.getOrDefault(k, ""));
        log.put("lines", new ArrayList<>(List.of(parts.get("data").split("\n"))));
        list("storelog").add(log);
        return Map.of("code", "200", "stored", ((List<?>) log.get("lines")).size());
    }

    /** The account of a session token (data/accounts.json), null when the token is unknown. */
    private static String account(String token) throws Exception {
        Object sessions = map(StubServer.data("accounts")).get("sessions");
        return token.isEmpty() || !(sessions instanceof Map) ? null : (String) map(sessions).get(token);
    }

    /**
     * Loyalty: task dailyaccess (once a day per user) or trackshare (value, else the task's points);
     * the user's total and level come back in loyalty_center.
     */
    private static Object loyalty(StubServer.Req r) throws Exception {
        String user = account(r.param("token"));
        if (user == null) return Map.of("code", "401", "message", "Session expired, please log in again");
        Map<String, Object> task = map(map(db().get("loyalty_tasks")).get(r.param("task")));
        if (task == null) return Map.of("code", "400", "message", "Unknown task " + r.param("task"));
        Map<String, Object> row = map(map(db().get("loyalty")).computeIfAbsent(user, k -> new LinkedHashMap<>(Map.of("points", 0L, "history", new ArrayList<>()))));
        @SuppressWarnings("unchecked") List<Object> history = (List<Object>) row.get("history");
        String today = LocalDate.now().toString();
        long points = r.param("value").matches("\\d+(\\.\\d+)?") ? (long) Double.parseDouble(r.param("value")) : ((Number) task.get("points")).longValue();
        // The achievement sends its message URL-encoded (StringUtils.encodeUTF8) inside the form.
        String message = r.param("message").isEmpty() ? s(task, "message") : java.net.URLDecoder.decode(r.param("message"), "UTF-8");
        if (r.param("task").equals("dailyaccess")) {
            for (Object h : history) if (s(map(h), "task").equals("dailyaccess") && s(map(h), "day").equals(today)) points = 0;
            if (points == 0) message = "Daily access already counted today";
        }
        if (points > 0) {
            history.add(new LinkedHashMap<>(Map.of("task", r.param("task"), "channel", r.param("channel"), "points", points, "day", today)));
            row.put("points", ((Number) row.get("points")).longValue() + points);
        }
        long total = ((Number) row.get("points")).longValue();
        String level = "";
        for (Object l : (List<?>) db().get("loyalty_levels")) if (total >= ((Number) map(l).get("from")).longValue()) level = s(map(l), "name");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", "200");
        out.put("value", String.valueOf(points));
        out.put("message", message);
        out.put("loyalty_center", Map.of("points", String.valueOf(total), "level", level));
        return out;
    }

    /** A page of rows: start (offset) and limit (0 or absent = all). */
    private static Map<String, Object> page(StubServer.Req r, String key, List<Map<String, Object>> rows) {
        int start = r.param("start").matches("\\d+") ? Integer.parseInt(r.param("start")) : 0;
        int limit = r.param("limit").matches("\\d+") ? Integer.parseInt(r.param("limit")) : 0;
        int from = Math.min(start, rows.size()), to = limit == 0 ? rows.size() : Math.min(rows.size(), from + limit);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(key, new ArrayList<>(rows.subList(from, to)));
        out.put("start", start);
        out.put("limit", limit);
        out.put("total", rows.size());
        return out;
    }

    private static Map<String, Object> find(String key, String id) throws Exception {
        for (Map<String, Object> row : list(key)) if (s(row, "id").equals(id)) return row;
        return null;
    }

    /** On api.events.example (the tickets component's host), /v3/events[/{event}][/{ticket}] lists tickets. */
    private static Object events(StubServer.Req r, String id) throws Exception {
        if (r.host.toLowerCase().startsWith("api.events.example")) return tickets(r, id);
        if (!r.method.equals("GET")) return error(405, "GET only");
        if (id != null) return find("events", id) != null ? Map.of("event", find("events", id)) : error(404, "No event " + id);
        return page(r, "events", list("events"));
    }

    /** Tickets: one by id, or those of an event (path segment or event / event_id parameter), or all. */
    private static Object tickets(StubServer.Req r, String id) throws Exception {
        if (!r.method.equals("GET")) return error(405, "GET only");
        if (id != null && find("tickets", id) != null) return Map.of("ticket", find("tickets", id));
        String event = id != null ? id : !r.param("event").isEmpty() ? r.param("event") : r.param("event_id");
        if (!event.isEmpty() && find("events", event) == null) return error(404, "No event " + event);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> t : list("tickets")) if (event.isEmpty() || s(t, "event_id").equals(event)) rows.add(t);
        return page(r, "tickets", rows);
    }

    /**
     * Attendance: a ticket id (id or ticket, in the query, the form or a JSON body) registers its
     * holder once (404 unknown ticket, 409 already registered); without one, the registrations.
     */
    private static Object attendance(StubServer.Req r) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<>(r.params);
        if (r.body.trim().startsWith("{")) fields.putAll(map(r.json()));
        String ticketId = fields.containsKey("ticket") ? String.valueOf(fields.get("ticket")) : fields.containsKey("id") ? String.valueOf(fields.get("id")) : "";
        if (ticketId.isEmpty()) return page(r, "attendance", list("attendance"));
        Map<String, Object> ticket = find("tickets", ticketId);
        if (ticket == null) return error(404, "No ticket " + ticketId);
        for (Map<String, Object> a : list("attendance")) if (s(a, "ticket").equals(ticketId)) return error(409, "Ticket " + ticketId + " already registered");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", "at" + (list("attendance").size() + 1));
        row.put("ticket", ticketId);
        row.put("event_id", s(ticket, "event_id"));
        row.put("holder", s(ticket, "holder"));
        row.put("time", java.time.Instant.now().toString());
        list("attendance").add(row);
        return Map.of("attendance", row);
    }
}
