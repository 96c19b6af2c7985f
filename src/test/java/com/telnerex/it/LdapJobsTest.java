/*
 * Tests the LDAP jobs of the running web app against LdapStandIn, a directory started fresh before
 * each test. Each test creates a core and an ldap data source through MANAGEDS, with the
 * directory's current port as the domain. It then runs crawls with STARTJOB and polls GETSTATUS
 * until they end. Results are read back from Solr: the stored data source, crawled documents,
 * schema fields made from the directory, and deleted flags on entries removed between crawls.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnerex.common.util.CommonUtils;
import com.unboundid.ldap.sdk.LDAPConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ldap.LdapStandIn;

/**
 * The LDAP jobs against the running web app and the directory stand-in (stubs/ldap, a fresh one
 * per test): meta-info preview, MANAGEDS create, STARTJOB/GETSTATUS and the marking of entries
 * gone since the last run.
 */
public class LdapJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Distinguished name of the users container. It serves as a search base, as an expected
     * metainfo value, and as the parent of the entries the tests add and delete.
     */
    private static final String USERS = "CN=Users,DC=emea,DC=corp,DC=local";

    private static WebAppServer server;
    /**
     * Set before every test, because each test gets a new directory and dsObject builds the domain
     * from this port.
     */
    private static int ldapPort;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
    }

    @Before
    public void startDirectory() throws Exception {
        // Runs before each test, so entries one test adds or deletes do not carry into the next.
        ldapPort = LdapStandIn.start(0);
    }

    @AfterClass
    public static void stopDirectory() {
        // Runs once after all tests, stopping the directory the last test started.
        LdapStandIn.stop();
    }

    private static JsonNode collection(String type, String object) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", type, "object", object);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    /**
     * Builds a create request for an ldap source whose domain is host and port, bound as
     * LdapStandIn.BIND_DN. The password is encrypted with CommonUtils.CVEncrpt, so tests can pass
     * a wrong one.
     */
    private static ObjectNode dsObject(String core, String name, String password) {
        ObjectNode o = JSON.createObjectNode().put("operationtype", "create").put("type", "ldap")
                .put("corename", core).put("name", name).put("domain", "localhost:" + ldapPort)
                .put("username", LdapStandIn.BIND_DN).put("password", CommonUtils.CVEncrpt(password));
        return o;
    }

    /** Creates the core (if new) and the data source; returns its id. */
    private static long createDs(ObjectNode ds) throws Exception {
        // The CREATECORE reply is not checked, so a core that already exists does not fail the
        // test.
        server.get("/servlets/collection", "type", "CREATECORE", "corename", ds.get("corename").asText());
        JsonNode resp = collection("MANAGEDS", ds.toString());
        // A datasourceId above 0 is the only sign of success checked here; a failed create has
        // none and reads as 0.
        assertTrue(resp.toString(), resp.path("datasourceId").asLong() > 0);
        return resp.path("datasourceId").asLong();
    }

    private static ObjectNode searchBase(ObjectNode ds, String dn) {
        // Replaces any previous list with one search base whose name and value are both the DN,
        // limiting the crawl to that subtree.
        ds.putArray("searchbaselist").addObject().put("name", dn).put("value", dn);
        return ds;
    }

    /** STARTJOB, then GETSTATUS until the crawl has ended. */
    private static JsonNode crawl(long id) throws Exception {
        String object = "{\"id\":\"" + id + "\"}";
        collection("STARTJOB", object);
        // At most 120 polls 500 ms apart, about a minute. Only the three end states stop the loop,
        // so any other state keeps it polling.
        for (int i = 0; i < 120; i++) {
            JsonNode status = collection("GETSTATUS", object);
            String state = status.path("crawl_state").asText();
            if (state.equals("FINISHED") || state.equals("EXCEPTION") || state.equals("STOPPED")) {
                return status;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("crawl of " + id + " did not end");
    }

    private static JsonNode select(String core, String q, String fl) throws Exception {
        // rows=100 returns all the documents these tests create in one page.
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "fl", fl, "rows", "100", "wt", "json");
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body).path("response");
    }

    private static JsonNode schemaField(String core, String name) throws Exception {
        // Reads the Solr schema API entry for a field; a missing field gives an empty node.
        return JSON.readTree(server.get("/" + core + "/schema/fields/" + name, "wt", "json").body).path("field");
    }

    @Test
    public void metaInfoListsEntriesOneLevelUnderDefaultNamingContext() throws Exception {
        // No search base is sent, so the reply lists the entries one level under the directory's
        // default naming context. isSecuredLdap false keeps the connection unencrypted.
        String body = "{\"type\":\"ldap\",\"username\":\"" + LdapStandIn.BIND_DN + "\",\"password\":\""
                + CommonUtils.CVEncrpt(LdapStandIn.BIND_PASSWORD) + "\",\"additionalInfos\":{\"domain\":\"localhost:"
                + ldapPort + "\",\"isSecuredLdap\":\"false\"}}";
        JsonNode maps = JSON.readTree(server.post("/rest/metainfo", "application/json", body).body)
                .path("response").path("nameValueMaps");
        assertEquals(maps.toString(), 2, maps.size());
        // The order matters: the users container comes first and the groups unit second.
        assertEquals("Users", maps.get(0).path("name").asText());
        assertEquals(USERS, maps.get(0).path("value").asText());
        assertEquals("OU=Groups,DC=emea,DC=corp,DC=local", maps.get(1).path("value").asText());
    }

    @Test
    public void manageDsCreatesLdapDataSource() throws Exception {
        long id = createDs(dsObject("it_ldap_create", "EMEA directory", LdapStandIn.BIND_PASSWORD));
        // Data sources are stored as documents in the datasourceinfo core. The stored config must
        // carry the directory's port, so the domain was kept as sent.
        JsonNode docs = select("datasourceinfo", "docType:datasource AND datasourceId:" + id,
                "datasourceClass,datasourceType,datasourceConfig").path("docs");
        assertEquals(1, docs.size());
        assertTrue(docs.get(0).path("datasourceClass").asText().endsWith(".LdapDataSource"));
        assertEquals("ldap", docs.get(0).path("datasourceType").asText());
        assertTrue(docs.get(0).path("datasourceConfig").asText().contains("localhost:" + ldapPort));
    }

    @Test
    public void startJobCrawlsDirectoryIntoCoreWithMappedFields() throws Exception {
        String core = "it_ldap_crawl";
        long id = createDs(dsObject(core, "EMEA directory", LdapStandIn.BIND_PASSWORD));
        JsonNode status = crawl(id);
        assertEquals(status.toString(), "FINISHED", status.path("crawl_state").asText());
        // With no search base, the crawl counts 9 new entries, and all 9 are in the core as
        // documents not marked deleted.
        assertEquals(9, status.path("num_new").asInt());
        assertEquals(9, select(core, "data_source:" + id + " AND -deleted:true", "contentid").path("numFound").asInt());

        JsonNode bob = select(core, "sAMAccountName:bob", "*").path("docs").get(0);
        // contentid is the entry's full DN.
        assertEquals("CN=Bob Baker," + USERS, bob.path("contentid").asText());
        // Fixed values for the directory's bob entry: objectSid is stored in cvObjectSid and
        // objectGUID as a dashed string, as asserted.
        assertEquals("SX1X5X21X1004336348X1177238915X682003330X1105", bob.path("cvObjectSid").asText());
        assertEquals("dfb70145-708e-5318-9391-bc024fa86247", bob.path("objectGUID").asText());
        // manager holds the manager's name rather than a DN; memberOf keeps both group values.
        assertEquals("Alice Archer", bob.path("manager").asText());
        assertEquals(2, bob.path("memberOf").size());
        assertEquals(0L, bob.path("accountExpires").asLong());
        // fields made from the directory schema; the AD large-integer times become epoch fields
        assertEquals("epoch", schemaField(core, "accountExpires").path("type").asText());
        assertEquals("epoch", schemaField(core, "pwdLastSet").path("type").asText());
        assertTrue(schemaField(core, "memberOf").path("multiValued").asBoolean());
        // asBoolean(true) makes a missing attribute read as true, so the field must exist and say
        // single-valued for the check to pass.
        assertFalse(schemaField(core, "sAMAccountName").path("multiValued").asBoolean(true));
    }

    @Test
    public void entriesGoneSinceLastRunAreMarkedDeletedForThatDataSourceOnly() throws Exception {
        String core = "it_ldap_gone";
        try (LDAPConnection ldap = new LDAPConnection("localhost", ldapPort, LdapStandIn.BIND_DN,
                LdapStandIn.BIND_PASSWORD)) {
            // Adds 11 entries under USERS before any crawl, so the first users crawl counts them
            // with the existing ones.
            for (int i = 0; i < 11; i++) {
                ldap.add("dn: CN=temp" + i + "," + USERS, "objectClass: user", "objectCategory: person",
                        "distinguishedName: CN=temp" + i + "," + USERS);
            }
            // Two sources on one core with different search bases. Marking entries deleted must
            // stay within the source whose crawl missed them.
            long users = createDs(searchBase(dsObject(core, "users", LdapStandIn.BIND_PASSWORD), USERS));
            long groups = createDs(searchBase(dsObject(core, "groups", LdapStandIn.BIND_PASSWORD),
                    "OU=Groups,DC=emea,DC=corp,DC=local"));
            // 16 new: the 11 temp entries plus the 5 that the crawl after deletion still finds
            // under USERS.
            assertEquals(16, crawl(users).path("num_new").asInt());
            assertEquals(3, crawl(groups).path("num_new").asInt());
            for (int i = 0; i < 11; i++) {
                ldap.delete("CN=temp" + i + "," + USERS);
            }
            // After the 11 deletions the same crawl finds 5 again; the missing 11 are marked, not
            // counted.
            assertEquals(5, crawl(users).path("num_new").asInt());
        }
        JsonNode deleted = select(core, "deleted:true", "contentid");
        // Exactly the 11 temp entries carry deleted:true. The groups source's 3 documents and the
        // 5 remaining users are left unmarked.
        assertEquals(deleted.toString(), 11, deleted.path("numFound").asInt());
        for (JsonNode doc : deleted.path("docs")) {
            assertTrue(doc.toString(), doc.path("contentid").asText().startsWith("CN=temp"));
        }
    }

    @Test
    public void badPasswordGivesErrorCode() throws Exception {
        // simple bind fails (49) and the NTLM fallback is refused by a directory that is not a
        // domain controller: 452 (a domain controller refusing NTLM too gives 454)
        String body = "{\"type\":\"ldap\",\"username\":\"" + LdapStandIn.BIND_DN + "\",\"password\":\""
                + CommonUtils.CVEncrpt("wrong") + "\",\"additionalInfos\":{\"domain\":\"localhost:" + ldapPort + "\"}}";
        // The metainfo check takes the credentials directly, with no data source.
        JsonNode error = JSON.readTree(server.post("/rest/metainfo", "application/json", body).body)
                .path("response").path("error");
        // With this directory, 452 is the expected code, as the comment above explains.
        assertEquals(error.toString(), 452, error.path("errorCode").asInt());

        // The same wrong password stored in a data source must fail the crawl itself with state
        // EXCEPTION and the same code 452.
        JsonNode status = crawl(createDs(dsObject("it_ldap_badpw", "bad password", "wrong")));
        assertEquals(status.toString(), "EXCEPTION", status.path("crawl_state").asText());
        assertEquals(452, status.path("errorCode").asInt());
    }
}
