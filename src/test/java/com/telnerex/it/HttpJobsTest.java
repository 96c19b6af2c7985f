/*
 * Integration tests for HTTP/JSON data sources. They post to the collection servlet and the
 * meta-info endpoint, then check both the web app's replies and the requests it sent to a local
 * REST server. Setup starts that server on a free loopback port, logs each request into requests,
 * and creates the http_jobs core. createDataSource builds each data source from shared split and
 * field definitions, paging adds page-number paging, and waitForState polls GETSTATUS. The tests
 * share the server and its request log, so assertions look for matching entries and not exact
 * totals; only the stop test counts requests, by a path no other test uses.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.utils.HttpUtil;
import com.telnerex.common.util.CommonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP/JSON data source jobs against the running web app: meta-info preview, MANAGEDS create,
 * STARTJOB with GETSTATUS, STOPJOB. The REST API crawled is a local server: /token is an OAuth2
 * token endpoint, /items pages 25 records and wants the bearer token, /slow answers a page a
 * half second.
 */
public class HttpJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String CORE = "http_jobs";
    /**
     * Three field maps: item_id as String from /items/id, price as Double from /items/price, and
     * tags as a String array from /items/tags; the schema test expects price typed double and tags
     * multivalued.
     */
    private static final String FIELDS = "[[{\"name\":\"fieldName\",\"value\":\"item_id\"},{\"name\":\"jsonPath\",\"value\":\"/items/id\"},"
            + "{\"name\":\"dataType\",\"value\":\"String\"}],[{\"name\":\"fieldName\",\"value\":\"price\"},{\"name\":\"jsonPath\","
            + "\"value\":\"/items/price\"},{\"name\":\"dataType\",\"value\":\"Double\"}],[{\"name\":\"fieldName\",\"value\":\"tags\"},"
            + "{\"name\":\"jsonPath\",\"value\":\"/items/tags\"},{\"name\":\"dataType\",\"value\":\"String\"},{\"name\":\"isArray\",\"value\":\"1\"}]]";

    private static WebAppServer server;
    private static HttpServer api;
    private static String apiUrl;
    /**
     * Synchronized because the handler runs on pool threads; streaming over it still needs the
     * list's lock, as countRequests takes.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void start() throws Exception {
        server = WebAppServer.get();
        // Port 0 picks a free port, read back below for apiUrl.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uri = ex.getRequestURI().toString();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Logged as "method uri Authorization X-Tenant body"; a missing header logs as null,
            // and an empty body leaves a trailing space that the crawl test's pattern matches.
            requests.add(ex.getRequestMethod() + " " + uri + " " + auth + " " + ex.getRequestHeaders().getFirst("X-Tenant") + " " + body);
            int status = 200;
            String answer;
            if (uri.startsWith("/token")) {
                // Returns at-1 and a new refresh token rt-2 only for the form body with rt-1 and
                // this exact Basic header; any other request gets an empty object and no token.
                answer = body.contains("refresh_token=rt-1") && "Basic Y2lkOnNlY3JldA==".equals(auth)
                        ? "{\"access_token\":\"at-1\",\"token_type\":\"bearer\",\"expires_in\":3600,\"refresh_token\":\"rt-2\"}" : "{}";
            } else if (uri.startsWith("/slow")) {
                // /slow needs no token; each page takes 500 ms and claims a total of 1000, so a
                // crawl with page size 1 stays busy long enough to be stopped.
                sleep(500);
                answer = "{\"total\":1000,\"items\":[{\"id\":\"" + uri + "\"}]}";
            } else if (!"Bearer at-1".equals(auth)) {
                status = 401;
                answer = "{\"error\":\"unauthorized\"}";
            } else {
                Matcher page = Pattern.compile("page=(\\d+)").matcher(uri);
                // Pages hold 10 records whatever size is sent: page=3 gives first 21 and the loop
                // ends at min(25, 30) = 25, so five items; page=4 gives an empty items array.
                int first = page.find() ? (Integer.parseInt(page.group(1)) - 1) * 10 + 1 : 1;
                StringBuilder items = new StringBuilder();
                for (int i = first; i <= Math.min(25, first + 9); i++) {
                    items.append(i == first ? "" : ",").append("{\"id\":\"r").append(i).append("\",\"price\":").append(i)
                            .append(".5,\"tags\":[\"a\",\"b\"],\"owner\":{\"name\":\"o\"}}");
                }
                answer = "{\"total\":25,\"items\":[" + items + "]}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as a fixed content length, so the body must be written
            // in full before close.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // A cached pool lets a sleeping /slow request run alongside other requests.
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();
        apiUrl = "http://127.0.0.1:" + api.getAddress().getPort();
        assertEquals(0, collection("type", "CREATECORE", "corename", CORE).path("errorObj").path("errorCode").asInt());
    }

    @AfterClass
    public static void stop() {
        api.stop(0);
    }

    /**
     * Restores the interrupt flag instead of throwing, so callers need no InterruptedException
     * handling.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static JsonNode collection(String... params) throws Exception {
        // Unlike a GET, the parameters go in a form-encoded POST body built by query.
        WebAppServer.Reply reply = server.post("/servlets/collection", "application/x-www-form-urlencoded", query(params));
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static String query(String... params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Takes name/value pairs; only values are URL-encoded, and an odd last name is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    /** OAuth2 inputs: client cid/secret, refresh token rt-1, the secrets encrypted as the UI sends them */
    private static ObjectNode oauth2Inputs() {
        // apiSecret and refreshToken are encrypted with CommonUtils.CVEncrpt; the token URL points
        // at the local /token.
        return JSON.createObjectNode().put("authType", "OAUTH2").put("apiKey", "cid").put("apiSecret", CommonUtils.CVEncrpt("secret"))
                .put("accessTokenUrl", apiUrl + "/token").put("refreshToken", CommonUtils.CVEncrpt("rt-1"));
    }

    private static long createDataSource(String name, String webUrl, ObjectNode props) throws Exception {
        // props is mutated and becomes the data source object, always a GET expecting JSON.
        ObjectNode ds = props.put("operationtype", "create").put("type", "http").put("corename", CORE).put("name", name)
                .put("webUrl", webUrl).put("reqType", "GET").put("acceptType", "JSON");
        // Splitting on /items makes each element of the items array its own record.
        ds.set("split", JSON.readTree("[\"/items\"]"));
        ds.set("fields", JSON.readTree(FIELDS));
        JsonNode resp = collection("type", "MANAGEDS", "object", ds.toString());
        assertTrue(resp.toString(), resp.path("datasourceId").asLong() > 0);
        return resp.path("datasourceId").asLong();
    }

    private static ObjectNode paging(int size) {
        // Page number starts at 1, page size is sent as size, and the total comes from the /total
        // path, which the server answers with 25 for /items.
        return JSON.createObjectNode().put("isPaginate", true).put("incrementalType", "Page").put("startParamName", "page")
                .put("startParamValue", 1).put("incrementalParamName", "size").put("incrementalParamValue", size)
                .put("totalLoopType", "InlineCount").put("totalLoopValue", "/total");
    }

    private static JsonNode waitForState(long id, String state) throws Exception {
        JsonNode status = null;
        // Sleeps before every poll, up to 80 times 500 ms (40 s), and stops as soon as the state
        // matches; status is never null after the loop, since it runs at least once.
        for (int i = 0; i < 80 && (status == null || !state.equals(status.path("crawl_state").asText())); i++) {
            sleep(500);
            status = collection("type", "GETSTATUS", "object", "{\"id\":\"" + id + "\"}");
        }
        assertEquals(status.toString(), state, status.path("crawl_state").asText());
        return status;
    }

    private static long numFound(String core, String q) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "rows", "0", "wt", "json");
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    private static int countRequests(String prefix) {
        // The lock keeps other threads from adding to the list while the stream reads it.
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    @Test
    public void metaInfoCallsTheUrlWithTheTokenAndAnswersJsonPathsTypesAndEncryptedTokens() throws Exception {
        // A POST with a payload and an X-Tenant header, with the OAuth2 inputs passed as a JSON
        // string.
        ObjectNode infos = JSON.createObjectNode().put("webUrl", apiUrl + "/items?page=1").put("reqType", "POST")
                .put("payload", "{\"q\":\"all\"}").put("acceptType", "JSON").put("headers", "{\"X-Tenant\":\"t1\"}")
                .put("authInputs", oauth2Inputs().toString());
        ObjectNode request = JSON.createObjectNode().put("type", "http");
        request.set("additionalInfos", infos);
        WebAppServer.Reply reply = server.post("/rest/metainfo", "application/json", request.toString());
        JsonNode info = JSON.readTree(reply.body).path("response");
        assertTrue(reply.body, info.path("error").isNull());
        // The exact log line shows that the token was fetched and used, the header forwarded and
        // the payload sent.
        assertTrue(requests.toString(), requests.contains("POST /items?page=1 Bearer at-1 t1 {\"q\":\"all\"}"));
        String paths = info.path("dynamicInfo").toString();
        // Each discovered path gets a guessed type and an isArray flag: price values like 1.5 give
        // Double and isArray 0, tags gives isArray 1, and the nested owner object gives
        // /items/owner/name.
        assertTrue(paths, paths.contains("{\"name\":\"dataType\",\"value\":\"Double\",\"values\":null},"
                + "{\"name\":\"jsonPath\",\"value\":\"/items/price\",\"values\":null},{\"name\":\"isArray\",\"value\":\"0\""));
        assertTrue(paths, paths.contains("\"/items/tags\",\"values\":null},{\"name\":\"isArray\",\"value\":\"1\""));
        assertTrue(paths, paths.contains("\"/items/owner/name\""));
        assertEquals("[\"/items\"]", info.path("nameValueMaps").get(0).path("values").toString());
        JsonNode tokens = info.path("additionalInfos");
        // Tokens come back encrypted; CVDecryptChunks with a null first argument yields the plain
        // values, while expiresIn stays plain.
        assertEquals("at-1", HttpUtil.CVDecryptChunks(null, tokens.path("token").asText()));
        assertEquals("rt-2", HttpUtil.CVDecryptChunks(null, tokens.path("refreshToken").asText()));
        assertEquals("Bearer at-1", HttpUtil.CVDecryptChunks(null, tokens.path("authorizationHeader").asText()));
        assertEquals("3600", tokens.path("expiresIn").asText());
    }

    @Test
    public void manageDsCreateStoresTheDataSourceAndAddsItsFieldsToTheSchema() throws Exception {
        // Empty props give no paging and no auth; this test only creates the data source and never
        // starts a crawl.
        long id = createDataSource("Created", apiUrl + "/items", JSON.createObjectNode());
        // The datasourceinfo core holds one docType:datasource document per created data source.
        assertEquals(1, numFound("datasourceinfo", "docType:datasource AND datasourceType:http AND datasourceId:" + id));
        JsonNode price = JSON.readTree(server.get("/" + CORE + "/schema/fields/price", "wt", "json").body).path("field");
        assertEquals(price.toString(), "double", price.path("type").asText());
        JsonNode tags = JSON.readTree(server.get("/" + CORE + "/schema/fields/tags", "wt", "json").body).path("field");
        assertTrue(tags.toString(), tags.path("multiValued").asBoolean());
    }

    @Test
    public void startJobCrawlsEveryPageIntoTheCoreAndGetStatusCountsThem() throws Exception {
        // Size 10 matches the server's fixed 10 records per page, so the 25 records span pages 1
        // to 3.
        ObjectNode props = paging(10);
        // isEncrypted is set because the secrets in oauth2Inputs are already encrypted.
        props.set("httpAuthConfig", oauth2Inputs().put("isEncrypted", true));
        props.put("headers", "{\"X-Tenant\":\"t1\"}");
        long id = createDataSource("Crawled", apiUrl + "/items", props);
        JsonNode started = collection("type", "STARTJOB", "object", "{\"id\":\"" + id + "\"}");
        // Only checks that a state is present, since the crawl may already have moved on when
        // STARTJOB answers.
        assertNotNull(started.toString(), started.get("crawl_state"));
        JsonNode status = waitForState(id, "FINISHED");
        assertEquals(status.toString(), 25, status.path("num_new").asInt());
        assertEquals(25, numFound(CORE, "data_source:" + id + " AND sea_push_counter:2 AND data_source_type:http"));
        // r25 is the last record on page 3, with price 25.5 and tags a and b.
        assertEquals(1, numFound(CORE, "data_source:" + id + " AND item_id:r25 AND price:25.5 AND tags:b"));
        // The trailing space after t1 means these GETs were sent with an empty body.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches("GET /items\\S* Bearer at-1 t1 ")));
    }

    @Test
    public void stopJobEndsTheRunningCrawlAsStopped() throws Exception {
        // paging(1) against /slow: one record per request and a claimed total of 1000, so the
        // crawl cannot finish during the test.
        long id = createDataSource("Stopped", apiUrl + "/slow", paging(1));
        collection("type", "STARTJOB", "object", "{\"id\":\"" + id + "\"}");
        // Waits up to 40 × 250 ms (10 s) for three /slow requests, so the crawl is known to be
        // running before the stop.
        for (int i = 0; i < 40 && countRequests("GET /slow") < 3; i++) {
            sleep(250);
        }
        JsonNode stopped = collection("type", "STOPJOB", "object", "{\"id\":\"" + id + "\"}");
        // Accepts both STOPPING and STOPPED, whichever the job has reached when STOPJOB answers.
        assertTrue(stopped.toString(), stopped.path("crawl_state").asText().startsWith("STOP"));
        waitForState(id, "STOPPED");
        int fetched = countRequests("GET /slow");
        sleep(1500);
        // No new /slow requests in the 1.5 s after STOPPED, at about two a second otherwise, shows
        // the crawl really stopped; under 20 overall shows it stopped early.
        assertEquals(fetched, countRequests("GET /slow"));
        assertTrue(String.valueOf(fetched), fetched < 20);
    }
}
