// Stand-in plumbing shared by the Twitter and Facebook API stand-ins: loopback JDK HTTP server, request parameters, replies.
package stubs.socialapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One HTTP server on 127.0.0.1 whose requests go to {@link #handle}. Port 0 picks a free port.
 */
abstract class StubServer {

    private static final Logger log = LoggerFactory.getLogger(StubServer.class);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    StubServer(int port) throws IOException {
        // Requests are served on a pool of threads, one per request as needed, so several calls,
        // streams included, can run at once; every reply ends with the exchange closed, even after
        // a failure.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            try {
                handle(ex, new Request(ex));
            } catch (Exception e) {
                log.error("Request {} failed", ex.getRequestURI(), e);
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    protected abstract void handle(HttpExchange ex, Request req) throws Exception;

    public void start() {
        server.start();
    }

    /** Stops the server and ends open (streaming) replies. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base address, e.g. http://127.0.0.1:8990/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    static JSONObject load(Path dataFile) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (IOException e) {
            log.debug("Reply to {} not delivered: {}", ex.getRequestURI(), e.toString());
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query and form parameters of a request, decoded, in arrival order. */
    static class Request {
        final String method;
        final String path;
        /** http://host[:port]/path as the client addressed it */
        final String url;
        final List<String[]> pairs = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            url = "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + path;
            addPairs(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                try (InputStream in = ex.getRequestBody()) {
                    addPairs(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }

        private void addPairs(String raw) throws IOException {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                pairs.add(new String[] {k, v});
                params.put(k, v);
            }
        }

        String get(String name, String dflt) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? dflt : v;
        }

        long getLong(String name, long dflt) {
            return Long.parseLong(get(name, String.valueOf(dflt)));
        }
    }
}
