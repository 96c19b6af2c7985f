/*
 * Integration tests that post documents to cores of the running web app and read back the fields
 * set by the cv-update-chain processors, the /update/cvextract handler and the /atomic handler.
 * Each test first creates its core and a blank data source through the collection servlet, then
 * passes that data source's id as fm.ds on its updates. A stub content extractor is started before
 * the tests and stopped after them, and its port goes into data source properties so content
 * analysis calls reach it. Results are read back with select queries, polling where a document may
 * not be visible yet.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.contentextractor.ContentExtractor;

/**
 * The cv-update-chain processors of template "default", /update/cvextract and /atomic: documents
 * posted to cores of the running web app, checking the fields that come out.
 */
public class ProcessorJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static WebAppServer server;
    /**
     * The port returned by ContentExtractor.start, used to build catargeturl.
     */
    private static int extractorPort;

    @BeforeClass
    public static void start() throws Exception {
        server = WebAppServer.get();
        extractorPort = ContentExtractor.start(0);
    }

    @AfterClass
    public static void stop() {
        // Shuts the stub down once every test in the class has run.
        ContentExtractor.stop();
    }

    /** Creates the core and a blank data source on it with the extra JSON properties; returns its id. */
    private static String coreWithDataSource(String core, String props) throws Exception {
        // The CREATECORE reply is ignored; only the data source reply is read.
        server.get("/servlets/collection", "type", "CREATECORE", "corename", core);
        // props is spliced in right after the name, so it must be empty or start with a comma, as
        // in ,"iscaenabled":true.
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", "MANAGEDS", "object",
                "{\"operationtype\":\"create\",\"type\":\"blank\",\"corename\":\"" + core + "\",\"name\":\"DS " + core + "\"" + props + "}");
        // Gives an empty string if the reply has no datasourceId.
        return JSON.readTree(reply.body).path("datasourceId").asText();
    }

    /**
     * Builds the query string from name/value pairs, URL-encoding each value but not the names;
     * the i + 1 bound drops a trailing unpaired name. Example: ("fm.ds", "5", "commit", "true")
     * gives ?fm.ds=5&commit=true.
     */
    private static WebAppServer.Reply post(String path, String contentType, String body, String... params) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            q.append(q.length() == 0 ? "?" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return server.post(path + q, contentType, body);
    }

    private static JsonNode docs(String core, String q) throws Exception {
        // Unlike numFound, this returns the documents themselves, so it holds at most Solr's
        // default page of rows.
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "wt", "json");
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body).path("response").path("docs");
    }

    /** The one document matching q, waiting up to 10 s for a soft commit. */
    private static JsonNode waitForDoc(String core, String q) throws Exception {
        // Polls up to 50 times, 200 ms apart (about 10 s), and stops as soon as a document
        // matches; after that exactly one match is required.
        for (int i = 0; i < 50 && docs(core, q).size() == 0; i++) {
            Thread.sleep(200);
        }
        JsonNode found = docs(core, q);
        assertEquals(found.toString(), 1, found.size());
        return found.get(0);
    }

    @Test
    public void dataSourceFieldsCopiesLiteralsLookupsAndErrorMessages() throws Exception {
        String ds = coreWithDataSource("it_pop", "");
        // Adds crawled as a tdate field, so the Date value and cv.strip.time act on a typed field.
        server.post("/rest/schema/it_pop/update", "application/json",
                "{\"schemaFields\":[{\"fieldName\":\"crawled\",\"type\":\"tdate\"}]}");
        coreWithDataSource("it_ref", "");
        // The reference core holds one document, r1, for the lookup to find.
        post("/it_ref/update", "application/json", "[{\"contentid\":\"r1\",\"title\":\"Ref title\"}]", "commit", "true");

        // Built with SolrJ so the request parameters and a Date field value travel in one
        // UpdateRequest.
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("contentid", "tmp");
        doc.addField("Url", "/share/a.txt");
        doc.addField("FileName", "a.txt");
        doc.addField("ref", "r1");
        doc.addField("DocumentType", "2");
        doc.addField("ErrorCode", "433");
        doc.addField("crawled", Date.from(Instant.parse("2024-03-05T17:45:12Z")));
        UpdateRequest req = new UpdateRequest();
        req.add(doc);
        req.setParam("update.chain", "cv-update-chain");
        // These parameters drive the chain: fm.ds names the data source, cv.literal sets a field,
        // cv.copy copies FileName into title, primary_key picks Url as the new contentid, and
        // cv.strip.time truncates crawled to the day.
        req.setParam("fm.ds", ds);
        req.setParam("cv.literal.sea_push_counter", "3");
        req.setParam("cv.copy.FileName", "title");
        req.setParam("primary_key", "Url");
        req.setParam("cv.strip.time", "crawled");
        // $ref$ takes the document's ref value, so the lookup runs contentid:r1 on it_ref; the
        // hit's title goes to reftitle and the hit count ($count$) to refcount.
        req.setParam("lookupparams", "[{\"source\":\"it_ref\",\"query\":\"contentid:$ref$\","
                + "\"fieldmap\":{\"title\":\"reftitle\",\"$count$\":\"refcount\"}}]");
        req.setParam("commit", "true");
        // try-with-resources closes the SolrJ client after the one request.
        try (HttpSolrClient solr = new HttpSolrClient.Builder(server.getBaseUrl()).build()) {
            req.process(solr, "it_pop");
        }

        // The document is found under its Url, not under tmp, because primary_key replaced
        // contentid.
        JsonNode d = waitForDoc("it_pop", "contentid:\"/share/a.txt\"");
        assertEquals(ds, d.path("data_source").asText());
        assertEquals("DS it_pop", d.path("data_source_name").asText());
        assertEquals("blank", d.path("data_source_type").asText());
        assertEquals(3, d.path("sea_push_counter").asInt());
        assertEquals("[\"a.txt\"]", d.path("title").toString());
        // 2024-03-05T17:45:12Z loses its time of day and becomes 2024-03-05T00:00:00Z.
        assertEquals("2024-03-05T00:00:00Z", d.path("crawled").asText());
        assertEquals("[\"Ref title\"]", d.path("reftitle").toString());
        assertEquals("[\"1\"]", d.path("refcount").toString());
        // The expected IsFile, IsFolder and ErrorMessage come from the DocumentType and ErrorCode
        // values sent above.
        assertFalse(d.path("IsFile").asBoolean());
        assertTrue(d.path("IsFolder").asBoolean());
        assertEquals("[\"The query is malformed\"]", d.path("ErrorMessage").toString());
    }

    @Test
    public void emptyDataSourceFieldIsReplacedByTheDataSourceId() throws Exception {
        String ds = coreWithDataSource("it_pop_empty", "");
        // data_source is present but empty, and is still expected to be filled with the data
        // source id.
        WebAppServer.Reply reply = post("/it_pop_empty/update", "application/json", "[{\"contentid\":\"e1\",\"data_source\":\"\",\"title\":\"Empty\"}]",
                "update.chain", "cv-update-chain", "fm.ds", ds, "commit", "true");
        assertEquals(reply.toString(), 200, reply.status);
        JsonNode d = waitForDoc("it_pop_empty", "contentid:e1");
        assertEquals(ds, d.path("data_source").asText());
    }

    @Test
    public void ediscoveryPropertyForwardsMappedDocumentsKeyedByMachineAddress() throws Exception {
        String source = coreWithDataSource("it_fwd_src", "");
        String target = coreWithDataSource("it_fwd_dst", "");
        // Sets up forwarding from source to target: hostname maps to host, host is the primary
        // key, and the key is modified by machineidentifier into the machineid field.
        WebAppServer.Reply reply = server.post("/rest/datasource/" + source + "/ediscoveryproperty", "application/json",
                "{\"targetDatasourceId\":" + target + ",\"primaryKey\":\"host\",\"fieldList\":\"host,title\","
                        + "\"modifyPrimaryKey\":true,\"primaryKeyModifier\":\"machineidentifier\","
                        + "\"modifiedPrimaryKey\":\"machineid\",\"sourceToTargetFieldNameMap\":{\"hostname\":\"host\"}}");
        assertEquals(0, JSON.readTree(reply.body).path("errorCode").asInt(-1));

        post("/it_fwd_src/update", "application/json", "[{\"contentid\":\"s1\",\"hostname\":\"localhost\",\"title\":\"First\"}]",
                "update.chain", "cv-update-chain", "fm.ds", source, "commit", "true");
        JsonNode d = waitForDoc("it_fwd_dst", "machineid:127_0_0_1");
        assertEquals("localhost", d.path("contentid").asText());
        assertEquals("[\"First\"]", d.path("title").toString());
        assertEquals("[\"" + source + "\"]", d.path("sourceDatasourceId").toString());
        // Forwarding also leaves the source document indexed in its own core.
        assertEquals(1, docs("it_fwd_src", "contentid:s1").size());

        // Another name of the same machine updates the document already there.
        post("/it_fwd_src/update", "application/json", "[{\"contentid\":\"s2\",\"hostname\":\"127.0.0.1\",\"title\":\"Second\"}]",
                "update.chain", "cv-update-chain", "fm.ds", source, "commit", "true");
        d = waitForDoc("it_fwd_dst", "title:Second");
        assertEquals("localhost", d.path("contentid").asText());
        assertEquals(1, docs("it_fwd_dst", "*:*").size());
    }

    @Test
    public void contentAnalyzerPutsExtractedTextIntoListedFilesAndMarksOthers() throws Exception {
        // catargeturl points this data source at the stub extractor.
        String ds = coreWithDataSource("it_ca", ",\"iscaenabled\":true,\"catargeturl\":\"http://127.0.0.1:" + extractorPort + "/extract\"");
        // A ping with isPing gets 200 with no body, content type or data source.
        assertEquals(200, post("/it_ca/update/cvextract", null, null, "isPing", "true").status);

        // literal.* parameters set fields of the extracted document; the plain-text body is
        // expected back as its content.
        WebAppServer.Reply reply = post("/it_ca/update/cvextract", "text/plain", "Quarterly figures inside", "fm.ds", ds,
                "literal.contentid", "f1", "literal.FileName", "report.txt", "literal.FileExtension", "txt", "commit", "true");
        assertEquals(reply.toString(), 200, reply.status);
        JsonNode d = waitForDoc("it_ca", "contentid:f1");
        assertEquals("[\"Quarterly figures inside\"]", d.path("content").toString());
        assertEquals("1", d.path("CAState").asText());
        assertEquals("DS it_ca", d.path("data_source_name").asText());

        // A .bin file posted through the normal chain gets CAState 2 and no content field, against
        // CAState 1 for the extracted txt file.
        post("/it_ca/update", "application/json", "[{\"contentid\":\"f2\",\"FileName\":\"tool.bin\",\"FileExtension\":\"bin\"}]",
                "update.chain", "cv-update-chain", "fm.ds", ds, "commit", "true");
        d = waitForDoc("it_ca", "contentid:f2");
        assertEquals("2", d.path("CAState").asText());
        assertTrue(d.path("content").isMissingNode());

        // The service down: the document fails with 594 and is not indexed.
        int closed;
        // Binds a free port and closes it at once, so a URL built from it points at a port where
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String down = coreWithDataSource("it_ca_down", ",\"iscaenabled\":true,\"catargeturl\":\"http://127.0.0.1:" + closed + "/extract\"");
        reply = post("/it_ca_down/update/cvextract", "text/plain", "text", "fm.ds", down, "literal.contentid", "f3",
                "literal.FileName", "a.txt", "literal.FileExtension", "txt", "commit", "true");
        // The failure shows up as HTTP 500 with a body that names the down service.
        assertEquals(500, reply.status);
        assertTrue(reply.body, reply.body.contains("Content Extractor Service Down"));
        assertEquals(0, docs("it_ca_down", "contentid:f3").size());
    }

    @Test
    public void atomicSetsFieldsOfMatchingDocumentsAndHistoryWriterClosesUnfinishedJobs() throws Exception {
        coreWithDataSource("it_atomic", "");
        post("/it_atomic/update", "application/json", "[{\"contentid\":\"a\",\"data_source\":\"1\",\"FileName\":\"a.txt\"},"
                + "{\"contentid\":\"b\",\"data_source\":\"2\",\"FileName\":\"b.txt\"}]", "commit", "true");
        // The /atomic handler takes an XML add whose doc holds a query instead of an id; each
        // matching document gets the set operations, and null="true" removes the field.
        WebAppServer.Reply reply = post("/it_atomic/atomic", "text/xml", "<add><doc><query>data_source:1</query>"
                + "<field name=\"CAState\" update=\"set\">2</field><field name=\"FileName\" update=\"set\" null=\"true\"/>"
                + "</doc></add>", "commit", "true");
        assertEquals(reply.toString(), 200, reply.status);
        JsonNode a = docs("it_atomic", "contentid:a").get(0);
        assertEquals("2", a.path("CAState").asText());
        assertTrue(a.path("FileName").isMissingNode());
        // data_source stays as it was, and document b, which did not match, keeps FileName and
        // gains no CAState.
        assertEquals("1", a.path("data_source").asText());
        JsonNode b = docs("it_atomic", "contentid:b").get(0);
        assertEquals("b.txt", b.path("FileName").asText());
        assertTrue(b.path("CAState").isMissingNode());

        // The history writer's first use marks jobs left running STOPPED through datasourceinfo/atomic.
        post("/datasourceinfo/update", "application/json", "[{\"contentid\":\"it_h1\",\"docType\":\"datasourceHistory\","
                + "\"datasourceId\":9999,\"job_id\":\"it_j1\",\"crawl_state\":\"RUNNING\",\"isCompletedJob\":false}]", "commit", "true");
        server.get("/rest/dsstatus/it_j1", "dsId", "9999");
        // Polled because the STOPPED update may not be visible right after the status call;
        // isUnfinishedJob is expected true, and isCompletedJob, false before, is expected to be
        // gone.
        JsonNode h = waitForDoc("datasourceinfo", "contentid:it_h1 AND crawl_state:STOPPED");
        assertTrue(h.path("isUnfinishedJob").asBoolean());
        assertTrue(h.path("isCompletedJob").isMissingNode());
    }
}
