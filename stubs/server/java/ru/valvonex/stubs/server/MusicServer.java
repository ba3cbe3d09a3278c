/*
 * Stand-in for the app's server, which cannot be had: a small HTTP server on 127.0.0.1 that answers
 * the app's /mobileapi/ calls from data.json and from what it is sent, serves generated images and
 * placeholder video files, counts pixel hits and redirects ad clicks. Under /vk/ it holds the VK
 * stand-in (VkStandIn).
 */
package ru.valvonex.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicServer {
    /** One request's parameters (query string and form body, repeated keys kept) and raw body. */
    public static class Req {
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        String body = "";

        public String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        Map<String, String> flat(String... names) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (String name : names) {
                map.put(name, get(name));
            }
            return map;
        }

        void parse(String form) throws UnsupportedEncodingException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!params.containsKey(key)) {
                    params.put(key, new ArrayList<String>());
                }
                params.get(key).add(value);
            }
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final Routes routes;
    private final VkStandIn vk;
    private final List<String> requests = new ArrayList<String>();
    private final List<String> audits = new ArrayList<String>();
    private final List<String> fileHits = new ArrayList<String>();

    private MusicServer(int port) throws IOException {
        String path = System.getProperty("valvonex.server.data", "stubs/server/data.json");
        String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            routes = new Routes(new Catalog(json, base));
            vk = new VkStandIn(base);
        } catch (Exception e) {
            http.stop(0);
            throw new IOException("bad data file " + path, e);
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(pool);
    }

    public static MusicServer start(int port) throws IOException {
        MusicServer server = new MusicServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MusicServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Path, then "?query" if any, then " body" if any, of every request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Paths of the /pixel/ hits (promo and ad audit pixels), in order. */
    public synchronized List<String> audits() {
        return new ArrayList<String>(audits);
    }

    /** Names of the /files/ downloads, in order. */
    public synchronized List<String> fileHits() {
        return new ArrayList<String>(fileHits);
    }

    /** support/ messages: name, email, subject, text, uid. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<Map<String, String>>(routes.feedback);
    }

    /** Raw JSON bodies sent to groot/track/. */
    public synchronized List<String> tracks() {
        return new ArrayList<String>(routes.tracks);
    }

    /** user/watchhistory/ calls: session, id, watch_time. */
    public synchronized List<Map<String, String>> watchHistory() {
        return new ArrayList<Map<String, String>>(routes.watchHistory);
    }

    public synchronized void setMusicOff(boolean musicOff) {
        routes.musicOff = musicOff;
    }

    /** Gives a session's user or a device id a subscription; dates are "yyyy-MM-dd HH:mm:ss". */
    public synchronized void setFvod(String sessionOrDeviceId, String fromDate, String toDate) {
        routes.fvod.put(sessionOrDeviceId, new String[] {fromDate, toDate});
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String query = ex.getRequestURI().getRawQuery();
            Req req = new Req();
            req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            req.parse(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean json = type != null && type.contains("json") || req.body.trim().startsWith("{");
            if (!json) {
                req.parse(req.body.trim());
            }
            synchronized (this) {
                requests.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query)
                        + (req.body.isEmpty() ? "" : " " + req.body));
            }
            if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", Catalog.png(path.substring(5), 64, 36));
            } else if (path.startsWith("/pixel/")) {
                synchronized (this) {
                    audits.add(path);
                }
                send(ex, 200, "image/png", Catalog.png("pixel", 1, 1));
            } else if (path.startsWith("/click/")) {
                // A promo's click goes through here on its way to the promo's own link.
                String to = req.get("to");
                ex.getResponseHeaders().set("Location", to != null ? to : "http://advertiser.example/" + path.substring(7));
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/vk/")) {
                VkStandIn.Answer answer;
                synchronized (this) {
                    answer = vk.handle(path.substring(4), req);
                }
                if (answer.location != null) {
                    ex.getResponseHeaders().set("Location", answer.location);
                }
                sendText(ex, answer.status, "application/json; charset=utf-8", answer.body);
            } else if (path.startsWith("/files/")) {
                synchronized (this) {
                    fileHits.add(path.substring(7));
                }
                sendFile(ex, Catalog.placeholderMp4(4096));
            } else {
                Object answer = null;
                if (path.startsWith("/mobileapi/")) {
                    synchronized (this) {
                        answer = routes.handle(path.substring("/mobileapi/".length()), req);
                    }
                }
                if (answer == null) {
                    sendText(ex, 404, "application/json", "{\"error\":\"not found\"}");
                } else if (answer instanceof JSONObject || answer instanceof JSONArray) {
                    sendText(ex, 200, "application/json; charset=utf-8", answer.toString());
                } else {
                    sendText(ex, 200, "text/plain; charset=utf-8", answer.toString());
                }
            }
        } catch (Exception e) {
            sendText(ex, 500, "application/json", "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            ex.close();
        }
    }

    /** Sends the file, or the part asked for by a "Range: bytes=N-" header. */
    private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of the range is read: "bytes=100-199" against 4096 bytes gives a 206 with
        // bytes 100 to 4095, where HTTP selects only bytes 100 to 199.
        int from = range != null && range.matches("bytes=\\d+-\\d*") ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-\\d*", "$1")) : 0;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from <= 0 || from >= data.length) {
            send(ex, 200, "video/mp4", data);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        byte[] part = new byte[data.length - from];
        System.arraycopy(data, from, part, 0, part.length);
        send(ex, 206, "video/mp4", part);
    }

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
