package com.telnerex.app.business.crawl.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnerex.task.ITaskQueue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.util.Version;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.ConfigSetService;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.schema.IndexSchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ldap.LdapStandIn;

/**
 * Binds to the LDAP stand-in (stubs/ldap) and reads it the way the crawler and the validator do.
 */
public class CvLdapConnectionImplTest {

    private static int port;

    @BeforeClass
    public static void startDirectory() throws Exception {
        port = LdapStandIn.start(0);
    }

    @AfterClass
    public static void stopDirectory() {
        LdapStandIn.stop();
    }

    private static CvLdapConnectionImpl connect() throws Exception {
        return new CvLdapConnectionImpl("localhost", String.valueOf(port), LdapStandIn.BIND_DN,
                LdapStandIn.BIND_PASSWORD, false, true);
    }

    @Test
    public void crawlPagesTheDefaultNamingContextIntoDocuments() throws Exception {
        String schemaXml = "<schema name=\"t\" version=\"1.6\"><uniqueKey>contentid</uniqueKey>"
                + "<fieldType name=\"string\" class=\"solr.StrField\"/>"
                + "<field name=\"contentid\" type=\"string\" indexed=\"true\" stored=\"true\"/>"
                + "<field name=\"sAMAccountName\" type=\"string\" indexed=\"true\" stored=\"true\"/>"
                + "<dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\" multiValued=\"true\"/></schema>";
        SolrResourceLoader loader = new SolrResourceLoader(Files.createTempDirectory("ldapschema"));
        IndexSchema schema = new IndexSchema("t", () -> ConfigSetService.getParsedSchema(
                new ByteArrayInputStream(schemaXml.getBytes(StandardCharsets.UTF_8)), loader, "schema.xml"),
                Version.LATEST, loader, new Properties());
        List<SolrInputDocument> queued = new ArrayList<>();
        ITaskQueue queue = new ITaskQueue() {
            @SuppressWarnings("unchecked")
            @Override
            public void EnqueueTask(Object task) {
                queued.addAll((List<SolrInputDocument>) task);
            }

            @Override
            public void Dispose() {
            }
        };

        CvLdapConnectionImpl conn = connect();
        List<SolrInputDocument> rest;
        try {
            // LDAP pages of 2 entries, Solr batches of 4: 9 entries give two queued batches and 1 returned
            rest = conn.getSolrInputDocuments("emea.corp.local", null, LdapDataSource.DEFAULT_SEARCH_FILTER, queue, 4, 2, schema);
        } finally {
            conn.close();
        }
        assertEquals(8, queued.size());
        assertEquals(1, rest.size());
        queued.addAll(rest);

        Map<Object, SolrInputDocument> byId = new HashMap<>();
        for (SolrInputDocument d : queued) {
            byId.put(d.getFieldValue("contentid"), d);
        }
        // the domain partition only: the schema entries live in the configuration partition
        assertEquals(9, byId.size());
        SolrInputDocument bob = byId.get("CN=Bob Baker,CN=Users,DC=emea,DC=corp,DC=local");
        assertEquals("SX1X5X21X1004336348X1177238915X682003330X1105", bob.getFieldValue("cvObjectSid"));
        assertEquals("dfb70145-708e-5318-9391-bc024fa86247", bob.getFieldValue("objectGUID"));
        assertEquals("Alice Archer", bob.getFieldValue("manager"));
        assertEquals("emea.corp.local\\bob", bob.getFieldValue("mailNickname"));
        assertEquals("bob", bob.getFieldValue("sAMAccountName"));
        assertEquals(2, bob.getFieldValues("memberOf").size());
    }

    @Test
    public void schemaNamingContextGivesAttributeTypes() throws Exception {
        CvLdapConnectionImpl conn = connect();
        List<LDAPDataSourcevalidator.LdapAttributeMetaInfo> attrs;
        try {
            attrs = conn.getAttributeMetaInfo(10);
        } finally {
            conn.close();
        }
        Map<String, LDAPDataSourcevalidator.LdapAttributeMetaInfo> byName = new HashMap<>();
        for (LDAPDataSourcevalidator.LdapAttributeMetaInfo a : attrs) {
            byName.put(a.getName(), a);
        }
        // cvObjectSid and deleted are added by the code, the rest are the attributeSchema entries
        assertEquals(31, byName.size());
        assertEquals(LDAPDataSourcevalidator.UNICODE_STRING, byName.get("sAMAccountName").getLdapDataType());
        assertTrue(byName.get("sAMAccountName").isSingleVauled());
        assertEquals(LDAPDataSourcevalidator.LARGE_INTEGER, byName.get("accountExpires").getLdapDataType());
        assertEquals("127.2.5.5.1", byName.get("memberOf").getLdapDataType());
        assertFalse(byName.get("memberOf").isSingleVauled());
    }
}
