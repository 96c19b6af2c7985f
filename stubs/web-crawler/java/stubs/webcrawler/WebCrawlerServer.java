// Stand-in for the web crawl server ("cvcrawler") that NutchServer/NutchClient talk to at <host>:7733/nutch/cvcrawler.
package stubs.webcrawler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the crawl-task protocol on one path:
 * <ul>
 * <li>GET without taskName: health, {success, msg}.</li>
 * <li>GET ?taskName=: {success, status, msg, timeTaken}; status 0 running (also while stopping),
 * 1 finished, 2 failed, 3 stopped or created without start, 4 no such task.</li>
 * <li>PUT {collection, taskName, crawlID, urls[], crawlDepth, includePaths[], excludePaths[],
 * deleteIfExist | reuseIfExist, startTask, solrindexParams, ...}: creates the task and starts its
 * crawl, {success, msg}.</li>
 * <li>POST {taskName, crawlID, action: stop | clean}: stop asks a running crawl to end; clean drops
 * the crawl data (fetched pages and their digests) kept under crawlID.</li>
 * <li>DELETE ?taskName=&amp;crawlID=&amp;clean=true: stops and removes the task, with clean also
 * its crawl data.</li>
 * </ul>
 * Tasks and crawl data live in memory. Pages go to &lt;solrUrl&gt;/&lt;collection&gt;/update.
 */
public class WebCrawlerServer {

    private static final Logger log = LoggerFactory.getLogger(WebCrawlerServer.class);

    public static final String PATH = "/nutch/cvcrawler";
    public static final int DEFAULT_PORT = 7733;
    public static final String DEFAULT_SOLR_URL = "http://localhost:8983/solr";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String solrUrl;
    private final Map<String, CrawlTask> tasks = new ConcurrentHashMap<String, CrawlTask>();
    /** crawlID -> (page url -> digest of the content last indexed). */
    private final Map<String, Map<String, String>> crawlDbs = new ConcurrentHashMap<String, Map<String, String>>();

    private WebCrawlerServer(int port, String solrUrl) throws IOException {
        this.solrUrl = solrUrl.endsWith("/") ? solrUrl.substring(0, solrUrl.length() - 1) : solrUrl;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(PATH, this::handle);
    }

    /**
     * Starts a server on the loopback address; port 0 takes a free port.
     */
    public static WebCrawlerServer start(int port, String solrUrl) throws IOException {
        WebCrawlerServer s = new WebCrawlerServer(port, solrUrl);
        s.server.start();
        log.info("Web crawler stand-in on {} indexing into {}", s.getUrl(), s.solrUrl);
        return s;
    }

