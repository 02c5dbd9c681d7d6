/*
 * Stand-in for the platform server, on 127.0.0.1 at a port the system gives. The app reaches it
 * through the test environment's host with the JVM's http.proxyHost and http.proxyPort, which
 * start() sets and stop() clears. It offers the newer pay plugin APK (versionCode 2, built by the
 * pom) to an older plugin, serves that APK, and records the crash reports it receives.
 */
package com.torvenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer implements HttpHandler {
    public static final String HOST = "http://api.plugin-test.example/";
    public static final String DOWNLOAD_PATH = "download/BmPlugin.apk";
    static final int APK_VERSION_CODE = 2;

    /** the crash reports received, as form fields */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** a test's own answer to the update check, in place of the server's */
    public volatile String checkAnswer;
    private final int updateType;
    private final byte[] apk;
    private HttpServer server;

    /**
     * @param updateType 1: the app asks before it downloads; another value updates silently
     */
    public PlatformServer(int updateType) throws IOException {
        this.updateType = updateType;
        apk = Files.readAllBytes(Paths.get("target/plugin-v2/BmPlugin.apk"));
    }

    public PlatformServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        if (path.endsWith("/sdk-version/check-update-package")) {
            Map<String, String> query = form(uri.getRawQuery());
            if (checkAnswer != null) {
                answer(exchange, 200, checkAnswer.getBytes("UTF-8"));
                return;
            }
            int versionCode = Integer.parseInt(query.get("packageVersionCode"));
            if (versionCode < APK_VERSION_CODE) {
                answer(exchange, 200, ("{\"status\":1,\"content\":{\"packageUrl\":\"" + HOST + DOWNLOAD_PATH
                        + "\",\"mD5\":\"" + md5() + "\",\"packageSize\":" + apk.length
                        + ",\"updateContent\":\"修复支付问题\",\"updateType\":" + updateType
                        + ",\"packageVersionName\":\"2.0\"}}").getBytes("UTF-8"));
            } else {
                answer(exchange, 200, "{\"status\":1}".getBytes("UTF-8"));
            }
        } else if (path.endsWith("/" + DOWNLOAD_PATH)) {
            answer(exchange, 200, apk);
        } else if (path.endsWith("/exception/report")) {
            reports.add(form(new String(read(exchange.getRequestBody()), "UTF-8")));
            answer(exchange, 200, "{\"status\":1}".getBytes("UTF-8"));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String md5() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
