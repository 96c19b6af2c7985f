/*
 * Integration tests that drive the collection servlet and the REST schema, upgrade and shard
 * resources of the running web app. Each test then checks the effect through Solr's own select,
 * schema and core admin endpoints, or through the files in the core's instance directory. All
 * tests share one WebAppServer, fetched once per class. Small helpers wrap its get, post and
 * delete calls, assert HTTP 200 where they need to, and parse bodies with one Jackson mapper. No
 * test removes its cores except the deletion tests, so each test uses its own core name and never
 * sees another test's documents.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core and schema jobs of /servlets/collection and the REST resources /rest/schema,
 * /rest/upgradeschema and /rest/search/shards against the running web app (shipped Solr home,
 * template "default").
 */
public class PlatformJobsTest {

    /**
     * Shared by every helper; it is only used to read response bodies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Set by startServer before any test runs, and read by every helper.
     */
    private static WebAppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
    }

    /**
     * Params are name/value pairs given alternately. Any status other than 200 fails the test, but
     * servlet errors still come back inside a 200 body, so callers also check errorObj.
     */
    private static JsonNode collection(String... params) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", params);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static void assertNoError(JsonNode coreOperationResp) {
        // path() yields a missing node instead of null, so a body with no errorObj or errorCode
        // reads as 0 and passes; only an explicit non-zero code fails.
        assertEquals(coreOperationResp.toString(), 0, coreOperationResp.path("errorObj").path("errorCode").asInt());
    }

    private static void createCore(String core) throws Exception {
        assertNoError(collection("type", "CREATECORE", "corename", core));
    }

    /**
     * rows=0 makes Solr return only the hit count, read from response.numFound; a body without
     * that field reads as 0.
     */
    private static long numFound(String core, String q) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "rows", "0", "wt", "json");
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    private static void addDocs(String core, String jsonDocs) throws Exception {
        // commit=true in the URL makes the added documents searchable before the next numFound
        // call.
        WebAppServer.Reply reply = server.post("/" + core + "/update?commit=true", "application/json", jsonDocs);
        assertEquals(reply.toString(), 200, reply.status);
    }

    /**
     * Linear scan for the first element whose key field equals name; returns null when nothing
     * matches, so callers that chain .path() on the result depend on a match being there.
     */
    private static JsonNode findByName(JsonNode array, String key, String name) {
        for (JsonNode node : array) {
            if (name.equals(node.path(key).asText())) {
                return node;
            }
        }
        return null;
    }

    /**
     * A core's instance directory is conf/solr/<core> below the home directory the server reports.
     */
    private static Path instanceDir(String core) {
        return server.getCvHome().resolve("conf").resolve("solr").resolve(core);
    }

    @Test
    public void createCoreMakesCoreFromDefaultTemplateAndRecordsCollection() throws Exception {
        createCore("it_create");
        // One CREATECORE must have three effects: the template schema is on disk, the core indexes
        // and finds a document, and a collection record exists in datasourceinfo.
        assertTrue(Files.isRegularFile(instanceDir("it_create").resolve("conf").resolve("schema.xml")));
        addDocs("it_create", "[{\"contentid\":\"1\",\"data_source\":\"7\"}]");
        assertEquals(1, numFound("it_create", "data_source:7"));
        assertEquals(1, numFound("datasourceinfo", "docType:collection AND collectionName:it_create"));
    }

    @Test
    public void deleteCoreUnloadsCoreDeletesItsDirectoryAndCollection() throws Exception {
        createCore("it_delete");
        assertNoError(collection("type", "DELETECORE", "corename", "it_delete"));
        assertFalse(Files.exists(instanceDir("it_delete")));
        // Once the core is unloaded, its select URL answers 404 rather than an empty result.
        assertEquals(404, server.get("/it_delete/select", "q", "*:*").status);
        assertEquals(0, numFound("datasourceinfo", "docType:collection AND collectionName:it_delete"));
    }

    @Test
    public void clearCoreDeletesAllDocuments() throws Exception {
        createCore("it_clear");
        addDocs("it_clear", "[{\"contentid\":\"1\"},{\"contentid\":\"2\"}]");
        // Both documents are confirmed first, so the zero afterwards shows that CLEARCORE did the
        // removing.
        assertEquals(2, numFound("it_clear", "*:*"));
        assertNoError(collection("type", "CLEARCORE", "corename", "it_clear"));
        assertEquals(0, numFound("it_clear", "*:*"));
    }

    @Test
    public void getCoresListsCoresWithTheirDocumentCounts() throws Exception {
        createCore("it_count");
        addDocs("it_count", "[{\"contentid\":\"1\"},{\"contentid\":\"2\"},{\"contentid\":\"3\"}]");
        JsonNode cores = collection("type", "GETCORES").path("cores");
        JsonNode core = findByName(cores, "coreName", "it_count");
        // The whole cores array goes into the failure message, so a wrong count shows the full
        // listing.
        assertEquals(cores.toString(), 3, core.path("totalDocs").asLong());
        assertTrue(cores.toString(), findByName(cores, "coreName", "datasourceinfo") != null);
    }

    @Test
    public void getSchemaFieldsReturnsTheCoreFields() throws Exception {
        // Uses the built-in datasourceinfo core, so no core has to be created first.
        JsonNode fields = collection("type", "GETSCHEMAFIELDS", "corename", "datasourceinfo").path("schemaFields");
        assertEquals("pdate", findByName(fields, "fieldName", "crawl_started").path("type").asText());
        assertEquals("plong", findByName(fields, "fieldName", "datasourceId").path("type").asText());
    }

    @Test
    public void schemaFieldCreatesFieldInSchemaAndReloadsCore() throws Exception {
        createCore("it_schema");
        // SCHEMAFIELD takes its whole request as a JSON string in the object parameter, with
        // lower-case keys unlike the REST bodies.
        JsonNode resp = collection("type", "SCHEMAFIELD", "object",
                "{\"corename\":\"it_schema\",\"optype\":\"create\",\"fieldname\":\"title\",\"fieldtype\":\"string\"}");
        assertEquals(resp.toString(), 0, resp.path("errorObj").path("errorCode").asInt());
        // A 200 from Solr's schema API, with type string, shows the field is in the schema the
        // running core serves.
        WebAppServer.Reply field = server.get("/it_schema/schema/fields/title", "wt", "json");
        assertEquals(field.toString(), 200, field.status);
        assertEquals("string", JSON.readTree(field.body).path("field").path("type").asText());
    }

    @Test
    public void restSchemaGetAnswersSchemaOfCore() throws Exception {
        WebAppServer.Reply reply = server.get("/rest/schema/datasourceinfo/get");
        assertEquals(reply.toString(), 200, reply.status);
        JsonNode body = JSON.readTree(reply.body);
        // The REST resources report errors in a top-level errorCode, not in errorObj, and put
        // their payload under response.
        assertEquals(reply.body, 0, body.path("errorCode").asInt());
        JsonNode contentid = findByName(body.path("response").path("schemaFields"), "fieldName", "contentid");
        assertEquals("string", contentid.path("type").asText());
    }

    /** POST of a JSON body to a REST resource; the SEARestResp body. */
    private static JsonNode rest(String path, String json) throws Exception {
        // Insists on HTTP 200, so a refused request can only be seen through the errorCode in the
        // body.
        WebAppServer.Reply reply = server.post("/rest" + path, "application/json", json);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static void assertCode(int code, JsonNode resp) {
        // The default of -1 makes a body without errorCode fail every check, including
        // assertCode(0, ...).
        assertEquals(resp.toString(), code, resp.path("errorCode").asInt(-1));
    }

    /**
     * Only the status is kept: 200 or 404 is enough to tell whether a schema entry exists.
     */
    private static int status(String path) throws Exception {
        return server.get(path, "wt", "json").status;
    }

    @Test
    public void restSchemaUpdateAddsFieldsDynamicFieldsAndCopyFields() throws Exception {
        createCore("it_update");
        // One update carries three things: a plain field that names a copyField target, the target
        // field itself, and a dynamic field.
        assertCode(0, rest("/schema/it_update/update", "{\"schemaFields\":[{\"fieldName\":\"title\",\"type\":\"string\","
                + "\"copyFields\":[\"title_txt\"]},{\"fieldName\":\"title_txt\",\"type\":\"text_general\"}],"
                + "\"dynSchemaFields\":[{\"fieldName\":\"*_s\",\"type\":\"string\"}]}"));
        assertEquals(200, status("/it_update/schema/fields/title"));
        assertEquals(200, status("/it_update/schema/dynamicfields/*_s"));
        addDocs("it_update", "[{\"contentid\":\"1\",\"title\":\"Annual Report\"}]");
        // The document only set title, so a hit for the lower-case word report in title_txt proves
        // the copyField rule was written.
        assertEquals(1, numFound("it_update", "title_txt:report"));
    }

    @Test
    public void restSchemaDeleteRemovesField() throws Exception {
        createCore("it_delfield");
        // Deletion is an HTTP DELETE whose path ends with the field name; FileName comes with the
        // default template.
        WebAppServer.Reply reply = server.delete("/rest/schema/it_delfield/delete/FileName");
        assertCode(0, JSON.readTree(reply.body));
        assertEquals(404, status("/it_delfield/schema/fields/FileName"));
    }

    @Test
    public void addFieldTypeMakesDateFormatTypeThatIndexesDatesInThatFormat() throws Exception {
        createCore("it_datefmt");
        // The new field type is keyed by its date pattern, and the update that follows refers to
        // it by the type name "DateFormat :dd/MM/yyyy".
        assertCode(0, rest("/schema/it_datefmt/addFieldType", "{\"dd/MM/yyyy\":{\"type\":\"dateformat\"}}"));
        assertCode(0, rest("/schema/it_datefmt/update",
                "{\"schemaFields\":[{\"fieldName\":\"born\",\"type\":\"DateFormat :dd/MM/yyyy\"}]}"));
        addDocs("it_datefmt", "[{\"contentid\":\"1\",\"born\":\"25/12/2020\"}]");
        // 25/12/2020 read as dd/MM/yyyy is stored as midnight UTC of that day, so an exact match
        // on 2020-12-25T00:00:00Z finds it.
        assertEquals(1, numFound("it_datefmt", "born:\"2020-12-25T00:00:00Z\""));
    }

    /**
     * Adds one TrimFieldUpdateProcessorFactory under the given name, with its fieldName parameter
     * set to FileName.
     */
    private static JsonNode addTrimProcessor(String core, String name) throws Exception {
        return rest("/schema/" + core + "/updateSolrconfig/addprocessors", "[{\"factory\":"
                + "\"solr.TrimFieldUpdateProcessorFactory\",\"name\":\"" + name + "\",\"params\":[{\"type\":\"str\","
                + "\"name\":\"fieldName\",\"value\":\"FileName\"}]}]");
    }

    @Test
    public void addProcessorsPutsProcessorIntoCvUpdateChain() throws Exception {
        createCore("it_procs");
        assertCode(0, addTrimProcessor("it_procs", "cvtrim"));
        // update.chain is set here because addDocs posts without choosing a chain.
        WebAppServer.Reply reply = server.post("/it_procs/update?commit=true&update.chain=cv-update-chain",
                "application/json", "[{\"contentid\":\"1\",\"FileName\":\"  a.txt  \"}]");
        assertEquals(reply.toString(), 200, reply.status);
        // A hit for the exact value "a.txt" shows the padding around the posted value was removed.
        assertEquals(1, numFound("it_procs", "FileName:\"a.txt\""));
    }

    @Test
    public void addProcessorsAddsProcessorWhoseNameIsPartOfAChainedOne() throws Exception {
        createCore("it_procsub");
        assertCode(0, addTrimProcessor("it_procsub", "datasource"));
        // Reads the chain straight from solrconfig.xml on disk; the (?s) regex swaps the whole
        // file for the value of the chain's processor attribute.
        String config = Files.readString(instanceDir("it_procsub").resolve("conf").resolve("solrconfig.xml"));
        // The new processor datasource appears first, even though the chain already holds
        // cvpopulatedatasource and cvgetdatasource, whose names contain it; the name must be
        // matched as a whole list item, not as a substring.
        assertEquals("datasource,cvpopulatedatasource,cvcaprecheck,cvcontentanalyzer,cvdataforwarder,dbanalysisutil,"
                + "cvgetdatasource", config.replaceAll("(?s).*\"cv-update-chain\" processor=\"([^\"]*)\".*", "$1"));
    }

    @Test
    public void upgradeUniqueKeyMovesCvseaidCoreToContentid() throws Exception {
        createCore("it_legacy");
        Path conf = instanceDir("it_legacy").resolve("conf");
        Path schema = conf.resolve("schema.xml");
        Path config = conf.resolve("solrconfig.xml");
        // Puts the fresh core into the older layout: the uniqueKey and its field become cvseaid,
        // and so does the matching str value in solrconfig.xml.
        Files.writeString(schema, Files.readString(schema).replace("<uniqueKey>contentid<", "<uniqueKey>cvseaid<")
                .replace("field name=\"contentid\"", "field name=\"cvseaid\""));
        Files.writeString(config, Files.readString(config).replace(">contentid</str>", ">cvseaid</str>"));
        // Reloads through Solr's core admin so the edited files take effect before a cvseaid
        // document is added.
        assertEquals(200, server.get("/admin/cores", "action", "RELOAD", "core", "it_legacy").status);
        addDocs("it_legacy", "[{\"cvseaid\":\"a1\"}]");

        // The name arrives with an encoded leading space, and the core is still expected to be
        // skipped.
        JsonNode skipped = rest("/upgradeschema/uniquekey?ignorecorename=%20it_legacy", "");
        // response is a JSON string that holds a result object per core, so it is parsed a second
        // time.
        assertFalse(skipped.toString(), JSON.readTree(skipped.path("response").asText()).has("it_legacy"));
        assertEquals(1, numFound("it_legacy", "cvseaid:a1"));
        JsonNode resp = rest("/upgradeschema/uniquekey", "");
        assertEquals("Success", JSON.readTree(resp.path("response").asText()).path("it_legacy").asText());
        // After a successful upgrade the core is empty: the old documents do not carry over, and
        // contentid is the key the next add uses.
        assertEquals(0, numFound("it_legacy", "*:*"));
        addDocs("it_legacy", "[{\"contentid\":\"c1\"}]");
        assertEquals(1, numFound("it_legacy", "contentid:c1"));
    }

    @Test
    public void searchShardsCreatesAndRecreatesEmptyShardCore() throws Exception {
        // Two rounds: the second call must also report success and leave cvemptyshard empty when
        // that core already exists.
        for (int i = 0; i < 2; i++) {
            WebAppServer.Reply reply = server.get("/rest/search/shards");
            assertEquals(reply.body, "Successfully created", JSON.readTree(reply.body).path("response").asText());
            assertEquals(0, numFound("cvemptyshard", "*:*"));
        }
    }

    @Test
    public void invalidFieldNamesAreRefused() throws Exception {
        createCore("it_names");
        // Three refusals with 69 follow: a field name with a space, a dynamic field name with no
        // wildcard, and an empty body.
        assertCode(69, rest("/schema/it_names/update", "{\"schemaFields\":[{\"fieldName\":\"bad name\",\"type\":\"string\"}]}"));
        assertCode(69, rest("/schema/it_names/update", "{\"dynSchemaFields\":[{\"fieldName\":\"bad\",\"type\":\"string\"}]}"));
        assertCode(69, rest("/schema/it_names/update", ""));
        JsonNode resp = collection("type", "SCHEMAFIELD", "object",
                "{\"corename\":\"it_names\",\"optype\":\"create\",\"fieldname\":\"a.b\",\"fieldtype\":\"string\"}");
        // The collection servlet refuses a dotted name with its own code, 60.
        assertEquals(resp.toString(), 60, resp.path("errorObj").path("errorCode").asInt());
    }

    @Test
    public void unknownCoreGivesItsErrorCode() throws Exception {
        // The four editing resources expect 3 for a core that does not exist, the read resource
        // expects 1, and DELETECORE expects 3 inside errorObj.
        String field = "{\"schemaFields\":[{\"fieldName\":\"x\",\"type\":\"string\"}]}";
        assertCode(3, rest("/schema/nocore/update", field));
        assertCode(3, JSON.readTree(server.delete("/rest/schema/nocore/delete/x").body));
        assertCode(3, rest("/schema/nocore/addFieldType", "{\"dd/MM/yyyy\":{\"type\":\"dateformat\"}}"));
        assertCode(3, rest("/schema/nocore/updateSolrconfig/addprocessors", "[]"));
        assertCode(1, JSON.readTree(server.get("/rest/schema/nocore/get").body));
        assertEquals(3, collection("type", "DELETECORE", "corename", "nocore").path("errorObj").path("errorCode").asInt());
    }

    @Test
    public void schemaEditsReleaseTheCoreSoItCanBeDeletedAndCreatedAgain() throws Exception {
        createCore("it_release");
        // An empty processor body on an existing core also gets 3.
        assertCode(3, rest("/schema/it_release/updateSolrconfig/addprocessors", ""));
        assertCode(0, rest("/schema/it_release/updateSolrconfig/addprocessors",
                "[{\"factory\":\"solr.TrimFieldUpdateProcessorFactory\",\"name\":\"cvtrim\"}]"));
        assertCode(0, rest("/schema/it_release/addFieldType", "{\"yyyyMMdd\":{\"type\":\"dateformat\"}}"));
        // Adding the same date pattern a second time is refused with 62.
        assertCode(62, rest("/schema/it_release/addFieldType", "{\"yyyyMMdd\":{\"type\":\"dateformat\"}}"));
        // After the accepted and refused edits above, both DELETECORE and a new CREATECORE with
        // the same name must succeed.
        assertNoError(collection("type", "DELETECORE", "corename", "it_release"));
        createCore("it_release");
    }
}
