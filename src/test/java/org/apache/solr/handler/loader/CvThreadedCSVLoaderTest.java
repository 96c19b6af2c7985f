/*
 * Runs the /cvcsvupdate handler on a throwaway embedded core and checks both its reply values and
 * what reached the index. startCore builds the core once from a minimal solrconfig and schema in a
 * temp folder. Every test goes through sendFiles, which calls the handler directly with fixed
 * defaults plus the caller's pairs, while count queries the committed index through the
 * EmbeddedSolrServer. The tests use distinct key prefixes, so their documents do not collide in
 * the shared core.
 */
package org.apache.solr.handler.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loads of /cvcsvupdate ("solr.CvUpdateRequestHandler") on a small embedded core: header and
 * fieldnames, failed rows, and the operations on a load's token.
 */
public class CvThreadedCSVLoaderTest {

    private static Path dir;
    private static CoreContainer container;
    private static EmbeddedSolrServer solr;

    @BeforeClass
    public static void startCore() throws Exception {
        dir = Files.createTempDirectory("csvloader");
        Path conf = Files.createDirectories(dir.resolve("c/conf"));
        Files.writeString(dir.resolve("solr.xml"), "<solr/>");
        Files.writeString(dir.resolve("c/core.properties"), "name=c\n");
        Files.writeString(conf.resolve("solrconfig.xml"), "<config><luceneMatchVersion>8.8.0</luceneMatchVersion>"
                + "<schemaFactory class=\"ClassicIndexSchemaFactory\"/><updateHandler class=\"solr.DirectUpdateHandler2\"/>"
                + "<requestHandler name=\"/select\" class=\"solr.SearchHandler\"/>"
                + "<requestHandler name=\"/cvcsvupdate\" class=\"solr.CvUpdateRequestHandler\"/></config>");
        // contentid is the unique key and n an int, so a non-numeric n fails its row; the
        // catch-all dynamic field takes any other CSV column as a string.
        Files.writeString(conf.resolve("schema.xml"), "<schema name=\"t\" version=\"1.6\">"
                + "<fieldType name=\"string\" class=\"solr.StrField\"/><fieldType name=\"int\" class=\"solr.IntPointField\"/>"
                + "<uniqueKey>contentid</uniqueKey><field name=\"contentid\" type=\"string\" indexed=\"true\" stored=\"true\"/>"
                + "<field name=\"n\" type=\"int\" indexed=\"true\" stored=\"true\"/>"
                + "<dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\"/></schema>");
        container = CoreContainer.createAndLoad(dir);
        solr = new EmbeddedSolrServer(container, "c");
    }

    @AfterClass
    public static void stopCore() throws Exception {
        solr.close();
    }

    /** A request to /cvcsvupdate with the file (if any) and the name/value pairs; returns the reply. */
    private static SolrQueryResponse send(String csv, String... params) throws Exception {
        return sendFiles(csv == null ? List.of() : List.of(csv), params);
    }

