/*
 * Runs one handler on an HTTP server and an HTTPS server that share the routes and the JSON data,
 * which is loaded lazily and kept in memory. Each request is logged to REQUESTS. While offline, a
 * request is closed unanswered unless its path is under /__stub/. Otherwise it is matched by
 * cutting leading path segments until a registered suffix is found, then by the longest "*"
 * pattern. Image paths with no route get a 64x64 single-colour PNG, and other unmatched paths get
 * a JSON 404. Handlers run one at a time under the class lock that data() also takes. Exceptions
 * become a 500, and keytool regenerates the key store when it is missing or older than the hosts
 * file.
 */
package com.zentetix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (every *.example host, one server): http and https on
 * 127.0.0.1, routed by path suffix whatever the host, answers computed from stubs/server/data.
 * System properties: stub.http (80), stub.https (443), stub.data (stubs/server/data),
 * stub.hosts (stubs/server/hosts), stub.dir (target/stub-server: key store and trust store).
 * Test hooks (any host): GET /__stub/health, POST /__stub/patch?name=settings with a JSON merge
 * patch, POST /__stub/reset, POST /__stub/offline?on=true|false, GET /__stub/requests.
 * Exits when its standard input ends.
 */
public final class StubServer {
    public static final String TRUST_STORE_PASSWORD = "stubpass";

