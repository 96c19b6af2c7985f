/*
 * Runs HttpClient crawls against a JDK HttpServer that serves 25 records, ten a page by default,
 * and posts them into a core of the running web app. For each pagination setting it checks which
 * requests were made and that every record landed exactly once. The server logs each request with
 * its query parameters sorted, so expected lists do not depend on parameter order. Further tests
 * cover a 500 answer, a field entry with no jsonPath, and an auth config that cannot be read. The
 * core and request log are shared, so each test uses its own data source id and path.
 */
package com.telnerex.app.business.crawl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.it.WebAppServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpClient crawls of each pagination kind against a local JSON API of 25 records (10 a page),
 * posting into a core of the running web app.
 */
public class HttpPagingTest {

    /**
     * Created once in start and shared by all tests.
     */
    private static final String CORE = "http_paging";

    private static WebAppServer server;
    private static HttpServer api;
    /**
     * Synchronized because server threads add entries while the test thread reads them.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void start() throws Exception {
        server = WebAppServer.get();
        // CREATECORE must answer errorCode 0; SCHEMAFIELD adds the string field item_id, which the
        // duplicate check facets on.
        assertTrue(server.get("/servlets/collection", "type", "CREATECORE", "corename", CORE).body.contains("\"errorCode\":0"));
        server.get("/servlets/collection", "type", "SCHEMAFIELD", "object",
                "{\"corename\":\"" + CORE + "\",\"optype\":\"create\",\"fieldname\":\"item_id\",\"fieldtype\":\"string\"}");
        // Port 0 lets the system pick a free port; dataSource reads the real one from getAddress.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            // Sorting affects only the logged form; the values are parsed from the unsorted query.
            String[] params = query == null ? new String[0] : query.split("&");
            Arrays.sort(params);
            requests.add(path + (query == null ? "" : "?" + String.join("&", params)));
            Map<String, Integer> q = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    // Each value is read as an int, and an empty value counts as 0.
                    q.put(kv[0], kv.length > 1 && !kv[1].isEmpty() ? Integer.parseInt(kv[1]) : 0);
                }
            }
            // The page size comes from size, else limit, else 10.
            int size = q.getOrDefault("size", q.getOrDefault("limit", 10));
            // The first index is (page-1)*size for page requests, e.g. page=3, size=10 gives 20;
            // otherwise it is offset, else cursor, else 0.
            int from = q.containsKey("page") ? (q.get("page") - 1) * size : q.getOrDefault("offset", q.getOrDefault("cursor", 0));
            // A request with no parameters gets all 25 records; otherwise the range is cut at 25,
            // e.g. offset=20, limit=10 gives records r21 to r25.
            int to = q.isEmpty() ? 25 : Math.min(25, from + size);
            StringBuilder items = new StringBuilder();
            // Ids are 1-based, so from=0 gives r1 to r10.
            for (int i = from + 1; i <= to; i++) {
                items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"r").append(i).append("\"}");
            }
            // next holds the last index served while records remain and is null on the last page:
            // cursor=10 gives next "20", and cursor=20 reaches 25 and gives null. Paths under /err
            // always get an error body with status 500.
            String body = path.startsWith("/err") ? "{\"error\":\"down\"}"
                    : "{\"total\":25,\"next\":" + (to < 25 ? "\"" + to + "\"" : "null") + ",\"items\":[" + items + "]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(path.startsWith("/err") ? 500 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        api.start();
    }

    @AfterClass
    public static void stop() {
        api.stop(0);
    }

    /**
     * Points the source at a path on the local server, splits the response on /items, and maps
     * /items/id to item_id. The extra props are read as name-value pairs, and an odd trailing name
     * is ignored.
     */
    private static HttpDataSource dataSource(long id, String path, Object... props) {
        HttpDataSource ds = new HttpDataSource("http", CORE);
        ds.setId(id);
        ds.setDisplayName("paging " + id);
        ds.setProperty("webUrl", "http://127.0.0.1:" + api.getAddress().getPort() + path);
        ds.setProperty("reqType", "GET");
        ds.setProperty("acceptType", "JSON");
        ds.setProperty("split", new ArrayList<>(Arrays.asList("/items")));
        ds.setProperty("fields", Arrays.asList(Arrays.asList(Map.of("name", "fieldName", "value", "item_id"),
                Map.of("name", "jsonPath", "value", "/items/id"))));
        for (int i = 0; i + 1 < props.length; i += 2) {
            ds.setProperty((String) props[i], props[i + 1]);
        }
        return ds;
    }

    /**
     * Waits up to 100 polls of 100 ms and then reads the status whether or not the crawl ended, so
     * a timeout shows up as a wrong jobState.
     */
    private static HttpJobStatus crawl(HttpDataSource ds) throws Exception {
        HttpClient client = new HttpClient(null, null);
        client.runCrawl(ds);
        for (int i = 0; i < 100 && client.isProcessRunning(ds.getId()); i++) {
            Thread.sleep(100);
        }
        return client.getStatus(ds);
    }

