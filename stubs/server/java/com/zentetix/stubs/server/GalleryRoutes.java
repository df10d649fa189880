package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.map;
import static com.zentetix.stubs.server.Rows.s;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in answers for photo galleries (getgalleries), videos (getvideos), user comments
 * (getcomments / postcomment: post, reply, delete, report, recipient), server forms (getform and
 * its post_url sendform) and the biography (getbiography), from data/gallery.json. Comments
 * and form submissions change the data in memory.
 */
final class GalleryRoutes {
    private static final int PAGE = 10;

    private GalleryRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("gallery");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().get(key);
    }

    static void register() {
        // Photos of one gallery: [{image, name, caption}], [] for an unknown id.
        StubServer.ROUTES.put("/getgalleries.php", r -> {
            List<Object> photos = new ArrayList<>();
            for (Map<String, Object> g : list("galleries")) {
                if (s(g, "uniqid").equals(r.param("uniqid"))) photos.addAll((List<Object>) g.get("photos"));
            }
            return photos;
        });

        // One video as a detail object (the fields, gallerypreview, products), {} when not found.
        StubServer.ROUTES.put("/getvideos.php", r -> {
            for (Map<String, Object> v : list("videos")) {
                if (s(v, "uniqueid").equals(r.param("uniqid"))
                        && (r.param("gid").isEmpty() || s(v, "gid").equals(r.param("gid")))) {
                    Map<String, Object> out = new LinkedHashMap<>(v);
                    out.put("gallerypreview", new ArrayList<>());
                    out.put("products", Map.of("data", new ArrayList<>()));
                    // the detail carries its last comment (the comments of section gallery_videos)
                    out.put("comments", comments("gallery_videos", s(v, "uniqueid"), "", "1", "1", r.param("token"), r.param("userid")));
                    return out;
                }
            }
            return new LinkedHashMap<>();
        });

        StubServer.ROUTES.put("/getcomments.php", GalleryRoutes::comments);
        StubServer.ROUTES.put("/postcomment.php", GalleryRoutes::postComment);

        // The form of the request type; 404 when there is none.
        StubServer.ROUTES.put("/getform.php", r -> {
            Object form = map(db().get("forms")).get(r.param("request_type"));
            if (form == null) return StubServer.Reply.json(404, Map.of("code", 404, "message", "no form " + r.param("request_type")));
            Map<String, Object> out = new LinkedHashMap<>(map(form));
            out.put("request_type", r.param("request_type"));
            return out;
        });

        // A form submission: every required field filled, a valid e-mail -> 200; else 201.
        StubServer.ROUTES.put("/sendform.php", r -> {
            Object form = map(db().get("forms")).get(r.param("request_type"));
            if (form == null) return Map.of("code", 201, "message", "Unknown form");
            for (Object f : (List<Object>) map(form).get("fields")) {
                Map<String, Object> field = map(f);
                String value = r.param(s(field, "name")).trim();
                boolean required = s(field, "required").equals("1") || s(field, "required").equalsIgnoreCase("true");
                if (required && !s(field, "control_type").equals("hidden") && value.isEmpty())
                    return Map.of("code", 201, "message", "Missing " + s(field, "name"));
                if (s(field, "control_type").equals("email") && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return Map.of("code", 201, "message", "Invalid e-mail");
            }
            List<Object> sent = (List<Object>) db().computeIfAbsent("submissions", k -> new ArrayList<>());
            sent.add(new LinkedHashMap<>(r.params));
            String name = r.param("name").isEmpty() ? "" : " " + r.param("name");
            return Map.of("code", 200, "message", "Thank you" + name + ", your request has been sent.");
        });

        // The biography row to insert, nothing to update or delete.
        StubServer.ROUTES.put("/getbiography.php", r -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("insert", List.of(db().get("biography")));
            out.put("update", new ArrayList<>());
            out.put("delete", new ArrayList<>());
            out.put("adv_settings", new LinkedHashMap<>());
            return out;
        });
    }

    /** The user of a session token: the stand-in's own sessions, or a user logged in through the accounts stand-in. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> user(String token) throws Exception {
        if (token == null || token.isEmpty() || token.equals("null")) return null;
        Object known = map(db().get("sessions")).get(token);
        if (known != null) return map(known);
        try {
            Map<String, Object> accounts = map(StubServer.data("accounts"));
            Object uniqid = accounts.get("sessions") instanceof Map ? map(accounts.get("sessions")).get(token) : null;
            for (Object u : (List<Object>) accounts.get("users")) {
                if (uniqid != null && uniqid.equals(map(u).get("uniqid"))) {
                    return Map.of("name", (s(map(u), "name") + " " + s(map(u), "surname")).trim(), "picture", s(map(u), "image_url"));
                }
            }
        } catch (Exception ignored) {
            // no accounts data in this run
        }
        return null;
    }

    private static String timeAgo(long time) {
        long s = Math.max(0, System.currentTimeMillis() / 1000 - time);
        if (s < 60) return "just now";
        if (s < 3600) return (s / 60) + " min ago";
        if (s < 86400) return (s / 3600) + " h ago";
        return (s / 86400) + " days ago";
    }

    /** A stored comment as the app reads it, owned=1 for the requester's own. */
    private static Map<String, Object> model(Map<String, Object> c, String token, boolean withReplies) throws Exception {
        Map<String, Object> author = user(s(c, "token"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uniqueid", s(c, "uniqueid"));
        m.put("text", s(c, "text"));
        m.put("name", author == null ? "" : s(author, "name"));
        m.put("picture", author == null ? "" : s(author, "picture"));
        m.put("time_ago", timeAgo(((Number) c.get("time")).longValue()));
        m.put("near_by", s(c, "near_by"));
        m.put("thread_id", s(c, "thread_id"));
        m.put("style", "");
        m.put("at", "");
        m.put("owned", !token.isEmpty() && token.equals(s(c, "token")) ? 1 : 0);
        if (withReplies) {
            List<Map<String, Object>> replies = thread(c, s(c, "uniqueid"));
            Map<String, Object> rep = new LinkedHashMap<>();
            rep.put("count", replies.size());
            rep.put("url", "https://api.appbuilder.example/v2/comments/getcomments.php?section=" + enc(s(c, "section"))
                    + "&instance=0&contentid=" + enc(s(c, "contentid")) + "&thread_id=" + enc(s(c, "uniqueid"))
                    + (token.isEmpty() ? "" : "&token=" + enc(token)));
            if (!replies.isEmpty()) rep.put("last_reply", model(replies.get(replies.size() - 1), token, false));
            m.put("replies", rep);
        }
        return m;
    }

    /** Replies in a thread (oldest first), the thread's first comment excluded. */
    private static List<Map<String, Object>> thread(Map<String, Object> of, String threadId) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : list("comments")) {
            if (s(c, "section").equals(s(of, "section")) && s(c, "contentid").equals(s(of, "contentid"))
                    && s(c, "thread_id").equals(threadId) && !s(c, "uniqueid").equals(threadId)) out.add(c);
        }
        return out;
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    /** A page of the comments of one content (or of one thread), newest first, with next or EOF. */
    private static Object comments(StubServer.Req r) throws Exception {
        return comments(r.param("section"), r.param("contentid"), r.param("thread_id"), r.param("limit"), r.param("page"), r.param("token"), r.param("userid"));
    }

    private static Map<String, Object> comments(String section, String content, String threadId, String limit, String pageParam, String token, String userid) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : list("comments")) {
            if (!s(c, "section").equals(section) || !s(c, "contentid").equals(content)) continue;
            boolean root = s(c, "thread_id").equals(s(c, "uniqueid"));
            if (threadId.isEmpty() ? root : (s(c, "thread_id").equals(threadId) && !root)) rows.add(0, c);
        }
        int size = limit.matches("\\d+") ? Math.max(1, Integer.parseInt(limit)) : PAGE;
        int page = pageParam.matches("\\d+") ? Math.max(1, Integer.parseInt(pageParam)) : 1;
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) data.add(model(rows.get(i), token, threadId.isEmpty()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", data);
        if (!rows.isEmpty()) out.put("last_comment", model(rows.get(0), token, threadId.isEmpty()));
        out.put("count", String.valueOf(rows.size()));
        out.put("settings", db().get("comment_settings"));
        StringBuilder next = new StringBuilder("https://api.appbuilder.example/v2/comments/getcomments.php?userid=")
                .append(enc(userid)).append("&section=").append(enc(section)).append("&instance=0&contentid=").append(enc(content));
        if (!threadId.isEmpty()) next.append("&thread_id=").append(enc(threadId));
        if (!limit.isEmpty()) next.append("&limit=").append(size);
        next.append("&page=").append(page + 1);
        out.put("next", page * size < rows.size() ? next.toString() : "EOF");
        return out;
    }

    private static Map<String, Object> error(int code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static Map<String, Object> find(String uniqueid) throws Exception {
        for (Map<String, Object> c : list("comments")) if (s(c, "uniqueid").equals(uniqueid)) return c;
        return null;
    }

    /** Post, reply, delete, report_abuse and get_recipient; each needs a known session token. */
    private static Object postComment(StubServer.Req r) throws Exception {
        String task = r.param("task"), token = r.param("token");
        Map<String, Object> me = user(token);
        if (me == null) return error(401, "Please log in first");
        if (task.equals("get_recipient")) {
            Map<String, Object> c = find(r.param("uniqid"));
            Map<String, Object> author = c == null ? null : user(s(c, "token"));
            return Map.of("name", author == null ? "" : s(author, "name"));
        }
        if (task.equals("delete")) {
            Map<String, Object> c = find(r.param("uniqid"));
            if (c == null) return error(404, "Comment not found");
            if (!token.equals(s(c, "token"))) return error(403, "You can delete only your own comments");
            Map<String, Object> gone = model(c, token, false);
            boolean root = s(c, "thread_id").equals(s(c, "uniqueid"));
            list("comments").removeIf(x -> x == c || (root && s(x, "thread_id").equals(s(c, "uniqueid"))));
            return gone;
        }
        if (task.equals("report_abuse")) {
            Map<String, Object> c = find(r.param("replyto"));
            if (c == null) return error(404, "Comment not found");
            if (r.param("text").trim().isEmpty()) return error(400, "Please say what is wrong");
            ((List<Object>) c.computeIfAbsent("reports", k -> new ArrayList<>())).add(Map.of("token", token, "text", r.param("text")));
            return model(c, token, false);
        }
        String text = r.param("text").trim();
        if (text.isEmpty()) return error(400, "Empty comment");
        if (r.param("section").isEmpty() || r.param("contentid").isEmpty()) return error(400, "Missing content");
        List<Map<String, Object>> comments = list("comments");
        String id = "cm_" + (comments.size() + 1) + "_" + System.nanoTime() % 100000;
        String threadId = r.param("thread_id"), replyTo = r.param("replyto");
        if (!replyTo.isEmpty() && !replyTo.equals("0")) {
            Map<String, Object> to = find(replyTo);
            if (to == null) return error(404, "Comment not found");
            threadId = s(to, "thread_id");
        }
        if (threadId.isEmpty() || threadId.equals("0")) threadId = id;
        else if (find(threadId) == null) return error(404, "Thread not found");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("uniqueid", id);
        c.put("section", r.param("section"));
        c.put("contentid", r.param("contentid"));
        c.put("thread_id", threadId);
        c.put("replyto", replyTo.isEmpty() ? "0" : replyTo);
        c.put("token", token);
        c.put("text", text);
        c.put("time", System.currentTimeMillis() / 1000);
        c.put("near_by", r.param("show_position").equals("1") && !r.param("lat").isEmpty() ? r.param("lat") + ", " + r.param("lng") : "");
        c.put("reports", new ArrayList<>());
        comments.add(c);
        return model(c, token, false);
    }
}
