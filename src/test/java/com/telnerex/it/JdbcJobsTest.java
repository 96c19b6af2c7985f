/*
 * Tests the JDBC import jobs of the running web app against an H2 file database under the app's
 * home directory. startServer copies the H2 driver jar into the shared lib folder and registers a
 * PAUSE SQL alias. Each test then creates its own table and core, registers a data source through
 * MANAGEDS, and drives it with STARTJOB, STOPJOB or a REST start. It checks the outcome three
 * ways: the servlet's GETSTATUS, the per-source DataImportHandler endpoint dataimport_<id>, and
 * Solr counts filtered on data_source.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnerex.common.util.CommonUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC jobs (DataImportHandler) against the running web app, on tables of an H2 file
 * database the tests create; the app, its cores and DIH see the same files.
 */
public class JdbcJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The sql helper and every data source sent to the app use this password with user sa, so the
     * app opens the same H2 file as the tests.
     */
    private static final String PASSWORD = "secret";

    private static WebAppServer server;
    /**
     * Built once in startServer; every test table, data source and metainfo request uses this one
     * database file.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
        // An H2 file URL with no options, so the first connection made by sql creates the database
        // files under the app home.
        url = "jdbc:h2:" + server.getCvHome().resolve("h2").resolve("shop");
        // as a user does: the driver jar into the shared lib folder (cores see the class path)
        Path sharedLib = server.getCvHome().resolve("app").resolve("sharedLib");
        Files.createDirectories(sharedLib);
        // Finds the jar that H2's Driver class was loaded from, so the copy below is exactly the
        // driver the tests use.
        Path jar = Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // REPLACE_EXISTING lets the copy run again against an app home that already holds the jar.
        Files.copy(jar, sharedLib.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        // Maps PAUSE(ms) to Thread.sleep so a query can slow itself row by row;
        // stopJobAbortsARunningImport needs this to keep an import running long enough to stop. IF
        // NOT EXISTS lets it run against an existing database.
        sql("CREATE ALIAS IF NOT EXISTS PAUSE FOR 'java.lang.Thread.sleep(long)'");
    }

    private static void sql(String... statements) throws Exception {
        // Opens a new connection for each call and runs the statements in order on one Statement;
        // the first failing statement throws and the rest are skipped.
        try (Connection c = DriverManager.getConnection(url, "sa", PASSWORD); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Each test gives its own table name, so tests sharing the database file do not see each
     * other's rows.
     */
    private static void table(String name) throws Exception {
        // Columns ID, NAME and CHANGED: metaInfo expects 3 columns and primary key ID. CHANGED
        // defaults to the insert time, so a later insert counts as new for a delta query.
        sql("CREATE TABLE " + name + "(ID INT PRIMARY KEY, NAME VARCHAR(40), CHANGED TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
                // older than any import: DIH keeps last_index_time to the second
                "INSERT INTO " + name + "(ID, NAME, CHANGED) VALUES (1, 'one', TIMESTAMP '2000-01-01 00:00:00'), (2, 'two', TIMESTAMP '2000-01-01 00:00:00')");
    }

    private static JsonNode servlet(String type, String object) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", type, "object", object);
        // Fails with the whole reply as the message when the servlet answers anything other than
        // 200.
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static void createCore(String core) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", "CREATECORE", "corename", core);
        // CREATECORE is checked by text search for errorCode 0 in the body, not by parsing.
        assertTrue(reply.toString(), reply.body.contains("\"errorCode\":0"));
    }

    /**
     * Builds a MANAGEDS request that the caller can still change. The password is encrypted with
     * CommonUtils.CVEncrpt before sending, and the primary key is always ID.
     */
    private static ObjectNode source(String op, String type, String core, String name, String select) {
        ObjectNode o = JSON.createObjectNode();
        o.put("operationtype", op).put("type", type).put("corename", core).put("name", name).put("driver", "org.h2.Driver")
                .put("url", url).put("username", "sa").put("password", CommonUtils.CVEncrpt(PASSWORD))
                .put("sql_select_statement", select).put("primary_key", "ID");
        return o;
    }

    private static long create(ObjectNode source) throws Exception {
        JsonNode reply = servlet("MANAGEDS", source.toString());
        assertEquals(reply.toString(), 0, reply.path("error").path("errorCode").asInt());
        // An id of 0 would mean the reply had no datasourceId; the errorCode check above fails
        // first.
        return reply.path("datasourceId").asLong();
    }

    private static JsonNode job(String type, long id) throws Exception {
        // STARTJOB, STOPJOB and GETSTATUS all take only the data source id, sent as a string.
        return servlet(type, "{\"id\":\"" + id + "\"}");
    }

    /** GETSTATUS until the job has ended. */
    private static JsonNode awaitEnd(long id) throws Exception {
        // At most 120 polls 250 ms apart, about 30 seconds, before the test fails.
        for (int i = 0; i < 120; i++) {
            JsonNode status = job("GETSTATUS", id);
            String state = status.path("crawl_state").asText();
            // Any state other than the three in-progress ones counts as ended, so FINISHED,
            // STOPPED and EXCEPTION are all returned for the caller to assert.
            if (!state.equals("RUNNING") && !state.equals("STARTING") && !state.equals("STOPPING")) {
                return status;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("job " + id + " did not end");
    }

    private static String dihStatus(String core, long id) throws Exception {
        // Returns Reply.toString() rather than the body; the delete test relies on that text
        // starting with the HTTP status.
        return server.get("/" + core + "/dataimport_" + id, "command", "status", "wt", "json").toString();
    }

    private static long numFound(String core, String q) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "rows", "0", "wt", "json");
        // rows=0 asks only for the count; a missing numFound reads as 0.
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    private static JsonNode metaInfo(String tablesInfo) throws Exception {
        // The password goes encrypted, as in source. Callers pass tablesInfo as a JSON fragment
        // that starts with a comma, or an empty string for none.
        String body = "{\"type\":\"jdbc\",\"driver\":\"org.h2.Driver\",\"url\":\"" + url + "\",\"username\":\"sa\",\"password\":\""
                + CommonUtils.CVEncrpt(PASSWORD) + "\",\"isFlatQuery\":false" + tablesInfo + "}";
        return JSON.readTree(server.post("/rest/metainfo", "application/json", body).body).path("response");
    }

    @Test
    public void getJdbcDriversListsTheDriverOfCoreAndSharedLib() throws Exception {
        createCore("jdbc_drivers");
        // Both lookups must see the driver: one for an existing core and one for a core not yet
        // created (newcore), and the only copy is the jar in sharedLib.
        assertTrue(servlet("GETJDBCDRIVERS", "{\"corename\":\"jdbc_drivers\"}").toString().contains("\"org.h2.Driver\""));
        assertTrue(servlet("GETJDBCDRIVERS", "{\"newcore\":\"true\"}").toString().contains("\"org.h2.Driver\""));
    }

    @Test
    public void metaInfoListsTablesThenColumnsAndKeysOfAListedTable() throws Exception {
        table("META_T");
        String tables = metaInfo("").path("schemaInfo").toString();
        assertTrue(tables, tables.contains("\"PUBLIC.META_T\""));
        // the listed name, schema included, is sent back for columns and keys
        JsonNode info = metaInfo(",\"schemaInfo\":{\"tablesInfo\":[{\"tableName\":\"PUBLIC.META_T\"}]}").path("schemaInfo").path("tablesInfo").get(0);
        // The three columns of table: ID, NAME and CHANGED.
        assertEquals(3, info.path("columnNames").size());
        assertEquals("[\"ID\"]", info.path("primaryKey").toString());
    }

    @Test
    public void manageDataSourceWritesAHandlerPerSourceAndRemovesItOnDelete() throws Exception {
        createCore("jdbc_manage");
        table("MANAGE_T");
        Path conf = server.getCvHome().resolve("conf/solr/jdbc_manage/conf");
        // Two sources of different types on one core. Each must get its own handler and
        // dataconfig_<id>.xml, both idle before any run.
        long a = create(source("create", "jdbc", "jdbc_manage", "A", "SELECT ID, NAME FROM MANAGE_T"));
        long b = create(source("create", "eloqua", "jdbc_manage", "B", "SELECT ID FROM MANAGE_T"));
        assertTrue(dihStatus("jdbc_manage", a), dihStatus("jdbc_manage", a).contains("\"status\":\"idle\""));
        assertTrue(dihStatus("jdbc_manage", b), dihStatus("jdbc_manage", b).contains("\"status\":\"idle\""));

        // modify sends only the fields to change, keyed by id. Adding delta_sql_query must show up
        // as a deltaQuery attribute in the rewritten config file.
        ObjectNode modify = JSON.createObjectNode().put("operationtype", "modify").put("type", "jdbc").put("corename", "jdbc_manage")
                .put("id", String.valueOf(a)).put("name", "A").put("delta_sql_query", "SELECT ID FROM MANAGE_T");
        assertEquals(0, servlet("MANAGEDS", modify.toString()).path("error").path("errorCode").asInt());
        assertTrue(new String(Files.readAllBytes(conf.resolve("dataconfig_" + a + ".xml"))).contains("deltaQuery="));

        // The same request with operationtype delete removes only A: its file goes, its handler
        // answers 404, and B's file and idle handler remain.
        modify.put("operationtype", "delete");
        assertEquals(0, servlet("MANAGEDS", modify.toString()).path("error").path("errorCode").asInt());
        assertFalse(Files.exists(conf.resolve("dataconfig_" + a + ".xml")));
        assertTrue(dihStatus("jdbc_manage", a).startsWith("404"));
        assertTrue(Files.exists(conf.resolve("dataconfig_" + b + ".xml")));
        assertTrue(dihStatus("jdbc_manage", b).contains("\"status\":\"idle\""));
    }

    @Test
    public void validationAnswersConnectionAndQueryErrorsWithCodes() throws Exception {
        createCore("jdbc_invalid");
        ObjectNode unreachable = source("create", "jdbc", "jdbc_invalid", "Down", "SELECT 1 AS ID");
        // Port 1 on localhost gives a connection failure, which must be answered with error code
        // 26.
        unreachable.put("url", "jdbc:h2:tcp://localhost:1/none");
        assertEquals(26, servlet("MANAGEDS", unreachable.toString()).path("error").path("errorCode").asInt());
        JsonNode badQuery = servlet("MANAGEDS", source("create", "jdbc", "jdbc_invalid", "Bad", "SELECT ID FROM NO_SUCH_TABLE").toString());
        assertNotEquals(badQuery.toString(), 0, badQuery.path("error").path("errorCode").asInt());
        // A rejected query creates no data source, so datasourceId is missing and reads as 0.
        assertEquals(0, badQuery.path("datasourceId").asLong());
    }

    @Test
    public void startJobRunsAFullImportThenADeltaImport() throws Exception {
        createCore("jdbc_start");
        table("START_T");
        // A document of another data source, posted straight to Solr. The full import must leave
        // it in place, as the count of 1 for data_source:999 checks.
        server.post("/jdbc_start/update?commit=true", "application/json", "[{\"contentid\":\"other\",\"data_source\":\"999\"}]");
        ObjectNode source = source("create", "jdbc", "jdbc_start", "Start", "SELECT ID, NAME FROM START_T");
        // Only rows whose CHANGED is later than DIH's last_index_time are picked. The seeded rows
        // are older than any run, so the first run must be a full import.
        source.put("delta_sql_query", "SELECT ID FROM START_T WHERE CHANGED > '${dataimporter.last_index_time}'");
        long id = create(source);

        // STARTJOB answers at once with RUNNING; the import goes on in the background until
        // awaitEnd sees it end.
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        assertEquals("FINISHED", awaitEnd(id).path("crawl_state").asText());
        assertTrue(dihStatus("jdbc_start", id).contains("Full Dump Started"));
        assertEquals(2, numFound("jdbc_start", "data_source:" + id));
        assertEquals(1, numFound("jdbc_start", "data_source:999"));

        // Row 1 gets a new timestamp and row 3 takes the default, so the delta query finds exactly
        // 2 rows: num_new 2, and 3 documents in all since row 1 is replaced, not added.
        sql("UPDATE START_T SET NAME = 'uno', CHANGED = CURRENT_TIMESTAMP WHERE ID = 1", "INSERT INTO START_T(ID, NAME) VALUES (3, 'three')");
        job("STARTJOB", id);
        assertEquals(2, awaitEnd(id).path("num_new").asInt());
        assertTrue(dihStatus("jdbc_start", id).contains("Delta Dump started"));
        assertEquals(3, numFound("jdbc_start", "data_source:" + id));
        // contentid holds the ID column, so this checks that row 1 was re-indexed with its new
        // name.
        assertEquals(1, numFound("jdbc_start", "contentid:1 AND NAME:uno"));
    }

    @Test
    public void importReachingMaxDocsEndsFinished() throws Exception {
        createCore("jdbc_max");
        table("MAX_T");
        // max_docs of 2 equals the table's 2 rows, so the import stops at the limit and still ends
        // FINISHED with both documents.
        long id = create(source("create", "jdbc", "jdbc_max", "Max", "SELECT ID, NAME FROM MAX_T").put("max_docs", "2"));
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        assertEquals("FINISHED", awaitEnd(id).path("crawl_state").asText());
        assertEquals(2, numFound("jdbc_max", "data_source:" + id));
        Thread.sleep(2000); // a later poll must leave the finished job alone
        assertEquals("FINISHED", job("GETSTATUS", id).path("crawl_state").asText());
    }

    @Test
    public void startChoosesFullImportUnlessIncrementalOrAskedOtherwise() throws Exception {
        createCore("jdbc_choice");
        table("CHOICE_T");
        // No delta query, so each start must run a full import. The loop runs it twice to show a
        // second start does not switch to delta.
        long plain = create(source("create", "jdbc", "jdbc_choice", "Plain", "SELECT ID, NAME FROM CHOICE_T"));
        ObjectNode source = source("create", "jdbc", "jdbc_choice", "Delta", "SELECT ID, NAME FROM CHOICE_T");
        // A delta query that matches nothing; its first STARTJOB is not asserted and only gives
        // the source a previous run.
        long delta = create(source.put("delta_sql_query", "SELECT ID FROM CHOICE_T WHERE 1 = 0"));
        for (int i = 0; i < 2; i++) {
            job("STARTJOB", plain);
            awaitEnd(plain);
            assertTrue(dihStatus("jdbc_choice", plain).contains("Full Dump Started"));
        }
        job("STARTJOB", delta);
        awaitEnd(delta);
        String start = "/rest/job/start/" + delta;
        // The REST start takes crawl parameters. crawlType full-import overrides the delta choice,
        // as the Full Dump status shows.
        server.post(start, "application/json", "{\"crawlParamList\":[{\"key\":\"crawlType\",\"value\":\"full-import\"}]}");
        awaitEnd(delta);
        assertTrue(dihStatus("jdbc_choice", delta).contains("Full Dump Started"));
        // An unknown crawlType makes the job end in EXCEPTION with a message, not fall back to a
        // default import.
        server.post(start, "application/json", "{\"crawlParamList\":[{\"key\":\"crawlType\",\"value\":\"everything\"}]}");
        JsonNode status = awaitEnd(delta);
        assertEquals("EXCEPTION", status.path("crawl_state").asText());
        assertTrue(status.toString(), status.path("message").asText().contains("No valid crawl type"));
    }

    @Test
    public void stopJobAbortsARunningImport() throws Exception {
        createCore("jdbc_stop");
        // 30 rows, each delayed 100 ms by PAUSE, about 3 seconds in all. PAUSE returns no value,
        // so IS NULL keeps every row. The type is salesforce, so the stop path is checked for a
        // non-jdbc source too.
        long id = create(source("create", "salesforce", "jdbc_stop", "Slow", "SELECT X AS ID FROM SYSTEM_RANGE(1, 30) WHERE PAUSE(100) IS NULL"));
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        // STOPJOB answers STOPPING right away; awaitEnd then waits for STOPPED.
        assertEquals("STOPPING", job("STOPJOB", id).path("crawl_state").asText());
        assertEquals("STOPPED", awaitEnd(id).path("crawl_state").asText());
        assertTrue(dihStatus("jdbc_stop", id).contains("Aborted"));
        // An aborted import leaves none of its rows in the core.
        assertEquals(0, numFound("jdbc_stop", "data_source:" + id));
    }
}
