/*
 * Serves product lists and single products from the products data, and keeps shopping carts in
 * that same data map keyed by session id; before changing a cart's lines, the cart route checks
 * the task, that the cart is open, that the product has a price in the cart's currency, and the
 * stock.
 */
package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.s;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in answers for products (getproducts), e-commerce products (getproductsext: prices,
 * buyable settings, sizes, colours, stock) and the cart API (/v2/ecommerce/cart.php, task =
 * create|get|add|update|remove|checkout|cancel|link, or regenerate_session=1), from
 * data/products.json. Lists filter by category_id, category, childrens_of and location_id, in
 * pages of 10 with a next URL, then EOF; uniqid asks for one item. Carts are kept per session
 * in memory, in the settings' default_currency, with their lines, count and total; "code" is
 * the string "200". Checkout needs a signed-in user's token and answers a redirect to the
 * payment page (/payments/pay.php), which answers that the order is not paid.
 */
final class ProductsRoutes {
    private static int nextLine = 0x1a2b00;

    private ProductsRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("products");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String key) throws Exception {
        return (List<Map<String, Object>>) db().get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> carts() throws Exception {
        return (Map<String, Map<String, Object>>) db().computeIfAbsent("carts", k -> new LinkedHashMap<>());
    }

    private static Map<String, Object> fail(String message) {
        return Map.of("code", "400", "error", Map.of("code", "400", "message", message));
    }

    static void register() {
        StubServer.ROUTES.put("/getproducts.php", r -> items(r, "products"));
        StubServer.ROUTES.put("/getproductsext.php", r -> items(r, "ecommerce"));
        StubServer.ROUTES.put("/ecommerce/cart.php", ProductsRoutes::cart);
        StubServer.ROUTES.put("/payments/pay.php", r -> {
            Map<String, Object> cart = carts().get(r.param("session_id"));
            String status = cart == null ? "unknown" : s(cart, "status");
            return "<html><body><h1>Payment</h1><p id=\"status\">Order " + r.param("session_id") + ": " + status
                    + ", not paid.</p><script>var result = {\"status\":\"unpaid\"};</script></body></html>";
        });
    }

    /** One item by uniqid (an error when unknown), or a filtered page of rows. */
    private static Map<String, Object> items(StubServer.Req r, String table) throws Exception {
        if (!r.param("uniqid").isEmpty()) return Rows.byUniqid(r, list(table));
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> item : list(table)) {
            if (matches(r, item)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String k : new String[]{"uniqueid", "title", "subtitle", "category", "category_id", "location_id", "image", "prices", "is_buyable", "settings"})
                    if (item.containsKey(k)) row.put(k, item.get(k));
                rows.add(row);
            }
        }
        return Rows.page(r, rows, r.host.startsWith("api.builder.") ? "http://" : "https://");
    }

    private static boolean matches(StubServer.Req r, Map<String, Object> item) throws Exception {
        if (!Rows.inCategoryAndLocation(r, item)) return false;
        if (!r.param("childrens_of").isEmpty() && !s(item, "parent_category_id").equals(r.param("childrens_of"))) return false;
        return true;
    }


    // ---- cart

    private static Map<String, Object> newCart(String token) throws Exception {
        String id = "sess" + Long.toHexString(System.nanoTime());
        Map<String, Object> cart = new LinkedHashMap<>();
        cart.put("session_id", id);
        cart.put("currency", s(Rows.map(Rows.map(StubServer.data("settings")).get("settings")), "default_currency"));
        cart.put("status", "open");
        cart.put("token", token);
        cart.put("items", new ArrayList<Map<String, Object>>());
        carts().put(id, cart);
        return cart;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> lines(Map<String, Object> cart) {
        return (List<Map<String, Object>>) cart.get("items");
    }

    /** The cart as the app reads it: session, currency, lines, count (units) and total. */
    private static Map<String, Object> answer(Map<String, Object> cart) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", "200");
        out.put("session_id", cart.get("session_id"));
        out.put("currency", cart.get("currency"));
        long count = 0;
        double total = 0;
        for (Map<String, Object> line : lines(cart)) {
            long qty = Long.parseLong(s(line, "qty"));
            count += qty;
            total += qty * Double.parseDouble(s(line, "price"));
        }
        out.put("count", count);
        out.put("total", Math.round(total * 100) / 100.0);
        out.put("items", lines(cart));
        return out;
    }

    private static Map<String, Object> product(String id) throws Exception {
        for (Map<String, Object> p : list("ecommerce")) if (s(p, "uniqueid").equals(id)) return p;
        return null;
    }

    /** Units of the size in stock; -1 when the product keeps no stock (unlimited). */
    @SuppressWarnings("unchecked")
    private static long stock(Map<String, Object> product, String size) {
        Object stock = product.get("stock");
        if (!(stock instanceof List)) return -1;
        for (Map<String, Object> row : (List<Map<String, Object>>) stock)
            if (s(row, "size").equalsIgnoreCase(size)) return (long) Double.parseDouble(s(row, "qty"));
        return 0;
    }

    private static Map<String, Object> line(Map<String, Object> cart, String itemid) {
        for (Map<String, Object> l : lines(cart)) if (s(l, "uniqueid").equalsIgnoreCase(itemid)) return l;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static boolean signedIn(String token) throws Exception {
        if (token.isEmpty() || token.equals("null")) return false;
        Object sessions = ((Map<String, Object>) StubServer.data("accounts")).get("sessions");
        return sessions instanceof Map && ((Map<String, Object>) sessions).containsKey(token);
    }

    @SuppressWarnings("unchecked")
    private static Object cart(StubServer.Req r) throws Exception {
        String task = r.param("task");
        if (task.isEmpty() && r.param("regenerate_session").equals("1")) return answer(newCart(r.param("token")));
        Map<String, Object> cart = carts().get(r.param("session_id"));
        if (task.equals("create")) return answer(cart != null && s(cart, "status").equals("open") ? cart : newCart(r.param("token")));
        if (cart == null) return fail("Unknown cart session: " + r.param("session_id"));
        if (!s(cart, "status").equals("open") && !task.equals("get")) return fail("The cart is closed (" + s(cart, "status") + ")");
        switch (task) {
            case "get":
                return answer(cart);
            case "add": {
                Map<String, Object> product = product(r.param("productid"));
                if (product == null) return fail("Unknown product: " + r.param("productid"));
                long qty = r.param("qty").matches("\\d+") ? Long.parseLong(r.param("qty")) : 1;
                Map<String, Object> variations = r.param("variations").isEmpty() ? Map.of() : (Map<String, Object>) Json.parse(r.param("variations"));
                String size = variations.get("size") == null ? "" : String.valueOf(variations.get("size"));
                Object prices = product.get("prices");
                Object price = prices instanceof Map ? ((Map<String, Object>) prices).get(s(cart, "currency")) : null;
                if (qty < 1 || price == null) return fail("This product can't be bought");
                Map<String, Object> same = null;
                for (Map<String, Object> l : lines(cart))
                    if (s(l, "productid").equals(s(product, "uniqueid")) && s(l, "size").equalsIgnoreCase(size)) same = l;
                long wanted = qty + (same == null ? 0 : Long.parseLong(s(same, "qty")));
                long inStock = stock(product, size);
                if (inStock >= 0 && wanted > inStock) return fail("Only " + inStock + " left in stock");
                if (same != null) {
                    same.put("qty", String.valueOf(wanted));
                } else {
                    Map<String, Object> l = new LinkedHashMap<>();
                    l.put("uniqueid", Integer.toHexString(nextLine++));
                    l.put("productid", product.get("uniqueid"));
                    l.put("title", product.get("title"));
                    l.put("qty", String.valueOf(qty));
                    l.put("size", size);
                    l.put("price", String.valueOf(price));
                    l.put("image", product.get("image"));
                    lines(cart).add(l);
                }
                return answer(cart);
            }
            case "update": {
                Map<String, Object> l = line(cart, r.param("itemid"));
                if (l == null) return fail("Unknown cart line: " + r.param("itemid"));
                long qty = r.param("qty").matches("-?\\d+") ? Long.parseLong(r.param("qty")) : 0;
                if (qty <= 0) { lines(cart).remove(l); return answer(cart); }
                long inStock = stock(product(s(l, "productid")), s(l, "size"));
                if (inStock >= 0 && qty > inStock) return fail("Only " + inStock + " left in stock");
                l.put("qty", String.valueOf(qty));
                return answer(cart);
            }
            case "remove": {
                Map<String, Object> l = line(cart, r.param("itemid"));
                if (l == null) return fail("Unknown cart line: " + r.param("itemid"));
                lines(cart).remove(l);
                return answer(cart);
            }
            case "link":
                cart.put("token", r.param("token"));
                return answer(cart);
            case "cancel":
                cart.put("status", "cancelled");
                return answer(cart);
            case "checkout": {
                if (!signedIn(r.param("token"))) return fail("Please sign in to check out");
                if (lines(cart).isEmpty()) return fail("The cart is empty");
                cart.put("token", r.param("token"));
                cart.put("status", "awaiting_payment");
                Map<String, Object> out = answer(cart);
                out.put("redirect", "https://payments.example/payments/pay.php?session_id=" + cart.get("session_id"));
                return out;
            }
            default:
                return fail("Unknown task: " + task);
        }
    }
}
