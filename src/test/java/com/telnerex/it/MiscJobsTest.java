/*
 * Tests document push (POST), search, CSV export, webhook and certificate import against the
 * running web app, plus SumOfDuplicatesAgg run as a separate JVM. Most tests create their own
 * core, often with a blank data source from MANAGEDS, and write documents through the POST servlet
 * or straight to Solr's update handler. The posting tests check how uniqueKey values become
 * contentid, how delete keeps to one data source, and the numeric error codes. The export tests
 * follow a token from start through status polling, download and removal. Some tests start local
 * HTTP or HTTPS servers, or set system properties, and stop or clear them in finally blocks.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.business.webhook.CvWebhook;
import com.telnerex.app.business.webhook.util.CvWebhookUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.telnerex.test.SumOfDuplicatesAgg;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.searchnode.SearchNodeServer;

/**
 * Posting, search, CSV export, webhook and certificate jobs against the running web app, and the
 * rules they rest on (delete batching, uniqueKey joining, export states); SumOfDuplicatesAgg's
 * totals through the search node stand-in.
 */
public class MiscJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static WebAppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // SumOfDuplicatesAgg's query names its shards: stock Solr refuses that without a shards whitelist,
        // and reaches them over HTTP/1.1 only when told (this Jetty has no HTTP/2)
        System.setProperty("solr.disable.shardsWhitelist", "true");
        // Both properties are set before WebAppServer.get(), so they are in place if that call
        // starts the app.
        System.setProperty("solr.http1", "true");
        server = WebAppServer.get();
    }

    private static JsonNode collection(String type, String object) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", type, "object", object);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    /** A core with a blank data source named name; its data source id. */
    private static String coreWithDataSource(String core, String name) throws Exception {
        // The CREATECORE reply is not checked, so this can run against a core that already exists.
        server.get("/servlets/collection", "type", "CREATECORE", "corename", core);
        // A blank data source only gives documents a data_source id and name; the test pushes the
        // documents itself.
        return collection("MANAGEDS", "{\"operationtype\":\"create\",\"type\":\"blank\",\"corename\":\"" + core
                + "\",\"name\":\"" + name + "\"}").path("datasourceId").asText();
    }

    private static int postCode(String object) throws Exception {
        // 0 means accepted; the tests compare the other values with the codes they expect for each
        // wrong request.
        return collection("POST", object).path("errorObj").path("errorCode").asInt();
    }

    private static JsonNode select(String core, String... params) throws Exception {
        // Copies the caller's name/value pairs and appends wt=json, so every select reply is JSON.
        String[] all = new String[params.length + 2];
        System.arraycopy(params, 0, all, 0, params.length);
        all[params.length] = "wt";
        all[params.length + 1] = "json";
        return JSON.readTree(server.get("/" + core + "/select", all).body).path("response");
    }

    private static JsonNode rest(String path, String json) throws Exception {
        return JSON.readTree(server.post("/rest" + path, "application/json", json).body);
    }

    @Test
    public void postAddsUpdatesAndDeletesDocumentsOfDataSource() throws Exception {
        String ds = coreWithDataSource("it_post", "Pushed");
        // With useUniqueKey, the title value becomes contentid, so the document titled a is found
        // by contentid:a.
        assertEquals(0, postCode("{\"corename\":\"it_post\",\"dsid\":\"" + ds + "\",\"uniqueKey\":\"title\","
                + "\"useUniqueKey\":\"true\",\"docs\":[{\"title\":\"a\"},{\"title\":\"b\"}]}"));
        JsonNode a = select("it_post", "q", "contentid:a").path("docs").get(0);
        assertEquals("Pushed", a.path("data_source_name").asText());
        assertEquals(ds, a.path("data_source").asText());
        // The update names the source by dsname alone, with no core, and replaces document a with
        // one that also has note.
        assertEquals(0, postCode("{\"operation\":\"update\",\"dsname\":\"Pushed\",\"uniqueKey\":\"title\","
                + "\"useUniqueKey\":\"true\",\"docs\":[{\"title\":\"a\",\"note\":\"new\"}]}"));
        assertEquals(1, select("it_post", "q", "note:new AND contentid:a").path("numFound").asInt());
        // The delete uses the same uniqueKey mapping, so it removes only b and leaves 1 document.
        assertEquals(0, postCode("{\"operation\":\"delete\",\"corename\":\"it_post\",\"dsid\":\"" + ds
                + "\",\"uniqueKey\":\"title\",\"docs\":[{\"title\":\"b\"}]}"));
        assertEquals(1, select("it_post", "q", "*:*").path("numFound").asInt());
    }

    @Test
    public void postAnswersHarmlessMistakesWithCodes() throws Exception {
        String ds = coreWithDataSource("it_posterr", "Twice");
        // A second core with a source also named Twice makes that name ambiguous when no core is
        // given.
        coreWithDataSource("it_posterr2", "Twice");
        // Each request breaks one rule: empty docs gives 101; a delete with no uniqueKey gives
        // 102; a name not in the core gives 56; a name found in two cores gives 57.
        assertEquals(101, postCode("{\"dsid\":\"" + ds + "\",\"docs\":[]}"));
        assertEquals(102, postCode("{\"operation\":\"delete\",\"dsid\":\"" + ds + "\",\"docs\":[{\"a\":\"b\"}]}"));
        assertEquals(56, postCode("{\"corename\":\"it_posterr\",\"dsname\":\"none\",\"docs\":[{\"a\":\"b\"}]}"));
        assertEquals(57, postCode("{\"dsname\":\"Twice\",\"docs\":[{\"a\":\"b\"}]}"));
    }

    @Test
    public void postJoinsUniqueKeyValuesAndDeletesInBatchesOfTheDataSourceOnly() throws Exception {
        String ds = coreWithDataSource("it_batch", "Batched");
        // uniqueKey as a list joins the listed values with underscores, and a multi-valued field
        // gives all its values in order: x, 1 and 2 make contentid x_1_2.
        assertEquals(0, postCode("{\"dsid\":\"" + ds + "\",\"uniqueKey\":[\"k\",\"t\"],\"useUniqueKey\":\"true\","
                + "\"docs\":[{\"k\":\"x\",\"t\":[\"1\",\"2\"]}]}"));
        assertEquals(1, select("it_batch", "q", "contentid:x_1_2").path("numFound").asInt());
        StringBuilder docs = new StringBuilder();
        // Builds 120 documents with keys d0 to d119; the comma goes before every entry except the
        // first.
        for (int i = 0; i < 120; i++) {
            docs.append(i == 0 ? "" : ",").append("{\"k\":\"d").append(i).append("\"}");
        }
        String push = "\"uniqueKey\":\"k\",\"useUniqueKey\":\"true\",\"docs\":[" + docs + "]}";
        assertEquals(0, postCode("{\"dsid\":\"" + ds + "\"," + push));
        // A document outside the data source with a k value that is also pushed. The delete by key
        // must not touch it, even with ignoredsForDelete false.
        server.post("/it_batch/update?commit=true", "application/json", "[{\"contentid\":\"other\",\"k\":\"d7\"}]");
        assertEquals(0, postCode("{\"operation\":\"delete\",\"dsid\":\"" + ds + "\",\"ignoredsForDelete\":\"false\","
                + push));
        // The delete leaves 2 documents: the other document and x_1_2, which has a different key
        // form. Sorting by contentid puts other first.
        JsonNode left = select("it_batch", "q", "*:*", "sort", "contentid asc");
        assertEquals(left.toString(), 2, left.path("numFound").asInt());
        assertEquals("other", left.path("docs").get(0).path("contentid").asText());
    }

    @Test
    public void postDeleteSkipsDocWhoseUniqueKeyIsNull() throws Exception {
        String ds = coreWithDataSource("it_nullkey", "NullKey");
        // Two documents with contentids x_1 and x_2. Their return codes are not checked; only the
        // final count is.
        postCode("{\"dsid\":\"" + ds + "\",\"uniqueKey\":[\"k\",\"t\"],\"useUniqueKey\":\"true\","
                + "\"docs\":[{\"k\":\"x\",\"t\":\"1\"},{\"k\":\"x\",\"t\":\"2\"}]}");
        // The delete document has a null t, so no key can be formed; it is skipped, and both
        // documents stay.
        postCode("{\"operation\":\"delete\",\"dsid\":\"" + ds + "\",\"uniqueKey\":[\"k\",\"t\"],"
                + "\"docs\":[{\"k\":\"x\",\"t\":null}]}");
        JsonNode left = select("it_nullkey", "q", "k:x");
        assertEquals(left.toString(), 2, left.path("numFound").asInt());
    }

    @Test
    public void searchAnswersNumFoundDocumentsAndFacets() throws Exception {
        String ds = coreWithDataSource("it_search", "Searched");
        postCode("{\"dsid\":\"" + ds + "\",\"docs\":[{\"kind\":\"x\"},{\"kind\":\"x\"},{\"kind\":\"y\"}]}");
        // queryparams is itself a JSON object sent as a string, which is why its quotes are
        // escaped twice.
        JsonNode resp = collection("SEARCH", "{\"corename\":\"it_search\",\"queryparams\":"
                + "\"{\\\"q\\\":\\\"kind:x\\\",\\\"facet\\\":\\\"true\\\",\\\"facet.field\\\":\\\"data_source_name\\\"}\"}");
        assertEquals(resp.toString(), 2, resp.path("numFound").asInt());
        assertEquals(2, resp.path("results").size());
        JsonNode facet = resp.path("facetField").get(0);
        assertEquals("data_source_name", facet.path("name").asText());
        assertEquals("Searched", facet.path("values").get(0).path("name").asText());
        // Only the 2 kind:x documents are faceted, and all of them carry the source name Searched.
        assertEquals(2, facet.path("values").get(0).path("count").asInt());
        JsonNode limited = collection("SEARCH", "{\"corename\":\"it_search\",\"queryparams\":"
                + "\"{\\\"q\\\":\\\"kind:x\\\",\\\"rows\\\":1}\"}");
        // rows limits the documents returned, while numFound still counts every match.
        assertEquals(limited.toString(), 2, limited.path("numFound").asInt());
        assertEquals(1, limited.path("results").size());
    }

    private static String startExport(String core, String... keyValues) throws Exception {
        // coreName is always the first crawl parameter. keyValues are key, value pairs, and a
        // trailing key without a value is dropped by the i + 1 bound.
        StringBuilder params = new StringBuilder("{\"key\":\"coreName\",\"value\":\"" + core + "\"}");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.append(",{\"key\":\"").append(keyValues[i]).append("\",\"value\":\"").append(keyValues[i + 1])
                    .append("\"}");
        }
        JsonNode start = rest("/DSExportData/exportCSV", "{\"crawlParamList\":[" + params + "]}");
        assertEquals(start.toString(), 0, start.path("errorCode").asInt());
        // The response text is token:<id>; only the part after the prefix is returned.
        return start.path("response").asText().substring("token:".length());
    }

    private static String exportState(String token) throws Exception {
        String state;
        int tries = 0;
        // Sleeps before each status read, so even the first poll comes 200 ms after the start. It
        // gives up after 100 reads, about 20 seconds, and returns the last state seen.
        do {
            Thread.sleep(200);
            WebAppServer.Reply reply = server.get("/rest/DSExportData/exportCSV/status", "token", token);
            state = JSON.readTree(reply.body).path("response").path("status").asText();
        } while (!state.equals("finished") && !state.equals("Exception") && ++tries < 100);
        return state;
    }

    @Test
    public void exportCsvWritesZipWithClientFormattedDates() throws Exception {
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "it_export");
        collection("SCHEMAFIELD", "{\"corename\":\"it_export\",\"optype\":\"create\",\"fieldname\":\"modified\","
                + "\"fieldtype\":\"date\",\"stored\":\"true\",\"indexed\":\"true\"}");
        // size is 1536 bytes and modified is 20:15:30.250 UTC.
        server.post("/it_export/update?commit=true", "application/json",
                "[{\"contentid\":\"1\",\"title\":\"a\",\"size\":\"1536\",\"modified\":\"2024-03-01T20:15:30.250Z\"}]");
        // a size formatter without a target formats in KB
        String token = startExport("it_export", "fl", "contentid,title,size", "fl", "modified", "clientTimezone", "+05:30",
                "clientDateTime", "DD/MM/YYYY hh:mm:ss.s", "formattersInfo",
                "[{\\\"fl\\\":\\\"size\\\",\\\"formatter\\\":{\\\"type\\\":\\\"size\\\",\\\"precision\\\":2}}]");
        // fl is sent twice and the columns appear in that order. 1536 / 1024 gives 1.5 KB at two
        // digits' precision. +05:30 moves 20:15:30.250 past midnight to 01:45:30.250 of the next
        // day, written in the DD/MM/YYYY pattern.
        assertEquals("finished", exportState(token));
        String csv;
        try (InputStream in = new URL(server.getBaseUrl() + "/rest/DSExportData/exportCSV/downloadcsv?fileName="
                + token).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            // The zip holds a single entry named after the token.
            assertEquals(token + ".csv", zip.getNextEntry().getName());
            csv = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Carriage returns are removed first, so the check does not depend on the line ending.
        // Text values are written in brackets, as asserted.
        assertEquals("contentid,title,size,modified\n1,[a],[1.5 KB],02/03/2024 01:45:30.250\n", csv.replace("\r", ""));
        server.get("/rest/DSExportData/exportCSV/deleteFile", "fileName", token);
        // After deleteFile, a download of the same token must answer status 184.
        assertEquals(184, server.get("/rest/DSExportData/exportCSV/downloadcsv", "fileName", token).status);
    }

    @Test
    public void exportStateEndsInExceptionOrFinishedAndTokenIsRemovedOnRequest() throws Exception {
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "it_states");
        // A time zone the export cannot parse makes the job end in state Exception, not fail at
        // start.
        String bad = startExport("it_states", "fl", "contentid", "clientTimezone", "Nowhere/Zone");
        assertEquals("Exception", exportState(bad));
        String good = startExport("it_states", "fl", "contentid");
        assertEquals("finished", exportState(good));
        // remove=true drops the token from the status list, so the next status read for it answers
        // not found.
        JsonNode removed = JSON.readTree(server.get("/rest/DSExportData/exportCSV/status", "token", good, "remove",
                "true").body).path("response");
        assertEquals("true", removed.path("removed").asText());
        JsonNode gone = JSON.readTree(server.get("/rest/DSExportData/exportCSV/status", "token", good).body);
        assertEquals("Input Token not found", gone.path("errorMessage").asText());
        // No fl gives errorCode 1; an unknown core gives errorCode 3.
        assertEquals(1, rest("/DSExportData/exportCSV", "{\"crawlParamList\":[{\"key\":\"coreName\",\"value\":"
                + "\"it_states\"}]}").path("errorCode").asInt());
        assertEquals(3, rest("/DSExportData/exportCSV", "{\"crawlParamList\":[{\"key\":\"coreName\",\"value\":"
                + "\"it_none\"},{\"key\":\"fl\",\"value\":\"contentid\"}]}").path("errorCode").asInt());
    }

    @Test
    public void webhookPostsSavedQueryResultWithAuthorization() throws Exception {
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "it_hook");
        // Two documents with sea_push_counter 5 and 6; the webhook is set up with counter 6.
        server.post("/it_hook/update?commit=true", "application/json",
                "[{\"contentid\":\"1\",\"sea_push_counter\":5},{\"contentid\":\"2\",\"sea_push_counter\":6}]");
        // A concurrent map, because the handler runs on the HTTP server's thread while the test
        // thread reads the results.
        Map<String, String> received = new ConcurrentHashMap<>();
        // Port 0 on loopback lets the system pick a free port, which is then read back for the
        // webhook URL.
        HttpServer hook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hook.createContext("/hook", exchange -> {
            received.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Answers 200 with a length of -1, which means no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        hook.start();
        try {
            Map<String, Object> props = new HashMap<>();
            props.put("webhookUrl", "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook");
            props.put("isWebconsoleUrl", true);
            props.put("handlerQuery", "q=*:*&fl=contentid");
            props.put("authProperties", Map.of("authType", "HEADER", "authorizationHeader", "Bearer t0k"));
            props.put("collectionName", "it_hook");
            props.put("webhookSeaPushCounter", 6);
            // Called directly through the app's injector, not over HTTP. The assertions after stop
            // rely on the request having arrived before this call returns.
            CvGuiceServletConfig.getInstance(CvWebhook.class).initiateWebhook(
                    CvWebhookUtil.populateWebhookProps(CvGuiceServletConfig.getInstance(CvConfig.class), props));
        } finally {
            hook.stop(0);
        }
        assertEquals("Bearer t0k", received.get("auth"));
        // Only document 2, whose counter matches the configured 6, is sent, and only its contentid
        // field, from the handler query.
        assertEquals("[{\"contentid\":\"2\"}]", received.get("body"));
    }

    @Test
    public void configcertsAddsTheServerCertificateToTheKeystore() throws Exception {
        Path dir = Files.createTempDirectory("certs");
        Path serverStore = dir.resolve("server.p12");
        // Runs keytool from the running JDK to make an RSA key pair for CN=localhost in a PKCS12
        // store.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tls", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", serverStore.toString(), "-storepass", "secret1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(serverStore.toFile())) {
            serverKeys.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "secret1".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null trust manager and null random make SSLContext use its defaults; only the key
        // managers are given.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.start();
        Path trust = dir.resolve("trust.jks");
        // KeystoreFile points the configcerts endpoint at a new trust store in the temp folder.
        System.setProperty("KeystoreFile", trust.toString());
        try {
            // Sends the HTTPS server's host and port; the endpoint must fetch its certificate and
            // store it.
            WebAppServer.Reply reply = server.post("/rest/certs/configcerts", "application/json",
                    "[\"localhost:" + https.getAddress().getPort() + "\"]");
            assertFalse(reply.body, reply.body.contains("errorCode"));
        } finally {
            https.stop(0);
            // Cleared in finally, so later tests do not write to this trust store.
            System.clearProperty("KeystoreFile");
        }
        KeyStore stored = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(trust.toFile())) {
            // The stored file is read with the default keystore type and the password changeit.
            stored.load(in, "changeit".toCharArray());
        }
        Certificate cert = serverKeys.getCertificate("tls");
        assertNotNull(stored.getCertificateAlias(cert));
        // The certificate generated above must be in the store as a trusted certificate entry, not
        // a key entry.
        assertTrue(stored.isCertificateEntry(stored.getCertificateAlias(cert)));
    }

    @Test
    public void sumOfDuplicatesAggTotalsDuplicatesThroughTheSearchNode() throws Exception {
        for (int i = 0; i < 8; i++) {
            // Eight cores cvcorefla0 to cvcorefla7, each given the three fields SumOfDuplicatesAgg
            // reads. Only cores 0 and 1 get documents.
            server.get("/servlets/collection", "type", "CREATECORE", "corename", "cvcorefla" + i);
            for (String field : new String[] {"datatype:int", "conv_sort:string", "szkbround1:double"}) {
                collection("SCHEMAFIELD", "{\"corename\":\"cvcorefla" + i + "\",\"optype\":\"create\",\"fieldname\":\""
                        + field.split(":")[0] + "\",\"fieldtype\":\"" + field.split(":")[1] + "\"}");
            }
        }
        // duplicates: h1 twice (1 MB each), h2 once per shard (0.5 MB each): 4 files, 3 MB; not h1 of datatype 2 or h3
        server.post("/cvcorefla0/update?commit=true", "application/json", "[{\"contentid\":\"a\",\"datatype\":1,"
                + "\"conv_sort\":\"h1\",\"szkbround1\":1048576},{\"contentid\":\"b\",\"datatype\":1,\"conv_sort\":\"h1\","
                + "\"szkbround1\":1048576},{\"contentid\":\"c\",\"datatype\":1,\"conv_sort\":\"h2\",\"szkbround1\":524288},"
                + "{\"contentid\":\"d\",\"datatype\":2,\"conv_sort\":\"h1\",\"szkbround1\":1048576}]");
        // Core 1 adds the second h2 copy. h3 exists once, so it is not a duplicate.
        server.post("/cvcorefla1/update?commit=true", "application/json", "[{\"contentid\":\"e\",\"datatype\":1,"
                + "\"conv_sort\":\"h2\",\"szkbround1\":524288},{\"contentid\":\"f\",\"datatype\":1,\"conv_sort\":\"h3\","
                + "\"szkbround1\":9437184}]");
        Path hosts = Files.createTempFile("hosts", "");
        // jdk.net.hosts.file makes the child JVM resolve the name written here to 127.0.0.1.
        Files.writeString(hosts, "127.0.0.1 search-node.example\n");
        Path log = Files.createTempFile("sumofduplicates", ".log");
        // SearchNodeServer is given the app's base URL and stopped in finally, even if the tool
        // fails.
        SearchNodeServer node = SearchNodeServer.start(20000, server.getBaseUrl());
        try {
            // Runs SumOfDuplicatesAgg in a separate JVM with this JVM's class path and INFO
            // logging. Its stdout and stderr go to the temp log.
            Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.net.hosts.file=" + hosts, "-Dorg.apache.logging.log4j.level=INFO", "-cp",
                    System.getProperty("java.class.path"), SumOfDuplicatesAgg.class.getName())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // Waits up to two minutes and then kills the tool; the log is checked either way.
            if (!tool.waitFor(2, TimeUnit.MINUTES)) {
                tool.destroyForcibly();
            }
        } finally {
            node.stop();
        }
        String out = Files.readString(log);
        Files.delete(log);
        Files.delete(hosts);
        // 1048576 bytes is 1 MB and 524288 is 0.5 MB, so 2 × 1 MB + 2 × 0.5 MB gives 3.00MB over 4
        // files.
        assertTrue(out, out.contains(" - Size of Duplicate Files: 3.00MB"));
        assertTrue(out, out.contains(" - Number of Duplicate Files: 4"));
    }
}
