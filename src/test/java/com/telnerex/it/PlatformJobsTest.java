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
 * The core and schema jobs of /servlets/collection and /rest/schema/{core}/get against the
 * running web app (shipped Solr home, template "default").
 */
public class PlatformJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static WebAppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
    }

    private static JsonNode collection(String... params) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", params);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    private static void assertNoError(JsonNode coreOperationResp) {
        assertEquals(coreOperationResp.toString(), 0, coreOperationResp.path("errorObj").path("errorCode").asInt());
    }

    private static void createCore(String core) throws Exception {
        assertNoError(collection("type", "CREATECORE", "corename", core));
    }

    private static long numFound(String core, String q) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "rows", "0", "wt", "json");
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    private static void addDocs(String core, String jsonDocs) throws Exception {
        WebAppServer.Reply reply = server.post("/" + core + "/update?commit=true", "application/json", jsonDocs);
        assertEquals(reply.toString(), 200, reply.status);
    }

    private static JsonNode findByName(JsonNode array, String key, String name) {
        for (JsonNode node : array) {
            if (name.equals(node.path(key).asText())) {
                return node;
            }
        }
        return null;
    }

    private static Path instanceDir(String core) {
        return server.getCvHome().resolve("conf").resolve("solr").resolve(core);
    }

    @Test
    public void createCoreMakesCoreFromDefaultTemplateAndRecordsCollection() throws Exception {
        createCore("it_create");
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
        assertEquals(404, server.get("/it_delete/select", "q", "*:*").status);
        assertEquals(0, numFound("datasourceinfo", "docType:collection AND collectionName:it_delete"));
    }

    @Test
    public void clearCoreDeletesAllDocuments() throws Exception {
        createCore("it_clear");
        addDocs("it_clear", "[{\"contentid\":\"1\"},{\"contentid\":\"2\"}]");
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
        assertEquals(cores.toString(), 3, core.path("totalDocs").asLong());
        assertTrue(cores.toString(), findByName(cores, "coreName", "datasourceinfo") != null);
    }

    @Test
    public void getSchemaFieldsReturnsTheCoreFields() throws Exception {
        JsonNode fields = collection("type", "GETSCHEMAFIELDS", "corename", "datasourceinfo").path("schemaFields");
        assertEquals("pdate", findByName(fields, "fieldName", "crawl_started").path("type").asText());
        assertEquals("plong", findByName(fields, "fieldName", "datasourceId").path("type").asText());
    }

    @Test
    public void schemaFieldCreatesFieldInSchemaAndReloadsCore() throws Exception {
        createCore("it_schema");
        JsonNode resp = collection("type", "SCHEMAFIELD", "object",
                "{\"corename\":\"it_schema\",\"optype\":\"create\",\"fieldname\":\"title\",\"fieldtype\":\"string\"}");
        assertEquals(resp.toString(), 0, resp.path("errorObj").path("errorCode").asInt());
        WebAppServer.Reply field = server.get("/it_schema/schema/fields/title", "wt", "json");
        assertEquals(field.toString(), 200, field.status);
        assertEquals("string", JSON.readTree(field.body).path("field").path("type").asText());
    }

    @Test
    public void restSchemaGetAnswersSchemaOfCore() throws Exception {
        WebAppServer.Reply reply = server.get("/rest/schema/datasourceinfo/get");
        assertEquals(reply.toString(), 200, reply.status);
        JsonNode body = JSON.readTree(reply.body);
        assertEquals(reply.body, 0, body.path("errorCode").asInt());
        JsonNode contentid = findByName(body.path("response").path("schemaFields"), "fieldName", "contentid");
        assertEquals("string", contentid.path("type").asText());
    }
}
