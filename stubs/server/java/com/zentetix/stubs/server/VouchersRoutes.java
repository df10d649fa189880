package com.zentetix.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in answers for vouchers, from data/vouchers.json: the signed-in user's vouchers
 * (getuservouchers on api.builder and api.vendor: a list by status, or one voucher by vcode), the
 * gift PDF (/vouchers/giftpdf.php), and the voucher tasks of the cart API (/v2/ecommerce/cart.php,
 * task = freeclaim|reserve|directbuy|confirmdirectbuy; other tasks go on to the shop cart). A free
 * claim or a reservation makes a voucher with a new vcode at once. directbuy answers a redirect to
 * the payment provider's stand-in page (/vouchers/pay.php), which answers "not paid";
 * confirmdirectbuy makes the voucher only for a paid payment. Only a test marks a payment paid,
 * with POST /__stub/voucherpay?payment=ID. Every voucher value is a JSON string.
 */
final class VouchersRoutes {
    private VouchersRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("vouchers");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> payments() throws Exception {
        return (Map<String, Map<String, Object>>) db().computeIfAbsent("payments", k -> new LinkedHashMap<>());
    }

    private static String s(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> fail(String code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", Map.of("code", code, "message", message));
        return out;
    }

    /** The user id of a signed-in session's token ("" when the token is unknown). */
    @SuppressWarnings("unchecked")
    private static String owner(String token) throws Exception {
        Object sessions = ((Map<String, Object>) StubServer.data("accounts")).get("sessions");
        return token.isEmpty() || !(sessions instanceof Map) ? "" : s((Map<String, Object>) sessions, token);
    }

    static void register() {
        StubServer.ROUTES.put("/getuservouchers.php", VouchersRoutes::userVouchers);
        StubServer.ROUTES.put("/vouchers/giftpdf.php", r -> {
            for (Map<String, Object> v : list("vouchers"))
                if (s(v, "vcode").equals(r.param("vcode")))
                    return new StubServer.Reply(200, "application/pdf", ("%PDF-1.4\n% Gift voucher " + s(v, "uniqueid") + " for " + s(v, "to") + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8));
            return StubServer.Reply.json(404, fail("404", "No gift voucher " + r.param("vcode")));
        });
        StubServer.ROUTES.put("/v2/ecommerce/cart.php", r -> {
            switch (r.param("task")) {
                case "freeclaim": case "reserve": case "directbuy": case "confirmdirectbuy":
                    return cart(r);
                default:
                    return StubServer.ROUTES.get("/ecommerce/cart.php").handle(r);
            }
        });
        StubServer.ROUTES.put("/vouchers/pay.php", r -> {
            Map<String, Object> p = payments().get(r.param("payment"));
            String state = p == null ? "unknown payment" : "true".equals(s(p, "paid")) ? "paid" : "not paid";
            return "<html><body><h1>Payment</h1><p id=\"status\">Payment " + r.param("payment") + ": " + state + ".</p></body></html>";
        });
        StubServer.ROUTES.put("/__stub/voucherpay", r -> {
            Map<String, Object> p = payments().get(r.param("payment"));
            if (p == null) return StubServer.Reply.json(404, fail("404", "No payment " + r.param("payment")));
            p.put("paid", "true");
            return p;
        });
    }

    /** The vouchers of the token's user: one by vcode (the object itself), or those of a status. */
    private static Object userVouchers(StubServer.Req r) throws Exception {
        String owner = owner(r.param("token"));
        if (owner.isEmpty()) return fail("401", "Please sign in");
        if (!r.param("vcode").isEmpty()) {
            for (Map<String, Object> v : list("vouchers"))
                if (s(v, "owner").equals(owner) && s(v, "vcode").equals(r.param("vcode"))) return view(v, r);
            return fail("404", "No voucher " + r.param("vcode"));
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> v : list("vouchers"))
            if (s(v, "owner").equals(owner) && s(v, "status").equals(r.param("status"))) rows.add(view(v, r));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", rows);
        out.put("next", "EOF");
        out.put("deleted", new ArrayList<>());
        return out;
    }

    /** A voucher as the app reads it: without its owner, a gift with the address of its PDF. */
    private static Map<String, Object> view(Map<String, Object> v, StubServer.Req r) {
        Map<String, Object> out = new LinkedHashMap<>(v);
        out.remove("owner");
        if (s(v, "status").equals("3")) out.put("url", "http://" + r.host + "/vouchers/giftpdf.php?vcode=" + s(v, "vcode"));
        return out;
    }

    private static Map<String, Object> product(String id) throws Exception {
        for (Map<String, Object> p : list("products")) if (s(p, "uniqueid").equals(id)) return p;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static boolean offers(Map<String, Object> product, String method) {
        Object methods = product.get("payment_methods");
        return methods instanceof List && ((List<Object>) methods).contains(method);
    }

    /** The voucher tasks: each needs a signed-in user and a voucher product that offers the way. */
    @SuppressWarnings("unchecked")
    private static Object cart(StubServer.Req r) throws Exception {
        String owner = owner(r.param("token"));
        if (owner.isEmpty()) return fail("401", "Please sign in");
        String task = r.param("task");
        if (task.equals("confirmdirectbuy")) {
            Map<String, Object> p = payments().get(r.param("paymentID"));
            if (p == null || !s(p, "owner").equals(owner)) return fail("404", "Unknown payment " + r.param("paymentID"));
            if (!"true".equals(s(p, "paid"))) return fail("402", "The payment was not completed");
            if (p.get("vcode") == null) p.put("vcode", s(make(owner, product(s(p, "productid")), (Map<String, Object>) p.get("gift_card")), "vcode"));
            return made(find(s(p, "vcode")));
        }
        Map<String, Object> product = product(r.param("productid"));
        if (product == null) return fail("404", "Unknown product " + r.param("productid"));
        switch (task) {
            case "freeclaim":
                if (!offers(product, "free_claim")) return fail("403", "This voucher can't be claimed for free");
                return made(make(owner, product, null));
            case "reserve":
                if (!offers(product, "reservation")) return fail("403", "This voucher can't be reserved");
                return made(make(owner, product, null));
            default: { // directbuy
                Object prices = product.get("prices");
                if (!(prices instanceof Map) || ((Map<String, Object>) prices).isEmpty()) return fail("403", "This voucher can't be bought");
                String id = "PAY-" + Long.toHexString(System.nanoTime()).toUpperCase();
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("payment", id);
                p.put("owner", owner);
                p.put("productid", product.get("uniqueid"));
                p.put("paid", "false");
                Object body = r.body.isEmpty() ? null : Json.parse(r.body);
                if (body instanceof Map && ((Map<String, Object>) body).get("gift_card") instanceof Map) p.put("gift_card", ((Map<String, Object>) body).get("gift_card"));
                payments().put(id, p);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("redirect", "https://payments.example/vouchers/pay.php?payment=" + id);
                return out;
            }
        }
    }

    private static Map<String, Object> find(String vcode) throws Exception {
        for (Map<String, Object> v : list("vouchers")) if (s(v, "vcode").equals(vcode)) return v;
        return null;
    }

    /** A new valid voucher (status 0; 3 when it was bought as a gift) of the product for the user. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> make(String owner, Map<String, Object> product, Map<String, Object> gift) throws Exception {
        Map<String, Object> v = new LinkedHashMap<>();
        int n = 7001 + list("vouchers").size();
        v.put("owner", owner);
        v.put("status", gift == null ? "0" : "3");
        v.put("vcode", "VC" + n);
        v.put("uniqueid", "v" + n);
        v.put("title", s(product, "title"));
        v.put("image", s(product, "image"));
        Object prices = product.get("prices");
        String value = prices instanceof Map ? s((Map<String, Object>) prices, "USD") : "";
        v.put("value", value.isEmpty() ? "0.00" : value);
        v.put("currency", "USD");
        v.put("expiration_date", s(product, "expiration_date"));
        v.put("redemption_date", "");
        v.put("distance", "");
        v.put("product", Map.of("uniqueid", s(product, "uniqueid"), "title", s(product, "title"), "image", s(product, "image")));
        v.put("price", Map.of("data", Map.of("value", v.get("value"), "currency", "USD")));
        if (gift != null) {
            v.put("to", s(gift, "to"));
            v.put("recipient", s(gift, "to"));
            v.put("message", s(gift, "message"));
        }
        list("vouchers").add(v);
        return v;
    }

    /** The cart answer for a made voucher: its vcode in params and the voucher as the only item. */
    private static Map<String, Object> made(Map<String, Object> v) {
        Map<String, Object> item = new LinkedHashMap<>(v);
        item.remove("owner");
        item.remove("product");
        item.remove("price");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", "200");
        out.put("callback", "voucher");
        out.put("params", Map.of("vcode", s(v, "vcode")));
        out.put("items", List.of(item));
        out.put("count", "1");
        return out;
    }
}