    /** The address a data source's nutchServer property takes. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    /** Asks every crawl to stop, then closes the server. */
    public void stop() {
        for (CrawlTask task : tasks.values()) {
            task.requestStop();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Args: [port (default 7733)] [Solr base URL (default http://localhost:8983/solr)]. Runs until killed.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String solr = args.length > 1 ? args[1] : DEFAULT_SOLR_URL;
        WebCrawlerServer s = start(port, solr);
        System.out.println("Web crawler stand-in listening on " + s.getUrl() + ", Solr " + s.solrUrl);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply;
        int code = 200;
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestMethod()) {
                case "GET":
                    reply = query.containsKey("taskName") ? status(query.get("taskName")) : health();
                    break;
                case "PUT":
                    reply = run(readJson(ex));
                    break;
                case "POST":
                    reply = action(readJson(ex));
                    break;
                case "DELETE":
                    reply = delete(query.get("taskName"), query.get("crawlID"), "true".equalsIgnoreCase(query.get("clean")));
                    break;
                default:
                    code = 405;
                    reply = answer(false, "Method not allowed: " + ex.getRequestMethod());
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            code = 400;
            reply = answer(false, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            log.warn("Request failed", e);
            code = 500;
            reply = answer(false, String.valueOf(e));
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> health() {
        return answer(true, "Crawler is up, " + tasks.size() + " task(s)");
    }

    private Map<String, Object> status(String taskName) {
        CrawlTask task = tasks.get(taskName);
        Map<String, Object> reply;
        if (task == null) {
            reply = answer(false, "Task " + taskName + " does not exist");
            reply.put("status", CrawlTask.STATUS_NOT_CREATED);
        } else {
            reply = answer(true, task.getMessage());
            reply.put("status", task.getStatus());
            reply.put("timeTaken", task.getTimeTaken());
        }
        return reply;
    }

    private synchronized Map<String, Object> run(JsonObject req) {
        String taskName = string(req, "taskName");
        if (taskName == null || taskName.isEmpty()) {
            return answer(false, "taskName is missing");
        }
        String crawlId = string(req, "crawlID");
        if (crawlId == null || crawlId.isEmpty()) {
            crawlId = taskName;
        }
        CrawlTask existing = tasks.get(taskName);
        if (existing != null) {
            if (existing.isRunning()) {
                return answer(false, "Task " + taskName + " is running");
            }
            if (bool(req, "deleteIfExist")) {
                tasks.remove(taskName);
                crawlDbs.remove(existing.getCrawlId());
                crawlDbs.remove(crawlId);
            } else if (!bool(req, "reuseIfExist")) {
                return answer(false, "Task " + taskName + " exists; neither deleteIfExist nor reuseIfExist was given");
            }
        }
        CrawlTask task;
        try {
            task = new CrawlTask(req, taskName, crawlId, solrUrl,
                    crawlDbs.computeIfAbsent(crawlId, k -> new ConcurrentHashMap<String, String>()));
        } catch (RuntimeException e) {
            return answer(false, "Task " + taskName + " not created: " + e.getMessage());
        }
        tasks.put(taskName, task);
        if (bool(req, "startTask")) {
            task.start();
            return answer(true, "Task " + taskName + " started");
        }
        return answer(true, "Task " + taskName + " created");
    }

    private synchronized Map<String, Object> action(JsonObject req) {
        String taskName = string(req, "taskName");
        String action = string(req, "action");
        CrawlTask task = taskName == null ? null : tasks.get(taskName);
        if ("stop".equals(action)) {
            if (task == null) {
                return answer(false, "Task " + taskName + " does not exist");
            }
            if (!task.isRunning()) {
                return answer(false, "Task " + taskName + " is not running");
            }
            task.requestStop();
            return answer(true, "Stop requested for task " + taskName);
        } else if ("clean".equals(action)) {
            if (task != null && task.isRunning()) {
                return answer(false, "Task " + taskName + " is running");
            }
            String crawlId = string(req, "crawlID");
            if (crawlId == null || crawlId.isEmpty()) {
                crawlId = task != null ? task.getCrawlId() : taskName;
            }
            Map<String, String> db = crawlDbs.get(crawlId);
            int pages = db == null ? 0 : db.size();
            if (db != null) {
                db.clear();
            }
            return answer(true, "Crawl data of " + crawlId + " cleaned, " + pages + " page(s) dropped");
        }
        return answer(false, "Unknown action: " + action);
    }

    private synchronized Map<String, Object> delete(String taskName, String crawlId, boolean clean)
            throws InterruptedException {
        CrawlTask task = taskName == null ? null : tasks.get(taskName);
        if (task == null) {
            return answer(false, "Task " + taskName + " does not exist");
        }
        task.requestStop();
        task.join();
        tasks.remove(taskName);
        if (clean) {
            crawlDbs.remove(task.getCrawlId());
            if (crawlId != null) {
                crawlDbs.remove(crawlId);
            }
        }
        return answer(true, "Task " + taskName + " deleted" + (clean ? " and its crawl data cleaned" : ""));
    }

    private static Map<String, Object> answer(boolean success, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", success);
        m.put("msg", msg);
        return m;
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonElement el = JsonParser.parseString(body);
        if (!el.isJsonObject()) {
            throw new IllegalArgumentException("body is not a JSON object");
        }
        return el.getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && Boolean.parseBoolean(e.getAsString());
    }
}