    /**
     * Matches only the exact path or the path plus a query, so "/page" does not pick up
     * "/pagecount".
     */
    private static List<String> requestsTo(String path) {
        List<String> list = new ArrayList<>();
        for (String request : requests) {
            if (request.startsWith(path + "?") || request.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    @Test
    public void everyPaginationKindFetchesEachPageOnceAndStopsAfterTheLast() throws Exception {
        // The InlineCount settings shared by the page and offset cases: page size 10 and a total
        // read from /total (25, that is 3 pages).
        Object[] inline = { "isPaginate", true, "incrementalParamValue", 10, "totalLoopType", "InlineCount", "totalLoopValue", "/total" };
        Map<HttpDataSource, List<String>> expected = new HashMap<>();
        // Without pagination, and with Custom, a single request is expected.
        expected.put(dataSource(1, "/all"), List.of("/all"));
        expected.put(dataSource(2, "/custom", "isPaginate", true, "incrementalType", "Custom"), List.of("/custom"));
        // The expected list requests page 1 twice, then pages 2 and 3.
        expected.put(dataSource(3, "/page", concat(inline, "incrementalType", "Page", "startParamName", "page",
                "startParamValue", 1, "incrementalParamName", "size")),
                List.of("/page?page=1&size=10", "/page?page=1&size=10", "/page?page=2&size=10", "/page?page=3&size=10"));
        // Page size comes from the URL's own size=10, and Count 3 gives pages 1 to 3 once each.
        expected.put(dataSource(4, "/pagecount?size=10", "isPaginate", true, "incrementalType", "Page", "startParamName", "page",
                "totalLoopType", "Count", "totalLoopValue", "3"),
                List.of("/pagecount?page=1&size=10", "/pagecount?page=2&size=10", "/pagecount?page=3&size=10"));
        // Offsets follow the same pattern as pages: 0 twice, then 10 and 20.
        expected.put(dataSource(5, "/offset", concat(inline, "incrementalType", "Offset", "startParamName", "offset",
                "startParamValue", 0, "incrementalParamName", "limit")),
                List.of("/offset?limit=10&offset=0", "/offset?limit=10&offset=0", "/offset?limit=10&offset=10", "/offset?limit=10&offset=20"));
        // The cursor starts at "0" and follows /next to "10" and "20"; the null next on the third
        // page ends the crawl.
        expected.put(dataSource(6, "/cursor", "isPaginate", true, "incrementalType", "Cursor", "cursorParamName", "cursor",
                "cursorStartValue", "0", "cursorNextPath", "/next"),
                List.of("/cursor?cursor=0", "/cursor?cursor=10", "/cursor?cursor=20"));
        for (Map.Entry<HttpDataSource, List<String>> kind : expected.entrySet()) {
            HttpDataSource ds = kind.getKey();
            HttpJobStatus status = crawl(ds);
            assertEquals(ds + " " + status.errorMsg, CrawlStatus.JobState.FINISHED, status.jobState);
            String path = ds.getString("webUrl").replaceAll("^http://[^/]+|\\?.*$", "");
            assertEquals(ds.toString(), kind.getValue(), requestsTo(path));
            // Commits first so the select sees the posted documents.
            server.get("/" + CORE + "/update", "commit", "true");
            // With limit -1 and mincount 2, the facet lists every item_id that occurs twice or
            // more, so an empty list means no duplicates, while numFound 25 shows every record
            // arrived.
            String select = server.get("/" + CORE + "/select", "q", "data_source:" + ds.getId(), "rows", "0",
                    "wt", "json", "facet", "true", "facet.field", "item_id", "facet.limit", "-1", "facet.mincount", "2").body;
            assertEquals(ds + " " + select, 25, new ObjectMapper().readTree(select).path("response").path("numFound").asInt());
            assertTrue(ds + " posted a record twice: " + select, select.contains("\"item_id\":[]"));
        }
    }

    @Test
    public void errorAnswerOfTheServerEndsTheCrawlWithException() throws Exception {
        // The server answers 500; the crawl is expected to end with EXCEPTION, errorCode 501 and a
        // message that contains 500.
        HttpJobStatus status = crawl(dataSource(7, "/err"));
        assertEquals(CrawlStatus.JobState.EXCEPTION, status.jobState);
        assertEquals(501, status.errorCode);
        assertTrue(status.errorMsg, status.errorMsg.contains("500"));
    }

    @Test
    public void fieldEntryWithoutJsonPathIsNotMappedToThePreviousEntrysPath() throws Exception {
        // The second entry has only a fieldName, so no document may get a label.
        HttpDataSource ds = dataSource(8, "/fields", "fields", Arrays.asList(
                Arrays.asList(Map.of("name", "fieldName", "value", "item_id"), Map.of("name", "jsonPath", "value", "/items/id")),
                Arrays.asList(Map.of("name", "fieldName", "value", "label"))));
        HttpJobStatus status = crawl(ds);
        assertEquals(status.errorMsg, CrawlStatus.JobState.FINISHED, status.jobState);
        server.get("/" + CORE + "/update", "commit", "true");
        String all = server.get("/" + CORE + "/select", "q", "data_source:8", "rows", "0", "wt", "json").body;
        assertEquals(all, 25, new ObjectMapper().readTree(all).path("response").path("numFound").asInt());
        String labelled = server.get("/" + CORE + "/select", "q", "data_source:8 AND label:*", "rows", "1", "wt", "json").body;
        assertEquals("label got the previous entry's path: " + labelled, 0,
                new ObjectMapper().readTree(labelled).path("response").path("numFound").asInt());
    }

    @Test
    public void authConfigThatCannotBeReadEndsTheCrawlWithoutARequest() throws Exception {
        // isEncrypted is true but the password is plain text; the crawl must fail before any
        // request reaches /auth.
        HttpJobStatus status = crawl(dataSource(9, "/auth", "httpAuthConfig",
                "{\"authType\":\"BASIC\",\"isEncrypted\":true,\"username\":\"u\",\"password\":\"not encrypted\"}"));
        assertEquals(status.errorMsg, CrawlStatus.JobState.EXCEPTION, status.jobState);
        assertEquals(List.of(), requestsTo("/auth"));
    }

    /**
     * Returns a new array, so the shared inline array is never changed between uses.
     */
    private static Object[] concat(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
