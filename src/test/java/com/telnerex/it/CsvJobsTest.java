/*
 * Tests CSV data sources end to end against the shared web app, writing input files under a
 * temporary directory. create makes the core with CREATECORE and then sends a MANAGEDS create
 * built as a map and serialised to JSON. createOk insists on a positive id, and waitEnded polls
 * GETSTATUS until the run ends. numFound and fieldType query Solr directly to check indexed
 * documents and schema field types. Each test uses its own core name, so counts in one test are
 * not affected by another.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CSV data source jobs against the running web app: upload, meta-info preview, MANAGEDS
 * create, STARTJOB / GETSTATUS / dsstatus, a second run, STOPJOB; then the create-time rules.
 */
public class CsvJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static WebAppServer server;
    private static Path dir;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
        dir = Files.createTempDirectory("csvjobs");
    }

    /**
     * Strings are sent as given and other objects are serialised with Jackson, so callers can pass
     * either hand-written JSON or a map.
     */
    private static JsonNode collection(String type, Object object) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", type, "object",
                object instanceof String ? (String) object : JSON.writeValueAsString(object));
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static Path write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        // Parent folders are created so names like "folder/a.csv" work, and an existing file is
        // overwritten, which the rerun test relies on.
        return Files.writeString(file, content);
    }

    /** MANAGEDS create of a csv data source in a new core; returns the reply. */
    private static JsonNode create(String core, String name, Object... props) throws Exception {
        // The CREATECORE reply is not checked, so a core that already exists does not fail the
        // call.
        server.get("/servlets/collection", "type", "CREATECORE", "corename", core);
        Map<String, Object> ds = new HashMap<>();
        ds.put("operationtype", "create");
        ds.put("type", "csv");
        ds.put("corename", core);
        ds.put("name", name);
        // Props are key/value pairs; the i + 1 bound drops a trailing key that has no value.
        for (int i = 0; i + 1 < props.length; i += 2) {
            ds.put((String) props[i], props[i + 1]);
        }
        return collection("MANAGEDS", ds);
    }

    private static long createOk(String core, String name, Object... props) throws Exception {
        JsonNode reply = create(core, name, props);
        assertTrue(reply.toString(), reply.path("datasourceId").asLong() > 0);
        return reply.path("datasourceId").asLong();
    }

    private static JsonNode status(long id) throws Exception {
        return collection("GETSTATUS", "{\"id\":\"" + id + "\"}");
    }

    /** GETSTATUS until the run has ended (the poller looks every 5 s). */
    private static JsonNode waitEnded(long id) throws Exception {
        // Up to 120 checks 500 ms apart, about 60 s, stopping at FINISHED, STOPPED or EXCEPTION;
        // on timeout the error shows a fresh status.
        for (int i = 0; i < 120; i++) {
            JsonNode status = status(id);
            if (List.of("FINISHED", "STOPPED", "EXCEPTION").contains(status.path("crawl_state").asText())) {
                return status;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("job " + id + " did not end: " + status(id));
    }

    private static long numFound(String core, String q) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "rows", "0", "wt", "json");
        // The reply is not status-checked; an error body has no numFound and reads as 0.
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    private static String fieldType(String core, String field) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/schema/fields/" + field, "wt", "json");
        // A missing field reads as an empty type string.
        return JSON.readTree(reply.body).path("field").path("type").asText();
    }

    @Test
    public void uploadStoresFileUnderDataSourceFolderAndGetinfoAnswersIt() throws Exception {
        long id = createOk("csv_up", "Up", "emptydatasource", true);
        // Uploads live under data/uploadfiles/<name>_<id> in CV_HOME, for example Up_5 for id 5.
        String home = server.getCvHome().resolve("data/uploadfiles/Up_" + id).toString();
        JsonNode info = JSON.readTree(server.get("/rest/upload/getinfo/" + id, "parentFolder", "true").body);
        assertEquals(home, info.path("response").asText());

        // A hand-built multipart body with boundary XyZ and CRLF line ends, whose file part holds
        // two CSV lines.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\na,b\n1,2\n\r\n--XyZ--\r\n";
        WebAppServer.Reply reply = server.post("/rest/upload/" + id, "multipart/form-data; boundary=XyZ", body);
        Path stored = Path.of(JSON.readTree(reply.body).path("response").asText());
        // The stored path must lie inside the data source folder and keep the uploaded file name.
        assertTrue(reply.body, stored.startsWith(home) && stored.endsWith("p.csv"));
        assertEquals("a,b\n1,2\n", Files.readString(stored));
    }

    @Test
    public void metainfoPreviewsRowsAndGuessesColumnTypes() throws Exception {
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "csv_meta");
        Path file = write("meta.csv", "n,big,price,ok,born,name,deleted\n"
                + "1,3000000000,2.5,TRUE,2020-01-05,Ann,7\n2,4000000000,3,false,2021-02-03,Bob,8\n3,1,1,true,x,Cid,9\n");
        // rows "2" limits the preview to two data rows, and DSCoreName names the core whose schema
        // is consulted.
        String request = JSON.writeValueAsString(Map.of("type", "csv", "additionalInfos",
                Map.of("filePaths", file.toString(), "header", "true", "rows", "2", "DSCoreName", "csv_meta")));
        JsonNode info = JSON.readTree(server.post("/rest/metainfo", "application/json", request).body).path("response");
        StringBuilder types = new StringBuilder();
        info.path("queryInfo").path("columnNames").forEach(c -> types.append(c.path("dataType").asText()).append(' '));
        // types are guessed from the first data row; a field already in the core keeps its schema type
        assertEquals(info.toString(), "int long double boolean tdate string boolean ", types.toString());
        // The third data row is left out of the preview, and values come back as strings exactly
        // as written.
        assertEquals("[[\"1\",\"3000000000\",\"2.5\",\"TRUE\",\"2020-01-05\",\"Ann\",\"7\"],"
                + "[\"2\",\"4000000000\",\"3\",\"false\",\"2021-02-03\",\"Bob\",\"8\"]]",
                info.path("queryInfo").path("outputInfos").path("rows").toString());
    }

    @Test
    public void createOnFilesAddsSchemaFieldsTheHeaderNeeds() throws Exception {
        Path file = write("people.csv", "id,full name,age\n1,Ann,31\n");
        // field_datatype sets age to int; the header name "full name" becomes the field full_name
        // with type text_general.
        long id = createOk("csv_create", "People", "filePaths", List.of(file.toString()), "header", true,
                "primary_key", "id", "field_datatype", Map.of("age", "int"));
        assertEquals("int", fieldType("csv_create", "age"));
        assertEquals("text_general", fieldType("csv_create", "full_name"));
        // One datasource document is stored in datasourceinfo for the new id.
        assertEquals(1, numFound("datasourceinfo", "docType:datasource AND datasourceId:" + id));
    }

    @Test
    public void startJobLoadsFolderAndStatusCountsIt() throws Exception {
        // The k2 row of a.csv has two values for three columns, so it fails while the other three
        // rows across both files are added.
        write("folder/a.csv", "key,city,pop\nk1,Oslo,700\nk2,Rome\nk3,Lima,900\n");
        write("folder/b.csv", "key,city,pop\nk4,Kiev,300\n");
        long id = createOk("csv_start", "Cities", "folder", dir.resolve("folder").toString(), "header", true,
                "primary_key", "key");
        JsonNode started = collection("STARTJOB", "{\"id\":\"" + id + "\"}");
        // STARTJOB answers while the load is still RUNNING; the outcome is read after waitEnded.
        assertEquals(started.toString(), "RUNNING", started.path("crawl_state").asText());
        JsonNode status = waitEnded(id);
        assertEquals(status.toString(), "FINISHED", status.path("crawl_state").asText());
        assertEquals(3, status.path("num_new").asLong());
        assertEquals(1, status.path("num_failed").asLong());
        assertTrue(status.toString(), status.path("message").asText().contains("a.csv=[line=3, expected 3 values but got 2]"));
        // contentid comes from the primary_key column, and data_source holds the data source id.
        assertEquals(1, numFound("csv_start", "contentid:k4 AND city:Kiev AND data_source:" + id));

        // The dsstatus view reports the same 3 added documents.
        JsonNode ds = JSON.readTree(server.post("/rest/dsstatus", "application/x-www-form-urlencoded", "dsId=" + id).body);
        JsonNode counts = ds.path("response").path(String.valueOf(id));
        assertEquals(ds.toString(), 3, counts.path("count").asLong());
        assertEquals(3, counts.path("numAdded").asLong());
        assertEquals("FINISHED", counts.path("crawlState").asText());
    }

    @Test
    public void secondRunWithChangedFilesReplacesTheOlderPush() throws Exception {
        // a neighbour in the same core, pushed with the same counter, is neither counted nor deleted
        long other = createOk("csv_rerun", "Other", "filePaths", List.of(write("other.csv", "id,v\n9,z\n").toString()));
        // The neighbour's run is finished before the second source is created in the same core.
        server.get("/rest/job/start/" + other);
        waitEnded(other);
        Path file = write("run.csv", "id,v\n1,a\n2,b\n");
        long id = createOk("csv_rerun", "Rerun", "filePaths", List.of(file.toString()), "primary_key", "id");
        server.get("/rest/job/start/" + id);
        assertEquals(2, waitEnded(id).path("num_new").asLong());
        assertEquals(2, numFound("csv_rerun", "data_source:" + id));

        // Row 2 is dropped and row 3 added; after the rerun only rows 1 and 3 remain, with row 1
        // carrying the new value, so documents from the earlier push that are gone from the file
        // are deleted.
        write("run.csv", "id,v\n1,c\n3,d\n");
        server.get("/rest/job/start/" + id);
        assertEquals(2, waitEnded(id).path("num_new").asLong());
        assertEquals(2, numFound("csv_rerun", "data_source:" + id));
        assertEquals(0, numFound("csv_rerun", "contentid:2"));
        assertEquals(1, numFound("csv_rerun", "contentid:1 AND v:c"));
        assertEquals(1, numFound("csv_rerun", "data_source:" + other));
    }

    @Test
    public void stopJobStopsARunningLoad() throws Exception {
        StringBuilder rows = new StringBuilder("id,title\n");
        // 200000 rows, so that STOPJOB, sent straight after STARTJOB, finds the load running and
        // fewer than all rows are indexed.
        for (int i = 0; i < 200000; i++) {
            rows.append(i).append(",title ").append(i).append('\n');
        }
        Path file = write("big.csv", rows.toString());
        long id = createOk("csv_stop", "Big", "filePaths", List.of(file.toString()), "header", true, "primary_key", "id");
        collection("STARTJOB", "{\"id\":\"" + id + "\"}");
        JsonNode stopping = collection("STOPJOB", "{\"id\":\"" + id + "\"}");
        // The immediate reply may say STOPPING or STOPPED, so only the prefix is checked.
        assertTrue(stopping.toString(), stopping.path("crawl_state").asText().startsWith("STOPP"));
        assertEquals("STOPPED", waitEnded(id).path("crawl_state").asText());
        long loaded = numFound("csv_stop", "*:*");
        assertTrue("loaded " + loaded, loaded < 200000);
    }

    @Test
    public void createChecksHeaderFieldnamesAndSeparator() throws Exception {
        Path tabs = write("tabs.tsv", "a\tb\n1\t2\n");
        // 171 when header is false and no fieldnames are given, and 175 for a two-character
        // separator.
        assertEquals(171, create("csv_rules", "NoHeader", "filePaths", List.of(tabs.toString()), "header", false)
                .path("error").path("errorCode").asInt());
        assertEquals(175, create("csv_rules", "BadSep", "filePaths", List.of(tabs.toString()), "separator", ";;")
                .path("error").path("errorCode").asInt());
        // fieldnames must have as many names as the file has columns
        assertEquals(60, create("csv_rules", "Short", "filePaths", List.of(tabs.toString()), "separator", "TAB",
                "header", false, "fieldnames", "x").path("error").path("errorCode").asInt());
        // no header flag: the first line is taken as the header; TAB stands for the tab character
        createOk("csv_rules", "Tabs", "filePaths", List.of(tabs.toString()), "separator", "TAB");
        // With TAB as the separator, the header line a, b is read, which adds the field b.
        assertEquals("text_general", fieldType("csv_rules", "b"));
        // "&#9;" is the character-reference form of the tab and is accepted too; fieldnames x,y
        // match the two columns, so this create succeeds.
        createOk("csv_rules", "Named", "filePaths", List.of(tabs.toString()), "separator", "&#9;", "header", false,
                "fieldnames", "x,y");
        assertEquals("text_general", fieldType("csv_rules", "y"));
    }
}
