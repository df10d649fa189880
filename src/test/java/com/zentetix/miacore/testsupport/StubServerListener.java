package com.zentetix.miacore.testsupport;

import com.zentetix.stubs.server.StubServer;

import org.json.JSONArray;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Surefire RunListener: before the tests, starts the stand-in backend (StubServer) in its own JVM,
 * unless one already answers on 127.0.0.1, and stops it when this JVM ends. Tests and the start
 * launcher reach its hooks with {@link #call}, e.g. call("POST", "/__stub/patch?name=settings",
 * "{\"settings\":{\"navigation_t\":\"dashboard\"}}") and call("POST", "/__stub/reset", null).
 */
public class StubServerListener extends RunListener {
    static final int HTTP = Integer.getInteger("stub.http", 80);
    static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        ensureStarted();
    }

    public static synchronized void ensureStarted() throws Exception {
        if (answers()) return;
        if (server == null) {
            // where StubServer.class was loaded from (under Robolectric the code source is unknown)
            String self = StubServer.class.getResource(StubServer.class.getSimpleName() + ".class").toURI().getPath();
            String cp = self.substring(0, self.length() - (StubServer.class.getName().replace('.', '/') + ".class").length());
            File log = new File("target/stub-server/server.log");
            log.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
            for (String name : System.getProperties().stringPropertyNames())
                if (name.startsWith("stub.")) cmd.add("-D" + name + "=" + System.getProperty(name));
            cmd.add(StubServer.class.getName());
            server = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            Process p = server;
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        }
        for (int i = 0; i < 600 && !answers(); i++) {
            if (!server.isAlive()) throw new IllegalStateException("stub server ended, see target/stub-server/server.log");
            Thread.sleep(100);
        }
        if (!answers()) throw new IllegalStateException("stub server does not answer, see target/stub-server/server.log");
    }

    static boolean answers() {
        try {
            return call("GET", "/__stub/health", null) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Calls the stand-in on its address (no host lookup); returns the body, or throws on a non-2xx answer. */
    public static String call(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ADDRESS + ":" + HTTP + path).openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(1000);
        c.setReadTimeout(5000);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        if (c.getResponseCode() / 100 != 2) throw new IOException(method + " " + path + " -> " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The request lines the stand-in received that contain the text. */
    public static List<String> requests(String containing) throws Exception {
        JSONArray all = new JSONArray(call("GET", "/__stub/requests", null));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (all.getString(i).contains(containing)) out.add(all.getString(i));
        return out;
    }
}
