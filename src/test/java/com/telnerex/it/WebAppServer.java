package com.telnerex.it;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app (src/main/webapp, classes from the test class path) in an embedded Jetty under
 * /solr on a free port, with a fresh temporary CV_HOME. One server per JVM, since the CV_*
 * paths are read once: {@link #get()} starts it on first use; it stops when the JVM exits.
 */
public final class WebAppServer {

    private static WebAppServer instance;

    private final Server server;
    private final int port;
    private final Path cvHome;

    private WebAppServer() throws Exception {
        cvHome = Files.createTempDirectory("cvhome");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("cvHome", cvHome.toString());
        System.setProperty("jetty.port", String.valueOf(port));

        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/solr");
        webApp.setResourceBase(Paths.get("src/main/webapp").toAbsolutePath().toString());
        webApp.setParentLoaderPriority(true);
        // Solr uses Jetty's HTTP client classes, which Jetty hides from web apps by default.
        webApp.prependServerClass("-org.eclipse.jetty.");
        webApp.setThrowUnavailableOnStartupException(true);

        server = new Server(port);
        server.setHandler(webApp);
        server.setStopAtShutdown(true);
        server.start();
    }

    /** The running server, started on first call. */
    public static synchronized WebAppServer get() throws Exception {
        if (instance == null) {
            instance = new WebAppServer();
        }
        return instance;
    }

    public int getPort() {
        return port;
    }

    public Path getCvHome() {
        return cvHome;
    }

    /** Base URL of the web app, e.g. http://localhost:PORT/solr (no trailing slash). */
    public String getBaseUrl() {
        return "http://localhost:" + port + "/solr";
    }

    /** GET of path (after the context, starting with "/"); params are URL-encoded into the query. */
    public Reply get(String path, String... params) throws IOException {
        return send("GET", path + query(params), null, null);
    }

    /** POST of body with the content type to path. */
    public Reply post(String path, String contentType, String body) throws IOException {
        return send("POST", path, contentType, body);
    }

    /** DELETE of path with query params. */
    public Reply delete(String path, String... params) throws IOException {
        return send("DELETE", path + query(params), null, null);
    }

    private static String query(String... params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append(sb.length() == 0 ? "?" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private Reply send(String method, String pathAndQuery, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + pathAndQuery).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                is.transferTo(bytes);
            }
        }
        return new Reply(status, bytes.toString(StandardCharsets.UTF_8.name()));
    }

    /** Status and body of one HTTP reply. */
    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
