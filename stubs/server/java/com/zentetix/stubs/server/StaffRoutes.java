/*
 * Registers five routes that read and change the in-memory "staff" data, with sessions and users
 * taken from "accounts". The list calls drop the detail-only fields and page the rows. storeimage
 * reads a multipart body with a regex and requires a token that maps to a user. It then appends
 * the photo both to the item's ugc_images and to an uploads list. The room engine dispatches on
 * the method parameter: a room is free when its capacity covers pax and available is above zero,
 * prices are price times nights, and zero nights yields no hotels or rooms. bookReservation checks
 * every Room before storing any, so one failing Room rejects the whole request; only after that
 * does it decrement availability and append the reservations.
 */
package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.s;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in answers for staff (getstaff), services (getservices), photo uploads (storeimage: the
 * photo joins the item's ugc_images when the token is a logged-in session), the room engine
 * (bbliverate: available properties, rooms by property, accepted cards, reservation request) and
 * the booking engine's reservation call (bookReservation.php stores the reservation and takes the
 * room off the availability), from data/staff.json.
 */
final class StaffRoutes {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");

    private StaffRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("staff");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().get(key);
    }

    private static int n(Map<String, Object> m, String key) {
        return s(m, key).matches("-?\\d+") ? Integer.parseInt(s(m, key)) : 0;
    }

    static void register() {
        StubServer.ROUTES.put("/getstaff.php", r -> items(r, "staff"));
        StubServer.ROUTES.put("/getservices.php", r -> items(r, "services"));
        StubServer.ROUTES.put("/storeimage.php", StaffRoutes::storeImage);
        StubServer.ROUTES.put("/bbliverate/", StaffRoutes::roomEngine);
        StubServer.ROUTES.put("/bookReservation.php", StaffRoutes::bookReservation);
    }

    /** One item by uniqid (an error when unknown), or a filtered page of rows. */
    private static Map<String, Object> items(StubServer.Req r, String table) throws Exception {
        if (!r.param("uniqid").isEmpty()) return Rows.byUniqid(r, list(table));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> item : list(table)) {
            if (!Rows.inCategoryAndLocation(r, item)) continue;
            if (!r.param("childrens_of").isEmpty() && !s(item, "category_id").equals(r.param("childrens_of"))) continue;
            Map<String, Object> row = new LinkedHashMap<>(item);
            for (String detailOnly : new String[] {"text", "gallerypreview", "forms", "ugc_images", "rating"}) row.remove(detailOnly);
            rows.add(row);
        }
        return Rows.page(r, rows, "http://");
    }

    /** The logged-in user of a session token (the accounts stand-in's sessions), or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> user(String token) throws Exception {
        if (token.isEmpty()) return null;
        Map<String, Object> accounts = (Map<String, Object>) StubServer.data("accounts");
        Object uniqid = accounts.get("sessions") instanceof Map ? ((Map<String, Object>) accounts.get("sessions")).get(token) : null;
        for (Object u : (List<Object>) accounts.get("users")) {
            if (uniqid != null && uniqid.equals(((Map<String, Object>) u).get("uniqid"))) return (Map<String, Object>) u;
        }
        return null;
    }

    /** A multipart photo upload: mode = the item's uniqueid, extension = its section. */
    @SuppressWarnings("unchecked")
    private static Object storeImage(StubServer.Req r) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = Pattern.compile("name=\"(\\w+)\"(?:; filename=\"[^\"]*\")?\\r\\n(?:[A-Za-z-]+: [^\\r]*\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(r.body);
        while (m.find()) fields.put(m.group(1), m.group(2));
        Map<String, Object> author = user(fields.getOrDefault("token", ""));
        if (author == null) return StubServer.Reply.json(401, Map.of("code", "401", "message", "Not logged in"));
        if (!fields.containsKey("image") || fields.get("image").isEmpty()) return StubServer.Reply.json(400, Map.of("code", "400", "message", "No image"));
        String table = fields.getOrDefault("extension", "").equals("staff") ? "staff" : "services";
        for (Map<String, Object> item : list(table)) {
            if (s(item, "uniqueid").equals(fields.getOrDefault("mode", ""))) {
                String file = "ugc_" + fields.getOrDefault("timestamp", "0") + ".jpg";
                Map<String, Object> photo = new LinkedHashMap<>();
                photo.put("username", (s(author, "name") + " " + s(author, "surname")).trim());
                photo.put("image", file);
                photo.put("user_picture", s(author, "image_url"));
                ((List<Object>) item.computeIfAbsent("ugc_images", k -> new ArrayList<>())).add(photo);
                ((List<Object>) db().computeIfAbsent("uploads", k -> new ArrayList<>()))
                        .add(Map.of("section", table, "uniqueid", s(item, "uniqueid"), "image", file, "bytes", fields.get("image").length()));
                return Map.of("code", "200", "image", file);
            }
        }
        return StubServer.Reply.json(404, Map.of("code", "404", "message", "No such item"));
    }

    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.trim(), DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Nights between the request's dates, or 0 when they are missing or not in order. */
    private static long nights(StubServer.Req r) {
        LocalDate in = day(r.param("checkin_date")), out = day(r.param("checkout_date"));
        return in == null || out == null ? 0 : Math.max(0, ChronoUnit.DAYS.between(in, out));
    }

    private static int pax(StubServer.Req r) {
        return r.param("pax").matches("\\d+") ? Integer.parseInt(r.param("pax")) : 1;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> freeRooms(Map<String, Object> hotel, int pax) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> room : (List<Map<String, Object>>) hotel.get("rooms")) {
            if (n(room, "capacity") >= pax && n(room, "available") > 0) out.add(room);
        }
        return out;
    }

    private static Map<String, Object> hotel(String propertyId) throws Exception {
        for (Map<String, Object> h : list("hotels")) if (s(h, "property_id").equals(propertyId)) return h;
        return null;
    }

    /** The room engine: one URL, the form's method picks the call. */
    @SuppressWarnings("unchecked")
    private static Object roomEngine(StubServer.Req r) throws Exception {
        long nights = nights(r);
        int pax = pax(r);
        switch (r.param("method")) {
            case "getAvailableProperties": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> h : list("hotels")) {
                    if (nights == 0 || !s(h, "city").equalsIgnoreCase(r.param("city").trim())) continue;
                    if (!r.param("network").isEmpty() && !s(h, "network").equals(r.param("network"))) continue;
                    if (freeRooms(h, pax).isEmpty()) continue;
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String k : new String[] {"property_id", "title", "address", "city"}) row.put(k, s(h, k));
                    data.add(row);
                }
                return Map.of("data", data);
            }
            case "getAvailableRoomByProperty": {
                Map<String, Object> h = hotel(r.param("property_id"));
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> room : h == null || nights == 0 ? new ArrayList<Map<String, Object>>() : freeRooms(h, pax)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("room_id", s(room, "room_id"));
                    row.put("title", s(room, "title"));
                    row.put("available", s(room, "available"));
                    row.put("prices", Map.of("EUR", String.valueOf(n(room, "price") * nights)));
                    data.add(row);
                }
                return Map.of("data", data);
            }
            case "getAcceptedCardsByProperty": {
                Map<String, Object> h = hotel(r.param("property_id"));
                return h == null ? new ArrayList<>() : h.get("cards");
            }
            case "bookReservationRequest": {
                Map<String, Object> h = hotel(r.param("property_id"));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Reservations>");
                for (Map<String, Object> room : h == null || nights == 0 ? new ArrayList<Map<String, Object>>() : freeRooms(h, pax)) {
                    if (!s(room, "room_id").equals(r.param("room_id"))) continue;
                    xml.append("<Room><Propertyid>").append(esc(s(h, "property_id"))).append("</Propertyid><Roomid>").append(esc(s(room, "room_id")))
                            .append("</Roomid><Checkin>").append(esc(r.param("checkin_date"))).append("</Checkin><Checkout>").append(esc(r.param("checkout_date")))
                            .append("</Checkout><Guestname>").append(esc(r.param("guest_name"))).append("</Guestname><Pax>").append(pax)
                            .append("</Pax><Total>").append(n(room, "price") * nights).append("</Total><Status>").append(esc(r.param("status"))).append("</Status></Room>");
                }
                return new StubServer.Reply(200, "text/xml; charset=utf-8", xml.append("</Reservations>").toString().getBytes(StandardCharsets.UTF_8));
            }
            default:
                return StubServer.Reply.json(400, Map.of("code", "400", "message", "Unknown method " + r.param("method")));
        }
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    /**
     * The booking engine: each Room of the posted xml, with the card the property accepts (type,
     * digits, CVV) and a room still free, becomes a stored reservation.
     */
    @SuppressWarnings("unchecked")
    private static Object bookReservation(StubServer.Req r) throws Exception {
        Matcher rooms = Pattern.compile("<Room>(.*?)</Room>", Pattern.DOTALL).matcher(r.param("xml"));
        List<Map<String, Object>> accepted = new ArrayList<>();
        String error = "No room in the request";
        while (rooms.find()) {
            String x = rooms.group(1);
            Map<String, Object> h = hotel(tag(x, "Propertyid"));
            Map<String, Object> room = null;
            for (Map<String, Object> free : h == null ? new ArrayList<Map<String, Object>>() : freeRooms(h, 1)) {
                if (s(free, "room_id").equals(tag(x, "Roomid"))) room = free;
            }
            if (room == null) { error = "Room not available"; accepted.clear(); break; }
            if (!((List<Object>) h.get("cards")).contains(tag(x, "Cardtype"))) { error = "Card type not accepted"; accepted.clear(); break; }
            if (!tag(x, "Cardnumber").matches("\\d{12,19}") || !tag(x, "Cvv").matches("\\d{3,4}") || tag(x, "Cardexpiry").isEmpty()) {
                error = "Card refused"; accepted.clear(); break;
            }
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("reservation_id", "R" + (((List<Object>) db().get("reservations")).size() + accepted.size() + 1));
            res.put("property_id", s(h, "property_id"));
            res.put("room_id", s(room, "room_id"));
            for (String k : new String[] {"Checkin", "Checkout", "Guestname", "Pax", "Total", "Cardtype", "Cardholder", "Submitby", "Telephone"}) res.put(k.toLowerCase(), tag(x, k));
            res.put("card_last4", tag(x, "Cardnumber").substring(tag(x, "Cardnumber").length() - 4));
            res.put("room", room);
            accepted.add(res);
        }
        String reply;
        if (accepted.isEmpty()) {
            reply = "<RoomUpdateMessage><Errmessage>" + esc(error) + "</Errmessage></RoomUpdateMessage>";
        } else {
            StringBuilder ids = new StringBuilder();
            for (Map<String, Object> res : accepted) {
                Map<String, Object> room = (Map<String, Object>) res.remove("room");
                room.put("available", n(room, "available") - 1);
                ((List<Object>) db().get("reservations")).add(res);
                ids.append("<Reservationid>").append(res.get("reservation_id")).append("</Reservationid>");
            }
            reply = "<RoomUpdateMessage><Succmessage>Successfully inserted</Succmessage>" + ids + "</RoomUpdateMessage>";
        }
        return new StubServer.Reply(200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }
}
