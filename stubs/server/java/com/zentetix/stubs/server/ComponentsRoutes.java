package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.s;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in answers for server-described screens (data/components.json): the data sources' rows
 * (items.php: filters q, category, uniqid; sort title|-title|price|-price; pages of 10 with a
 * next URL, then EOF), the contact form (contact.php, JSON or form body; name and a valid e-mail
 * required; a second message from the same address is refused), server-call actions
 * (action.php: task counted per name; "then" answers a show_controller action for that section) and form-send actions
 * (note.php, PUT text body), an item's web page (page.php: a js-call link opening the section "detail")
 * and the CDN images of data "cdn" (a PNG of the size the path asks, .../WxH/name, in the image's
 * colour). Submissions stay in memory.
 */
final class ComponentsRoutes {
    private static final int PAGE = 10;

    private ComponentsRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("components");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("error", Map.of("code", code, "message", message));
        out.put("message", message);
        return out;
    }

    static void register() {
        StubServer.ROUTES.put("/components/items.php", ComponentsRoutes::items);
        StubServer.ROUTES.put("/components/contact.php", ComponentsRoutes::contact);

        // A server call: counts the calls of each task; no task is an error.
        StubServer.ROUTES.put("/components/action.php", r -> {
            String task = r.param("task");
            if (task.isEmpty()) return error(400, "Missing task");
            Map<String, Object> counts = (Map<String, Object>) db().computeIfAbsent("tasks", k -> new LinkedHashMap<>());
            long count = counts.get(task) == null ? 1 : ((Number) counts.get(task)).longValue() + 1;
            counts.put(task, count);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", 200);
            out.put("message", "Done: " + task + " (" + count + ")");
            out.put("count", count);
            // "then": the next action, to open that section
            if (!r.param("then").isEmpty()) {
                out.put("class", "show_controller");
                out.put("args", Map.of("instance_id", r.param("then")));
            }
            return out;
        });

        // An item's page: title, subtitle and a js-call link that opens the section "detail" with the item as context.
        StubServer.ROUTES.put("/components/page.php", r -> {
            for (Map<String, Object> item : list("items")) {
                if (!s(item, "uniqueid").equals(r.param("item"))) continue;
                String call = Json.write(Map.of("class", "show_controller", "args", Map.of("controller_instance_id", r.param("detail"),
                        "controller_args", Map.of("controller_context", Json.write(Map.of("uniqueid", s(item, "uniqueid")))))));
                return "<html><body><h1>" + s(item, "title") + "</h1><p>" + s(item, "subtitle") + "</p><a href='js-call:" + call + "'>Details</a></body></html>";
            }
            return StubServer.Reply.json(404, error(404, "No item " + r.param("item")));
        });

        StubServer.ROUTES.put("/cdn/*/*/*", ComponentsRoutes::cdnImage);

        // A form-send action: PUT with a text body, kept; the answer is plain text.
        StubServer.ROUTES.put("/components/note.php", r -> {
            if (!r.method.equals("PUT")) return StubServer.Reply.json(405, error(405, "PUT only"));
            if (r.body.trim().isEmpty()) return StubServer.Reply.json(400, error(400, "Empty note"));
            List<Map<String, Object>> notes = list("notes");
            notes.add(Map.of("body", r.body, "user", r.param("user")));
            return "Saved " + notes.size() + " note" + (notes.size() == 1 ? "" : "s");
        });
    }

    /**
     * A CDN image: a PNG of the width and height the path names (/WxH/name), filled with the colour of the image of
     * that name; other image names get the placeholder.
     */
    private static Object cdnImage(StubServer.Req r) throws Exception {
        String color = null;
        for (Map<String, Object> image : list("cdn")) if (r.path.endsWith("/" + s(image, "name"))) color = s(image, "color");
        if (color == null) return r.path.matches("(?i).*\\.(png|jpe?g|gif)") ? StubServer.placeholderPng() : StubServer.Reply.json(404, error(404, "No image " + r.path));
        Matcher size = Pattern.compile("/(\\d{1,4})x(\\d{1,4})/[^/]+$").matcher(r.path);
        if (!size.find() || size.group(1).matches("0+") || size.group(2).matches("0+")) return StubServer.Reply.json(404, error(404, "No size in " + r.path));
        BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static boolean matches(Map<String, Object> item, StubServer.Req r) {
        String q = r.param("q").trim().toLowerCase();
        if (!q.isEmpty() && !(s(item, "title") + " " + s(item, "subtitle")).toLowerCase().contains(q)) return false;
        if (!r.param("category").isEmpty() && !s(item, "category").equalsIgnoreCase(r.param("category"))) return false;
        return r.param("uniqid").isEmpty() || s(item, "uniqueid").equals(r.param("uniqid"));
    }

    private static Object items(StubServer.Req r) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> item : list("items")) if (matches(item, r)) rows.add(item);
        String sort = r.param("sort");
        String field = sort.replace("-", "");
        if (field.equals("title") || field.equals("price")) {
            Comparator<Map<String, Object>> order = field.equals("price")
                    ? Comparator.comparingDouble(m -> Double.parseDouble(s(m, "price")))
                    : Comparator.comparing(m -> s(m, "title").toLowerCase());
            rows.sort(sort.startsWith("-") ? order.reversed() : order);
        }
        int page = r.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.param("page"))) : 1;
        List<Object> data = new ArrayList<>(rows.subList(Math.min(rows.size(), (page - 1) * PAGE), Math.min(rows.size(), page * PAGE)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", data);
        out.put("count", rows.size());
        if (page * PAGE < rows.size()) {
            StringBuilder next = new StringBuilder("http://api.builder.example/components/items.php?");
            for (Map.Entry<String, String> p : r.params.entrySet()) {
                if (p.getKey().equals("page")) continue;
                next.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            out.put("next", next.append("page=").append(page + 1).toString());
        } else {
            out.put("next", "EOF");
        }
        return out;
    }

    /** The contact form: a raw JSON body or form fields; name and a valid e-mail are required. */
    @SuppressWarnings("unchecked")
    private static Object contact(StubServer.Req r) throws Exception {
        Map<String, Object> fields = new LinkedHashMap<>(r.params);
        if (r.body.trim().startsWith("{")) fields.putAll((Map<String, Object>) r.json());
        String name = s(fields, "name").trim(), email = s(fields, "email").trim();
        if (name.isEmpty()) return error(400, "Missing name");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "Invalid e-mail");
        for (Map<String, Object> m : list("messages")) if (email.equalsIgnoreCase(s(m, "email").trim())) return error(409, "Already sent");
        list("messages").add(fields);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", 200);
        out.put("message", "Thank you " + name + ", we will answer at " + email + ".");
        out.put("count", list("messages").size());
        return out;
    }
}
