package com.telnerex.app.business.crawl.nutch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.business.crawl.CrawlStatus.JobState;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.webcrawler.WebCrawlerServer;

/**
 * Drives NutchClient against the web crawler stand-in, with a small site and a recording Solr
 * update endpoint served here.
 */
public class NutchClientTest {

    private static final int CHAIN_LENGTH = 50;

    private HttpServer web;
    private WebCrawlerServer crawler;
    private String base;
    private final List<String> updateQueries = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> updateBodies = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> fetchedPaths = Collections.synchronizedList(new ArrayList<String>());
    private final NutchClient client = new NutchClient();

    @Before
    public void setUp() throws IOException {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/site/", this::servePage);
        web.createContext("/solr/coll/update", this::recordUpdate);
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
        crawler = WebCrawlerServer.start(0, base + "/solr");
    }

    @After
    public void tearDown() {
        crawler.stop();
        web.stop(0);
    }

    @Test
    public void runCrawlIndexesPagesWithinDepthAndPatterns() throws Exception {
        WebDataSource ds = dataSource("/site/", 2);
        assertTrue(NutchServer.healthCheck(ds.getNutchServer()));

        assertEquals(JobState.RUNNING, client.runCrawl(ds, false).jobState);
        assertEquals(JobState.FINISHED, waitDone(ds).jobState);

        assertEquals(new HashSet<String>(Arrays.asList("Home", "Page A", "Page B")), postedTitles());
        assertFalse(fetchedPaths.contains("/site/deep.html"));
        assertFalse(fetchedPaths.contains("/site/private/secret.html"));
        for (String query : updateQueries) {
            assertEquals("fm.ds=42&update.chain=cv-update-chain", query);
        }
        assertTrue(updateBodies.get(updateBodies.size() - 1).contains("commit"));
    }

    @Test
    public void stopCrawlEndsRunningCrawl() throws Exception {
        WebDataSource ds = dataSource("/site/chain/", CHAIN_LENGTH);
        assertEquals(JobState.RUNNING, client.runCrawl(ds, false).jobState);
        long deadline = System.currentTimeMillis() + 10000;
        while (postedTitles().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        assertEquals(JobState.STOPPED, client.stopCrawl(ds).jobState);
        NutchJobStatus end = waitDone(ds);
        assertEquals(JobState.UNKNOWN, end.jobState);
        assertTrue(end.message, end.message.contains("stopped"));
        int posted = postedTitles().size();
        assertTrue("posted " + posted, posted > 0 && posted < CHAIN_LENGTH);
    }

    @Test
    public void cleanIndexMakesNextRunIndexUnchangedPagesAgain() throws Exception {
        WebDataSource ds = dataSource("/site/", 2);
        client.runCrawl(ds, false);
        assertEquals(JobState.FINISHED, waitDone(ds).jobState);
        assertEquals(3, postedTitles().size());

        updateBodies.clear();
        client.runCrawl(ds, false);
        assertEquals(JobState.FINISHED, waitDone(ds).jobState);
        assertEquals(0, postedTitles().size());

        NutchJobStatus clean = client.cleanIndex(ds);
        assertTrue(clean.message, clean.statusFlag);
        client.runCrawl(ds, false);
        assertEquals(JobState.FINISHED, waitDone(ds).jobState);
        assertEquals(3, postedTitles().size());
    }

    private WebDataSource dataSource(String startPath, int depth) {
        WebDataSource ds = new WebDataSource("web", "coll");
        ds.setId(42L);
        ds.setDisplayName("Test site");
        ds.setProperty(WebDataSource.NUTCH_SERVER, crawler.getUrl());
        ds.setProperty(WebDataSource.URLS, new ArrayList<String>(Arrays.asList(base + startPath)));
        ds.setProperty(WebDataSource.CRAWL_DEPTH, depth);
        ds.setProperty(WebDataSource.EXCLUDE_PATHS, "/private/");
        return ds;
    }

    private NutchJobStatus waitDone(WebDataSource ds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        NutchJobStatus status = client.getCrawlStatus(ds);
        while (status.jobState == JobState.RUNNING && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            status = client.getCrawlStatus(ds);
        }
        return status;
    }

    private Set<String> postedTitles() {
        Set<String> titles = new HashSet<String>();
        synchronized (updateBodies) {
            for (String body : updateBodies) {
                JsonElement el = JsonParser.parseString(body);
                if (el.isJsonArray()) {
                    for (JsonElement doc : el.getAsJsonArray()) {
                        titles.add(doc.getAsJsonObject().get("title").getAsString());
                    }
                }
            }
        }
        return titles;
    }

    private void servePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        fetchedPaths.add(path);
        String html = null;
        if (path.equals("/site/")) {
            html = page("Home", "<a href=\"a.html\">A</a> <a href='b.html#top'>B</a> <a href=\"private/secret.html\">S</a>"
                    + " <a href=\"http://other.invalid/x.html\">X</a>");
        } else if (path.equals("/site/a.html")) {
            html = page("Page A", "<a href=\"deep.html\">deeper</a>");
        } else if (path.equals("/site/b.html")) {
            html = page("Page B", "<a href=\"/site/\">home</a>");
        } else if (path.equals("/site/deep.html")) {
            html = page("Deep", "");
        } else if (path.equals("/site/private/secret.html")) {
            html = page("Secret", "");
        } else if (path.startsWith("/site/chain/")) {
            String name = path.substring("/site/chain/".length()).replace(".html", "");
            int n = name.isEmpty() ? 0 : Integer.parseInt(name);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            html = page("Chain " + n, "<a href=\"" + (n + 1) + ".html\">next</a>");
        }
        reply(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", html == null ? "" : html);
    }

    private void recordUpdate(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            updateQueries.add(ex.getRequestURI().getRawQuery());
            updateBodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        reply(ex, 200, "application/json", "{\"responseHeader\":{\"status\":0}}");
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><p>Text of " + title + "</p>" + body
                + "</body></html>";
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