    /** A request to /cvcsvupdate with the files (if any) and the name/value pairs; returns the reply. */
    private static SolrQueryResponse sendFiles(List<String> files, String... params) throws Exception {
        ModifiableSolrParams p = new ModifiableSolrParams();
        // Defaults for every request: key is copied into contentid, and the commit makes rows
        // visible to count at once. set replaces values, so a caller's pair with the same name
        // overrides these.
        p.set("use_custom_update_handler", "true");
        p.set("cv.copy.key", "contentid");
        p.set("commit", "true");
        // Pairs are read two at a time; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            p.set(params[i], params[i + 1]);
        }
        SolrQueryResponse rsp = new SolrQueryResponse();
        try (SolrCore core = container.getCore("c"); LocalSolrQueryRequest req = new LocalSolrQueryRequest(core, p)) {
            if (!files.isEmpty()) {
                List<ContentStream> streams = new ArrayList<>();
                for (String csv : files) {
                    // Each text becomes its own temp file in the core folder and its own content
                    // stream, so one request can load several files.
                    Path file = Files.writeString(Files.createTempFile(dir, "in", ".csv"), csv);
                    streams.add(new ContentStreamBase.FileStream(file.toFile()));
                }
                req.setContentStreams(streams);
            }
            // The handler is called directly rather than over HTTP, so results are read from the
            // response values and a failure shows in getException.
            core.getRequestHandler("/cvcsvupdate").handleRequest(req, rsp);
        }
        return rsp;
    }

    private static Object get(SolrQueryResponse rsp, String name) {
        return rsp.getValues().get(name);
    }

    private static long count(String q) throws Exception {
        return solr.query(new SolrQuery(q)).getResults().getNumFound();
    }

    @Test
    public void headerFieldnamesCommentsCopiesAndLiterals() throws Exception {
        // the header line names the fields; "#" lines are comments; key is copied into contentid
        SolrQueryResponse rsp = send("key,name\n# a note\nk1,Ann\nk2,Bob\n", "commentStart", "#", "literal.src", "h");
        assertEquals("FINISHED", get(rsp, "jobState"));
        assertEquals(2L, get(rsp, "count"));
        assertEquals(1, count("contentid:k1 AND key:k1 AND name:Ann AND src:h"));
        // given fieldnames with header=true: the file's own header line is skipped
        send("a,b\nk3,Cid\n", "fieldnames", "key,name", "header", "true", "separator", ",");
        assertEquals(1, count("contentid:k3 AND name:Cid"));
        // name:b would match if the file's header row had been loaded as data.
        assertEquals(0, count("name:b"));
        // skipLines comes before the header line
        send("junk line\nkey;name\nk4;Dee\n", "skipLines", "1", "separator", ";");
        assertEquals(1, count("contentid:k4 AND name:Dee"));
    }

    @Test
    public void eachFileOfALoadNamesItsFieldsByItsOwnHeaderLine() throws Exception {
        SolrQueryResponse rsp = sendFiles(List.of("contentid,name\nf1,Eve\n", "name,contentid\nFay,f2\n"));
        assertEquals(2L, get(rsp, "count"));
        assertEquals(1, count("contentid:f2 AND name:Fay"));
    }

    @Test
    public void failedRowsAreReportedOrEndTheLoad() throws Exception {
        String csv = "key,n\nr1,1\nr2\nr3,x\nr4,4\n";
        SolrQueryResponse rsp = send(csv);
        assertEquals("FINISHED", get(rsp, "jobState"));
        assertEquals(2L, get(rsp, "count"));
        assertEquals(2L, get(rsp, "failed"));
        // crawlerrors maps a key to a list of messages; the test takes the list of its only entry.
        List<String> errors = ((Map<String, List<String>>) get(rsp, "crawlerrors")).values().iterator().next();
        assertEquals("line=3, expected 2 values but got 1", errors.get(0));
        assertTrue(errors.get(1), errors.get(1).startsWith("line=4, ERROR: [doc=r3] Error adding field 'n'='x'"));
        assertEquals(1, count("contentid:r4 AND n:4"));

        // Replacing r with s gives fresh keys s1 to s4; with stop_on_exception the load ends at s2
        // after s1 was added, so count is 1.
        rsp = send(csv.replace("r", "s"), "stop_on_exception", "true");
        assertEquals("EXCEPTION", get(rsp, "jobState"));
        assertEquals(1L, get(rsp, "count"));
        // the text CSVCrawlerController turns into "File=..., line=..., expected ..."
        assertTrue((String) get(rsp, "errorMsg"), Pattern.compile(
                "CSVLoader: input=(.*), line=2,expected 2 values but got 1\\n\\tvalues=\\{'s2',\\}").matcher(
                        (String) get(rsp, "errorMsg")).find());
    }

    @Test
    public void threadedLoadIsFollowedByItsToken() throws Exception {
        // threaded=true returns a token at once while the load goes on.
        SolrQueryResponse started = send("key,v\nt1,a\nt2,b\n", "threaded", "true");
        String token = (String) get(started, "token");
        assertNotNull(token);
        SolrQueryResponse status = send(null, "operation_type", "status", "token", token);
        // Polls up to 100 times at 100 ms, about 10 s in all.
        for (int i = 0; i < 100 && !"FINISHED".equals(get(status, "jobState")); i++) {
            Thread.sleep(100);
            status = send(null, "operation_type", "status", "token", token);
        }
        assertEquals("FINISHED", get(status, "jobState"));
        assertEquals(2L, get(status, "count"));
        // stop on a load that has already finished still reports FINISHED; after remove.token the
        // token is unknown, so status gives EXCEPTION.
        assertEquals("FINISHED", get(send(null, "operation_type", "stop", "token", token), "jobState"));
        assertEquals("FINISHED", get(send(null, "operation_type", "remove.token", "token", token), "jobState"));
        assertEquals("EXCEPTION", get(send(null, "operation_type", "status", "token", token), "jobState"));

        // With no content stream at all, the reply carries RequestErrors and an exception.
        SolrQueryResponse noFile = send(null);
        assertEquals(List.of("missing content stream"), get(noFile, "RequestErrors"));
        assertNotNull(noFile.getException());
        // A two-character separator makes the load end in EXCEPTION.
        assertEquals("EXCEPTION", get(send("a\n", "separator", "ab"), "jobState"));
    }
}
