/*
 * Exercises the /rest resources on the shared server. Helpers send GET, POST, form and DELETE
 * requests, require HTTP 200 and parse the body, and data sources are created through
 * CoreJobsTest.create. Tests cover starting and stopping runs, status by data source and by run,
 * history, engine info, handlers, deleting indexed data, the push counter and the stored
 * ediscovery property. The unknown id 999 again gives 47.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data-source jobs of the REST resources (/rest/...). Outcomes are in the body: errorCode and
 * response. Runs use "exe" with no PsExec installed (see CoreJobsTest).
 */
public class CoreRestJobsTest {

    private static WebAppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
        // CoreJobsTest.create reads this static field, so it must be set here in case that class's
        // own setup has not run.
        CoreJobsTest.server = server;
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "cj");
    }

    /**
     * Plain Solr select replies go through here too, so it parses any JSON body, not only the REST
     * envelope.
     */
    private static JsonNode rest(WebAppServer.Reply reply) throws Exception {
        assertEquals(reply.toString(), 200, reply.status);
        return CoreJobsTest.JSON.readTree(reply.body);
    }

    private static JsonNode get(String path, String... params) throws Exception {
        return rest(server.get("/rest" + path, params));
    }

    private static JsonNode post(String path, String type, String body) throws Exception {
        return rest(server.post("/rest" + path, type, body));
    }

    private static JsonNode form(String path, String body) throws Exception {
        return post(path, "application/x-www-form-urlencoded", body);
    }

    private static long exe(String name) throws Exception {
        return CoreJobsTest.create("exe", name, ",\"executable\":\"/bin/true\"");
    }

    private static void addDocs(String core, String json) throws Exception {
        // commit=true makes the documents searchable before the counts that follow.
        assertEquals(200, server.post("/" + core + "/update?commit=true", "application/json", json).status);
    }

    private static long count(String q) throws Exception {
        // rows=0 returns only numFound, the number of hits.
        return rest(server.get("/cj/select", "q", q, "rows", "0", "wt", "json")).path("response").path("numFound").asLong();
    }

    @Test
    public void jobStartAndStop() throws Exception {
        long id = exe("Exe r");
        JsonNode started = get("/job/start/" + id).path("response");
        assertEquals(started.toString(), "EXCEPTION", started.path("crawlState").asText());
        // A POST carrying Solr and crawl parameter lists starts a new run with a different jobId,
        // and stop then names that newer run.
        JsonNode again = post("/job/start/" + id, "application/json",
                "{\"solrParamList\":[{\"key\":\"rows\",\"value\":\"1\"}],\"crawlParamList\":[]}").path("response");
        assertNotEquals(started.path("jobId").asText(), again.path("jobId").asText());
        assertEquals(again.path("jobId").asText(), get("/job/stop/" + id).path("response").path("jobId").asText());

        // A nas source cannot start (17), a blank source that never ran cannot be stopped (234),
        // and the unknown id 999 gives 47.
        assertEquals(17, get("/job/start/" + CoreJobsTest.create("nas", "Nas r", "")).path("errorCode").asInt());
        assertEquals(234, get("/job/stop/" + CoreJobsTest.create("blank", "Blank r", "")).path("errorCode").asInt());
        assertEquals(47, get("/job/start/999").path("errorCode").asInt());
    }

    @Test
    public void dsStatusOfDataSourcesAndOfARun() throws Exception {
        long id = exe("Exe st");
        String jobId = get("/job/start/" + id).path("response").path("jobId").asText();
        // The form repeats dsId; the response is keyed by each id as a string, and the unknown id
        // gets its own error entry instead of failing the whole call.
        JsonNode all = form("/dsstatus", "dsId=" + id + "&dsId=999").path("response");
        assertEquals(jobId, all.path(String.valueOf(id)).path("jobId").asText());
        assertEquals(47, all.path("999").path("error").path("errorCode").asInt());

        // Status by run id is polled until errorCode is 0, because the run's record appears only
        // after it is searchable; pairing the run with the unknown id 999 gives 13.
        JsonNode byJob = CoreJobsTest.poll(() -> get("/dsstatus/" + jobId, "dsId", String.valueOf(id)), r -> r.path("errorCode").asInt() == 0);
        assertEquals("EXCEPTION", byJob.path("response").path(String.valueOf(id)).path("crawlState").asText());
        assertEquals(13, get("/dsstatus/" + jobId, "dsId", "999").path("errorCode").asInt());
    }

    @Test
    public void setStatusRecordIsFoundByJobIdAndTypeAndCollectionsAreCounted() throws Exception {
        long id = CoreJobsTest.create("nas", "Nas set", "");
        // setstatus records a status posted from outside, with its own job_id plus an entity job
        // id and type; the lookup below finds it by entity job id and type.
        JsonNode set = post("/dsstatus/setstatus/" + id, "application/json",
                "{\"job_id\":\"agent-1\",\"crawl_state\":\"FINISHED\",\"entity_jobid\":\"ej-1\",\"entity_type\":\"scan\"}");
        assertEquals(set.toString(), "Datasource status populated successfully", set.path("errorMessage").asText());
        JsonNode found = CoreJobsTest.poll(() -> get("/dsstatus/byJobIdJobType", "dsId", String.valueOf(id), "jobId", "ej-1",
                "jobType", "scan").path("response"), r -> r.size() > 0);
        // The history record's contentid joins the posted job_id, the data source id and
        // "datasourceHistory" with underscores, for example "agent-1_12_datasourceHistory" for id
        // 12.
        assertEquals(found.toString(), "agent-1_" + id + "_datasourceHistory", found.get(0).path("contentid").asText());
        assertEquals(47, post("/dsstatus/setstatus/999", "application/json", "{\"job_id\":\"x\"}").path("errorCode").asInt());

        // A separate core holding exactly two documents lets byCollection report a known count of
        // 2.
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "cj_count");
        addDocs("cj_count", "[{\"contentid\":\"1\"},{\"contentid\":\"2\"}]");
        assertEquals(2, form("/dsstatus/byCollection", "collection=cj_count").path("response").path("cj_count").path("count").asLong());
    }

    @Test
    public void dsHistoryGivesTheLastRuns() throws Exception {
        long id = exe("Exe hist");
        get("/job/start/" + id);
        String last = get("/job/start/" + id).path("response").path("jobId").asText();
        // Two GET starts give two history entries, and the poll waits until both are listed.
        assertEquals(2, CoreJobsTest.poll(() -> get("/dshistory/" + id).path("response"), r -> r.size() == 2).size());
        // count=1 limits the history to one run, which must be the last one started.
        JsonNode one = get("/dshistory/" + id, "count", "1").path("response");
        assertEquals(one.toString(), 1, one.size());
        assertEquals(last, one.get(0).path("jobId").asText());
        assertEquals(47, get("/dshistory/999").path("errorCode").asInt());
    }

    @Test
    public void engineInfoGroupsDataSourcesByType() throws Exception {
        exe("Exe info");
        JsonNode types = form("/engineinfo", "corename=cj").path("response");
        boolean found = false;
        for (JsonNode type : types) {
            // Each element is one data source type; the test only needs an exe entry with a
            // positive totalSizeInBytes, whatever other types are present.
            found |= "exe".equals(type.path("type").asText()) && type.path("totalSizeInBytes").asLong() > 0;
        }
        assertTrue(types.toString(), found);
    }

    @Test
    public void handlersNameTheCoreOfTheDataSource() throws Exception {
        long id = CoreJobsTest.create("blank", "Blank hd", "");
        assertEquals("cj", get("/handlers/" + id).path("response").path("coreName").asText());
        assertEquals(47, get("/handlers/999").path("errorCode").asInt());
    }

    @Test
    public void deleteDataOfADataSourceAndOfACollection() throws Exception {
        long id = CoreJobsTest.create("blank", "Blank del", "");
        addDocs("cj", "[{\"contentid\":\"d1\",\"data_source\":\"" + id + "\"},{\"contentid\":\"d2\",\"data_source\":\"" + id
                + "\"},{\"contentid\":\"d3\",\"data_source\":\"0\"}]");
        // Deleting this source's data, with includedatasource sent as true, removes the two
        // documents tagged with its id and leaves d3, which is tagged 0.
        assertEquals(0, rest(server.delete("/rest/datasource/" + id + "/deletedata", "includedatasource", "true")).path("errorCode").asInt());
        assertEquals(0, count("data_source:" + id));
        assertEquals(1, count("contentid:d3"));
        assertEquals(47, rest(server.delete("/rest/datasource/999/deletedata")).path("errorCode").asInt());
        // deleteCollectionData takes the collection name in the path and a query q that selects
        // the documents to delete.
        assertEquals(0, rest(server.delete("/rest/datasource/cj/deleteCollectionData", "q", "contentid:d3")).path("errorCode").asInt());
        assertEquals(0, count("contentid:d3"));
    }

    @Test
    public void pushCounterIsTakenAndIncremented() throws Exception {
        long id = CoreJobsTest.create("nas", "Nas push", "");
        // Each read returns the counter and advances it, so two reads in a row differ by exactly
        // one.
        long first = get("/datasource/getPushCounter", "datasourceId", String.valueOf(id)).path("response").asLong();
        assertEquals(first + 1, get("/datasource/getPushCounter", "datasourceId", String.valueOf(id)).path("response").asLong());
    }

    @Test
    public void ediscoveryPropertyIsStoredWithTheDataSource() throws Exception {
        long id = CoreJobsTest.create("blank", "Blank ed", "");
        // The response echoes the data source id. The property is stored as JSON inside the
        // datasourceConfig field of the source's datasourceinfo document, whose contentid is the
        // id followed by "datasource".
        assertEquals(id, post("/datasource/" + id + "/ediscoveryproperty", "application/json", "{\"hold\":true}").path("response").asLong());
        JsonNode doc = rest(server.get("/datasourceinfo/select", "q", "contentid:" + id + "datasource", "wt", "json"));
        String config = doc.path("response").path("docs").get(0).path("datasourceConfig").asText();
        assertTrue(config, config.contains("\"ediscoveryproperty\":{\"hold\":true}"));
        assertEquals(47, post("/datasource/999/ediscoveryproperty", "application/json", "{}").path("errorCode").asInt());
    }
}
