// Stand-in for the web crawl server: one crawl task (fetch rounds, URL filter, Solr indexing).
package stubs.webcrawler;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crawl in rounds: round 1 fetches the start URLs, each later round the links found in the round
 * before, for crawlDepth rounds. A link is followed when it has the host of a start URL, matches no
 * exclude pattern ("-regex") and, when include patterns ("+regex") are given, one of them
 * (regex find, as in a regex URL filter). Each HTML or plain-text page whose content differs from
 * the digest kept in the crawl data is posted to &lt;solr&gt;/&lt;collection&gt;/update with the
 * solrindexParams as request parameters, as {contentid (= url, the unique key of the cores), url,
 * title, content}; a commit follows the last round.
 */
class CrawlTask {

    private static final Logger log = LoggerFactory.getLogger(CrawlTask.class);

    static final int STATUS_RUNNING = 0;
    static final int STATUS_FINISHED = 1;
    static final int STATUS_FAILED = 2;
    static final int STATUS_STOPPED = 3;
    static final int STATUS_NOT_CREATED = 4;

    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^;\"\\s]+)");

    private final String taskName;
    private final String crawlId;
    private final String updateUrl;
    private final List<String> seeds = new ArrayList<String>();
    private final Set<String> hosts = new HashSet<String>();
    private final int depth;
    private final List<Pattern> includes = new ArrayList<Pattern>();
    private final List<Pattern> excludes = new ArrayList<Pattern>();
    /** page url -> digest of the content last indexed. */
    private final Map<String, String> crawlDb;
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private volatile boolean stopRequested;
    private volatile int status = STATUS_STOPPED;
    private volatile String state = "created, not started";
    private volatile int round, fetched, indexed, unchanged, failed, skipped;
    private volatile long startTime, endTime;
    private Thread thread;

    CrawlTask(JsonObject req, String taskName, String crawlId, String solrUrl, Map<String, String> crawlDb) {
        this.taskName = taskName;
        this.crawlId = crawlId;
        this.crawlDb = crawlDb;
        String collection = WebCrawlerServer.string(req, "collection");
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("collection is missing");
        }
        String params = WebCrawlerServer.string(req, "solrindexParams");
        this.updateUrl = solrUrl + "/" + collection + "/update" + (params == null || params.isEmpty() ? "" : "?" + params);
        for (String url : list(req, "urls")) {
            String u = url.trim();
            if (!u.isEmpty()) {
                seeds.add(u);
                hosts.add(URI.create(u).getHost().toLowerCase(Locale.ROOT));
            }
        }
        JsonElement d = req.get("crawlDepth");
        this.depth = d == null || d.isJsonNull() ? 5 : (int) Double.parseDouble(d.getAsString());
        for (String p : list(req, "includePaths")) {
            includes.add(Pattern.compile(p.startsWith("+") ? p.substring(1) : p));
        }
        for (String p : list(req, "excludePaths")) {
            excludes.add(Pattern.compile(p.startsWith("-") ? p.substring(1) : p));
        }
    }

    String getCrawlId() {
        return crawlId;
    }

    int getStatus() {
        return status;
    }

    synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    long getTimeTaken() {
        if (startTime == 0) {
            return 0;
        }
        return (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime;
    }

    String getMessage() {
        return String.format("%s; round %d of %d, %d fetched, %d indexed, %d unchanged, %d failed, %d skipped",
                state, round, depth, fetched, indexed, unchanged, failed, skipped);
    }

    synchronized void start() {
        status = STATUS_RUNNING;
        state = "running";
        startTime = System.currentTimeMillis();
        thread = new Thread(this::crawl, "crawl-" + taskName);
        thread.setDaemon(true);
        thread.start();
    }

    void requestStop() {
        stopRequested = true;
        if (status == STATUS_RUNNING) {
            state = "stopping";
        }
    }

    void join() throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t != null) {
            t.join();
        }
    }

    private void crawl() {
        try {
            Set<String> seen = new HashSet<String>();
            List<String> frontier = new ArrayList<String>();
            for (String seed : seeds) {
                if (accepted(seed) && seen.add(seed)) {
                    frontier.add(seed);
                }
            }
            while (round < depth && !frontier.isEmpty() && !stopRequested) {
                round++;
                List<String> next = new ArrayList<String>();
                for (String url : frontier) {
                    if (stopRequested) {
                        break;
                    }
                    for (String link : fetchAndIndex(url)) {
                        if (accepted(link) && seen.add(link)) {
                            next.add(link);
                        }
                    }
                }
                frontier = next;
            }
            post("{\"commit\":{}}");
            endTime = System.currentTimeMillis();
            state = stopRequested ? "stopped" : "finished";
            status = stopRequested ? STATUS_STOPPED : STATUS_FINISHED;
        } catch (Exception e) {
            log.warn("Crawl {} failed", taskName, e);
            endTime = System.currentTimeMillis();
            state = "failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
            status = STATUS_FAILED;
        }
        log.info("Crawl {}: {}", taskName, getMessage());
    }

    /**
     * Fetches one page, indexes it when new or changed and gives its links. A page that cannot be
     * fetched counts as failed; a Solr error ends the crawl.
     */
    private List<String> fetchAndIndex(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> resp;
        try {
            resp = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "cvcrawler-stand-in").GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | IllegalArgumentException e) {
            log.info("Fetch of {} failed: {}", url, e.toString());
            failed++;
            return new ArrayList<String>();
        }
        fetched++;
        if (resp.statusCode() != 200) {
            log.info("Fetch of {} gave HTTP {}", url, resp.statusCode());
            failed++;
            return new ArrayList<String>();
        }
        String type = resp.headers().firstValue("Content-Type").orElse("text/html");
        String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        boolean html = mime.equals("text/html") || mime.equals("application/xhtml+xml");
        if (!html && !mime.equals("text/plain")) {
            skipped++;
            return new ArrayList<String>();
        }
        Charset charset = StandardCharsets.UTF_8;
        Matcher m = CHARSET.matcher(type);
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = Charset.forName(m.group(1));
        }
        String pageUrl = resp.uri().toString();
        String text = new String(resp.body(), charset);
        HtmlPage page = html ? HtmlPage.parse(resp.uri(), text) : HtmlPage.plain(text);
        String digest = md5(resp.body());
        if (digest.equals(crawlDb.get(pageUrl))) {
            unchanged++;
        } else {
            Map<String, Object> doc = new LinkedHashMap<String, Object>();
            doc.put("contentid", pageUrl);
            doc.put("url", pageUrl);
            doc.put("title", page.title);
            doc.put("content", page.content);
            JsonArray docs = new JsonArray();
            docs.add(new Gson().toJsonTree(doc));
            post(docs.toString());
            crawlDb.put(pageUrl, digest);
            indexed++;
        }
        return page.links;
    }

    private boolean accepted(String url) {
        String host;
        try {
            host = URI.create(url).getHost();
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (host == null || !hosts.contains(host.toLowerCase(Locale.ROOT))) {
            return false;
        }
        for (Pattern p : excludes) {
            if (p.matcher(url).find()) {
                return false;
            }
        }
        if (includes.isEmpty()) {
            return true;
        }
        for (Pattern p : includes) {
            if (p.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    private void post(String json) throws IOException, InterruptedException {
        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(updateUrl))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("Solr update " + updateUrl + " gave HTTP " + resp.statusCode() + ": " + resp.body());
        }
    }

    private static List<String> list(JsonObject req, String key) {
        List<String> out = new ArrayList<String>();
        JsonElement e = req.get(key);
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(item.getAsString());
            }
        } else {
            out.add(e.getAsString());
        }
        return out;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