    /** A request as the routes see it: query and form parameters merged in {@link #params}. */
    public static final class Req {
        public final String method, host, path, query, body;
        public final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            path = ex.getRequestURI().getRawPath();
            query = ex.getRequestURI().getRawQuery();
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            decode(query);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) decode(body);
        }

        private void decode(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        public String param(String name) { return params.getOrDefault(name, ""); }

        public Object json() { return Json.parse(body); }
    }

    /** An answer with its own status and type; a route may also return a Map/List (JSON), String or byte[] (PNG). */
    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Reply json(int status, Object v) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route { Object handle(Req r) throws Exception; }

    /**
     * Path suffix ("/getsettings.php", "/v2/getsettings.php", "/__stub/health") to route; the longest suffix wins.
     * A "*" stands for one path segment ("/v3/events/*"), tried when no suffix matches.
     */
    public static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    static final Path DATA = Path.of(System.getProperty("stub.data", "stubs/server/data"));
    static final Map<String, Object> STORE = new ConcurrentHashMap<>();
    static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    static volatile boolean offline;

    static {
        ROUTES.put("/__stub/health", r -> Map.of("status", "ok"));
        ROUTES.put("/__stub/patch", r -> { STORE.put(r.param("name"), Json.merge(data(r.param("name")), r.json())); return data(r.param("name")); });
        ROUTES.put("/__stub/reset", r -> { STORE.clear(); REQUESTS.clear(); offline = false; return Map.of("status", "ok"); });
        ROUTES.put("/__stub/offline", r -> { offline = Boolean.parseBoolean(r.param("on")); return Map.of("offline", offline); });
        ROUTES.put("/__stub/requests", r -> new ArrayList<>(REQUESTS));
        ROUTES.put("/getsettings.php", r -> data("settings"));
        GalleryRoutes.register();
        ComponentsRoutes.register();
        EventsRoutes.register();
        AccountsRoutes.register();
        AdsRoutes.register();
        LocationsRoutes.register();
        ProductsRoutes.register();
        BookingsRoutes.register();
        VouchersRoutes.register();
        StaffRoutes.register();
        ServicesRoutes.register();
    }

    /** The data file data/NAME.json, read once per run (or after a reset); changes stay in memory. */
    public static synchronized Object data(String name) throws IOException {
        Object v = STORE.get(name);
        if (v == null) {
            v = Json.parse(Files.readString(DATA.resolve(name + ".json")));
            STORE.put(name, v);
        }
        return v;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            REQUESTS.add(r.method + " " + (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + r.host + r.path + (r.query == null ? "" : "?" + r.query));
            if (offline && !r.path.startsWith("/__stub/")) { ex.close(); return; }
            Route route = null;
            for (String p = r.path; route == null && p.length() > 1; p = p.substring(Math.max(1, p.indexOf('/', 1))))
                route = ROUTES.get(p);
            // else a route with "*" segments (ids, file names, taken from the path); the longest wins
            if (route == null) route = ROUTES.entrySet().stream().filter(e -> e.getKey().contains("*")
                    && r.path.matches(".*" + Pattern.quote(e.getKey()).replace("*", "\\E[^/]+\\Q")))
                    .max(Comparator.comparingInt(e -> e.getKey().length())).map(Map.Entry::getValue).orElse(null);
            Object out;
            if (route != null) {
                synchronized (StubServer.class) { out = AdsRoutes.withAdvSettings(route.handle(r)); }
            } else if (r.path.matches("(?i).*\\.(png|jpe?g|gif)")) {
                out = placeholderPng(r.path);
            } else {
                out = Reply.json(404, Map.of("code", "404", "error", Map.of("code", "404", "message", "no stand-in for " + r.path)));
            }
            reply = out instanceof Reply ? (Reply) out
                    : out instanceof byte[] ? new Reply(200, "image/png", (byte[]) out)
                    : out instanceof String ? new Reply(200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8))
                    : Reply.json(200, out);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Map.of("code", "500", "error", Map.of("code", "500", "message", String.valueOf(e))));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
    }

    /** A plain PNG whose colour comes from the image's name (its file name, whatever the size folder). */
    static byte[] placeholderPng(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int h = name.hashCode() * 0x9E3779B9;   // the name's whole hash, spread: hue from its top 16 bits, saturation (0.45-0.85) and brightness (0.6-0.95) from its low bytes
        int rgb = java.awt.Color.HSBtoRGB((h >>> 16) / 65536f, 0.45f + (h >>> 8 & 0xff) / 255f * 0.4f, 0.6f + (h & 0xff) / 255f * 0.35f);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Makes (or reuses) the self-signed key store with every hosts-file name as a SAN, and the trust store clients use. */
    static SSLContext tls(Path hosts, Path dir) throws Exception {
        Files.createDirectories(dir);
        char[] pw = TRUST_STORE_PASSWORD.toCharArray();
        Path ks = dir.resolve("keystore.p12"), ts = dir.resolve("truststore.jks");
        if (!Files.exists(ks) || !Files.exists(ts) || Files.getLastModifiedTime(ks).compareTo(Files.getLastModifiedTime(hosts)) < 0) {
            List<String> names = Files.readAllLines(hosts).stream().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty())
                    .flatMap(l -> Arrays.stream(l.split("\\s+")).skip(1)).distinct().collect(Collectors.toList());
            String san = names.stream().map(n -> "dns:" + n).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
            Path tmp = dir.resolve("keystore.tmp.p12");
            Files.deleteIfExists(tmp);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub-server",
                    "-ext", "SAN=" + san, "-keystore", tmp.toString(), "-storetype", "PKCS12",
                    "-storepass", TRUST_STORE_PASSWORD, "-keypass", TRUST_STORE_PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("stub", load(tmp, pw).getCertificate("stub"));
            Path tsTmp = dir.resolve("truststore.tmp.jks");
            try (OutputStream os = Files.newOutputStream(tsTmp)) { trust.store(os, pw); }
            Files.move(tsTmp, ts, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(tmp, ks, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(ks, pw), pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore load(Path file, char[] pw) throws Exception {
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { k.load(in, pw); }
        return k;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int httpPort = Integer.getInteger("stub.http", 80), httpsPort = Integer.getInteger("stub.https", 443);
        Path dir = Path.of(System.getProperty("stub.dir", "target/stub-server")).toAbsolutePath();
        SSLContext ctx = tls(Path.of(System.getProperty("stub.hosts", "stubs/server/hosts")), dir);
        String address = System.getProperty("stub.address", "127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server: http " + address + ":" + httpPort + ", https " + address + ":" + httpsPort + ", data " + DATA.toAbsolutePath());
        System.out.println("clients: -Djavax.net.ssl.trustStore=" + dir.resolve("truststore.jks")
                + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD);
        while (System.in.read() >= 0) { /* runs until standard input ends */ }
        System.exit(0);
    }
}
