/*
 * Runs CvLdapConnectionImpl.getSolrInputDocuments against the LDAP server started by LdapStandIn,
 * with LDAP pages of 2 and Solr batches of 4. It checks that full batches go to the task queue,
 * that the remainder is returned, and that every domain entry appears once by contentid.
 */
package com.telnerex.app.business.crawl.ldap;

import static org.junit.Assert.assertEquals;

import com.telnerex.task.ITaskQueue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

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
 * Paged crawl search against the LDAP stand-in (stubs/ldap) with pages smaller than the directory.
 */
public class CvLdapConnectionImplTest {

    /**
     * Set by LdapStandIn.start(0) and read by connect.
     */
    private static int port;

    @BeforeClass
    public static void startDirectory() throws Exception {
        port = LdapStandIn.start(0);
    }

    @AfterClass
    public static void stopDirectory() {
        LdapStandIn.stop();
    }

    /**
     * Binds with the DN and password that LdapStandIn exposes.
     */
    private static CvLdapConnectionImpl connect() throws Exception {
        return new CvLdapConnectionImpl("localhost", String.valueOf(port), LdapStandIn.BIND_DN,
                LdapStandIn.BIND_PASSWORD, false, true);
    }

    @Test
    public void pagesAcrossMoreEntriesThanOnePageAndQueuesFullBatches() throws Exception {
        // A minimal schema: contentid is the unique key, and a catch-all multivalued string field
        // accepts any LDAP attribute.
        String schemaXml = "<schema name=\"t\" version=\"1.6\"><uniqueKey>contentid</uniqueKey>"
                + "<fieldType name=\"string\" class=\"solr.StrField\"/>"
                + "<field name=\"contentid\" type=\"string\" indexed=\"true\" stored=\"true\"/>"
                + "<dynamicField name=\"*\" type=\"string\" indexed=\"true\" stored=\"true\" multiValued=\"true\"/></schema>";
        // The resource loader is given a new temporary directory.
        SolrResourceLoader loader = new SolrResourceLoader(Files.createTempDirectory("ldapschema"));
        IndexSchema schema = new IndexSchema("t", () -> ConfigSetService.getParsedSchema(
                new ByteArrayInputStream(schemaXml.getBytes(StandardCharsets.UTF_8)), loader, "schema.xml"),
                Version.LATEST, loader, new Properties());
        List<SolrInputDocument> queued = new ArrayList<>();
        // Every batch handed to EnqueueTask is appended to queued; the cast expects a list of
        // SolrInputDocument.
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
            // Closing in finally releases the connection even when the search throws.
            conn.close();
        }
        // Eight queued documents are two full batches of 4; the one left over is returned.
        assertEquals(8, queued.size());
        assertEquals(1, rest.size());
        queued.addAll(rest);

        // Nine distinct contentid values across queued and returned documents show that no entry
        // came through twice across the pages.
        Set<Object> ids = new HashSet<>();
        for (SolrInputDocument d : queued) {
            ids.add(d.getFieldValue("contentid"));
        }
        // the domain partition only: the schema entries live in the configuration partition
        assertEquals(9, ids.size());
    }
}
