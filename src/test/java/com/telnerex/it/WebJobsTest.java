/*
 * Drives the collection servlet of a shared web app through whole web data-source lifecycles and
 * checks the results in the search index. start runs once: it points the app's settings at a
 * crawler server, serves a small HTML site from an in-process HttpServer and creates the core.
 * Each test then creates its own data source through createDs, so tests never share an id. Jobs
 * are started, polled and stopped with job, and indexed pages are read back as sorted title sets
 * with titlesOf or waitTitles. pageAOnline is the one flag shared between a test and the site
 * handler.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.webcrawler.WebCrawlerServer;

/**
 * The web data-source jobs of /servlets/collection (MANAGEDS, STARTJOB, STOPJOB, GETSTATUS) against
 * the running web app, the crawler-service stand-in and a small site served here. The stand-in is
 * the NUTCH_SERVER setting; a data source may name another server in nutchServer.
 */
public class WebJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CORE = "it_web";

    private static WebAppServer server;
    private static WebCrawlerServer crawler;
    private static HttpServer site;
    private static String siteUrl;
    /**
     * Written by the test thread and read by the site server's handler thread, hence volatile;
     * when false, /site/a.html answers 404.
     */
    private static volatile boolean pageAOnline = true;

    @BeforeClass
    public static void start() throws Exception {
        server = WebAppServer.get();
        crawler = WebCrawlerServer.start(0, server.getBaseUrl());
        Path settings = server.getCvHome().resolve("data").resolve("setting");
        Files.createDirectories(settings);
        // Files.write truncates any existing setting.properties, so afterwards NUTCH_SERVER is the
        // only line the file holds.
        Files.write(settings.resolve("setting.properties"), ("NUTCH_SERVER=" + crawler.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", WebJobsTest::servePage);
        site.start();
        siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
        // Core creation must report errorCode 0 under errorObj; if this class setup fails, none of
        // the tests run.
        assertEquals(0, collection("type", "CREATECORE", "corename", CORE).path("errorObj").path("errorCode").asInt());
    }

    @AfterClass
    public static void stop() {
        crawler.stop();
        site.stop(0);
    }

    @Test
    public void manageDsCreateStoresWebDataSource() throws Exception {
        // The extra properties begin with a comma because createDs splices them in right after the
        // name. No job is started here; only what MANAGEDS stored is checked.
        String id = createDs("Stored", ",\"urls\":[\"http://127.0.0.1:1/\"],\"crawlDepth\":3,\"includePaths\":[\"/docs/\"],"
                + "\"excludePaths\":[\"/private/\"],\"additionalOptions\":\"{\\\"topN\\\":10}\",\"nutchServer\":\"" + crawler.getUrl() + "\"");
        JsonNode doc = select("datasourceinfo", "docType:datasource AND datasourceId:" + id, "*").get(0);
        assertEquals("web", doc.path("datasourceType").asText());
        JsonNode config = JSON.readTree(doc.path("datasourceConfig").asText());
        String props = config.toString();
        // Re-serializing the parsed config gives compact JSON, so these substrings carry no
        // spaces; additionalOptions must come back as a string holding escaped JSON, not as a
        // nested object.
        for (String part : Arrays.asList("\"urls\":[\"http://127.0.0.1:1/\"]", "\"crawlDepth\":3", "\"includePaths\":[\"/docs/\"]",
                "\"excludePaths\":[\"/private/\"]", "\"additionalOptions\":\"{\\\"topN\\\":10}\"", "\"nutchServer\":\"" + crawler.getUrl() + "\"")) {
            assertTrue(props, props.contains(part));
        }
    }

    @Test
    public void startJobCrawlsSiteUntilFinishedAndFullRunReplacesOlderPages() throws Exception {
        // depth 1 is raised to 2 by additionalOptions; "/docs/" is let in besides the start URL.
        String id = createDs("Site", ",\"urls\":[\"" + siteUrl + "/site/\"],\"crawlDepth\":1,\"includePaths\":[\"/docs/\"],"
                + "\"excludePaths\":[\"/private/\"],\"additionalOptions\":\"{\\\"crawlDepth\\\":2}\"");
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // Polls every 500 ms for up to 45 s; running out of time is not an error here, and the
        // assertion below reports the last status seen.
        long deadline = System.currentTimeMillis() + 45000;
        JsonNode status = job("GETSTATUS", id);
        while (!"FINISHED".equals(status.path("crawl_state").asText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            status = job("GETSTATUS", id);
        }
        assertEquals(status.toString(), "FINISHED", status.path("crawl_state").asText());
        // Home is the start URL, Page A sits under /site/ and Docs under /docs/, which
        // includePaths lets in; every page titled Not to be crawled must be absent.
        assertEquals(titles("Home", "Page A", "Docs"), titlesOf(id));

        pageAOnline = false;
        JsonNode modified = collection("type", "MANAGEDS", "object", "{\"operationtype\":\"modify\",\"type\":\"web\",\"corename\":\""
                + CORE + "\",\"id\":\"" + id + "\",\"fullrun\":true}");
        assertEquals(modified.toString(), 0, modified.path("error").path("errorCode").asInt());
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // Page A is gone with the older documents; Home comes back although unchanged, as the crawl data was cleaned too.
        assertEquals(titles("Home", "Docs"), waitTitles(id, 2));
        // The full-run flag is cleared in the stored config after this run, whereas the
        // service-down test shows it kept when the clean fails.
        assertTrue(config(id), config(id).contains("\"fullrun\":false"));
    }

    @Test
    public void stopJobStopsRunningCrawl() throws Exception {
        String id = createDs("Chain", ",\"urls\":[\"" + siteUrl + "/chain/\"],\"crawlDepth\":100");
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // Waits for at least the first chain page, so the stop hits a crawl that is under way.
        waitTitles(id, 1);
        assertEquals("STOPPING", job("STOPJOB", id).path("crawl_state").asText());
        // The first pause lets pages already in flight land; after a second pause the count must
        // not have grown.
        Thread.sleep(1500);
        int stopped = titlesOf(id).size();
        Thread.sleep(1500);
        assertEquals(stopped, titlesOf(id).size());
        assertTrue("pages " + stopped, stopped < 20);
    }

    @Test
    public void startJobEndsInExceptionWhenServiceIsDown() throws Exception {
        // Opening and at once closing a server socket gives a port on which nothing listens, so
        // connections to it are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // nutchServer overrides NUTCH_SERVER for this source only, sending its requests to the
        // dead port.
        String id = createDs("Down", ",\"urls\":[\"" + siteUrl + "/site/\"],\"fullrun\":true,\"nutchServer\":\"http://127.0.0.1:"
                + port + "/nutch/cvcrawler\"");
        // The clean before a full run fails: no crawl, the flag stays for the next run.
        JsonNode status = job("STARTJOB", id);
        assertEquals(status.toString(), "EXCEPTION", status.path("crawl_state").asText());
        assertTrue(config(id), config(id).contains("\"fullrun\":true"));
        // Without full run the crawl request itself is refused.
        collection("type", "MANAGEDS", "object", "{\"operationtype\":\"modify\",\"type\":\"web\",\"corename\":\"" + CORE
                + "\",\"id\":\"" + id + "\",\"fullrun\":false}");
        status = job("STARTJOB", id);
        assertEquals(status.toString(), "EXCEPTION", status.path("crawl_state").asText());
        assertTrue(status.toString(), status.path("message").asText().contains("not valid"));
    }

    /**
     * props is appended right after the name value, so it must start with a comma or be empty.
     * Fails the calling test unless a positive datasourceId comes back, and returns that id as
     * text.
     */
    private static String createDs(String name, String props) throws Exception {
        JsonNode created = collection("type", "MANAGEDS", "object", "{\"operationtype\":\"create\",\"type\":\"web\",\"corename\":\""
                + CORE + "\",\"name\":\"" + name + "\"" + props + "}");
        assertTrue(created.toString(), created.path("datasourceId").asLong() > 0);
        return created.path("datasourceId").asText();
    }

    private static JsonNode job(String type, String id) throws Exception {
        return collection("type", type, "object", "{\"id\":\"" + id + "\"}");
    }

    /**
     * params are name/value pairs in order. The servlet must answer HTTP 200 even when an
     * operation fails; errors are read from the JSON body instead.
     */
    private static JsonNode collection(String... params) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", params);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static JsonNode select(String core, String q, String fl) throws Exception {
        // rows=200 caps one query, so a source with more than 200 documents would be counted
        // short.
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "fl", fl, "rows", "200", "wt", "json");
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body).path("response").path("docs");
    }

    private static String config(String id) throws Exception {
        return select("datasourceinfo", "docType:datasource AND datasourceId:" + id, "datasourceConfig").get(0)
                .path("datasourceConfig").asText();
    }

    private static Set<String> titlesOf(String id) throws Exception {
        // A TreeSet sorts and drops duplicates, so comparisons ignore order and a page indexed
        // twice counts once; title is an array and only its first value is kept.
        Set<String> titles = new TreeSet<String>();
        for (JsonNode doc : select(CORE, "data_source:" + id, "title")) {
            titles.add(doc.path("title").get(0).asText());
        }
        return titles;
    }

    private static Set<String> waitTitles(String id, int count) throws Exception {
        // Polls every 300 ms for up to 15 s until at least count titles are seen, then returns
        // whatever it has without failing; callers assert on the result.
        long deadline = System.currentTimeMillis() + 15000;
        Set<String> titles = titlesOf(id);
        while (titles.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            titles = titlesOf(id);
        }
        return titles;
    }

    private static Set<String> titles(String... titles) {
        return new TreeSet<String>(Arrays.asList(titles));
    }

    /**
     * Known paths get a small HTML page; any other path, and /site/a.html while pageAOnline is
     * false, gets 404 with an empty body.
     */
    private static void servePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = null;
        if (path.equals("/site/")) {
            // The start page links to a.html under /site/, to a page under the excluded /private/,
            // to one under the included /docs/ and to one under /misc/, which neither the start
            // URL nor includePaths covers.
            body = page("Home", "<a href=\"a.html\">A</a> <a href=\"private/s.html\">S</a> <a href=\"/docs/x.html\">X</a> <a href=\"/misc/y.html\">Y</a>");
        } else if (path.equals("/site/a.html") && pageAOnline) {
            body = page("Page A", "<a href=\"deep.html\">deeper</a>");
        } else if (path.equals("/site/deep.html") || path.equals("/site/private/s.html") || path.equals("/misc/y.html")) {
            body = page("Not to be crawled", "");
        } else if (path.equals("/docs/x.html")) {
            body = page("Docs", "");
        } else if (path.startsWith("/chain/")) {
            String name = path.substring("/chain/".length()).replace(".html", "");
            // The bare folder /chain/ is page 0 and n.html is page n, which links to n+1; for
            // example /chain/3.html links to 4.html, so the chain never ends.
            int n = name.isEmpty() ? 0 : Integer.parseInt(name);
            try {
                // The 200 ms delay per page keeps a deep chain crawl slow enough to stop midway;
                // an interrupt is re-flagged rather than swallowed.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body = page("Chain " + n, "<a href=\"" + (n + 1) + ".html\">next</a>");
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // A length of -1 tells HttpServer there is no body at all; 0 would announce a chunked body
        // of unknown length.
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String title, String links) {
        return "<html><head><title>" + title + "</title></head><body><p>Text of " + title + "</p>" + links + "</body></html>";
    }
}
