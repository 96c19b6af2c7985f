package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.ldap.LDAPDataSourcevalidator;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.SchemaConfBase;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers of the crawlers: waiting on jobs, Solr URLs, deletes and commits on a core, the
 * local address, the primary-key check of data-source requests and the LDAP type map.
 */
public class CrawlerUtils {

    private static final Logger log = LoggerFactory.getLogger(CrawlerUtils.class);

    /** Longest wait for a started job to leave STARTING. */
    private static final long START_WAIT_MS = 30000L;
    private static final long START_POLL_MS = 500L;

    private CrawlerUtils() {
    }

    /**
     * Waits until the job has left STARTING (or has no status), at most 30 seconds. A job still
     * starting after that is left as it is.
     */
    public static void waitJobStarted(CrawlerController cc, CrawlId crawlId) throws Exception {
        long deadline = System.currentTimeMillis() + START_WAIT_MS;
        while (true) {
            CrawlStatus status = cc.getStatus(crawlId);
            if (status == null) {
                return;
            }
            CrawlStatus.JobState state = status.getState();
            if (state != CrawlStatus.JobState.STARTING && state != CrawlStatus.JobState.UNKNOWN) {
                return;
            }
            if (System.currentTimeMillis() >= deadline) {
                log.info("Job {} is still {} after {} ms", crawlId, state, START_WAIT_MS);
                return;
            }
            Thread.sleep(START_POLL_MS);
        }
    }

    /**
     * Waits while the job is starting, running, syncing or stopping, checking every sleepTimeMs,
     * for at most waitTimeMs.
     */
    public static void waitJob(CrawlerController cc, CrawlId crawlId, int waitTimeMs, int sleepTimeMs)
            throws Exception {
        long deadline = System.currentTimeMillis() + waitTimeMs;
        long sleep = Math.max(sleepTimeMs, 1);
        while (true) {
            CrawlStatus status = cc.getStatus(crawlId);
            if (status == null) {
                return;
            }
            CrawlStatus.JobState state = status.getState();
            if (state != CrawlStatus.JobState.STARTING && state != CrawlStatus.JobState.RUNNING
                    && state != CrawlStatus.JobState.SYNCING && state != CrawlStatus.JobState.STOPPING) {
                return;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                log.info("Job {} is still {} after {} ms", crawlId, state, waitTimeMs);
                return;
            }
            Thread.sleep(Math.min(sleep, left));
        }
    }

    /**
     * URL of the core-admin status of the core; it answers once the Solr server is up.
     */
    public static String coreCheckURL(String core) {
        return solrUrl() + "/admin/cores?action=STATUS&core=" + core;
    }

    /**
     * URL of the ping handler of the core; it answers once the core is up.
     */
    public static String getSolrServerPingCheckURL(String core) {
        return solrUrl() + "/" + core + "/admin/ping";
    }

    private static String solrUrl() {
        try {
            return CommonUtils.getSolrUrl();
        } catch (Exception e) {
            throw new IllegalStateException("Solr URL is not available", e);
        }
    }

    /**
     * Deletes the documents matching the query from the core and commits. Failures are logged.
     */
    public static void deleteDocsByQuery(String core, String query) {
        CvSolrClient client = null;
        try {
            client = new CvSolrClient();
            client.deleteByQuery(core, query);
            client.commit(core, false, true);
            log.info("Deleted documents of core {} matching {}", core, query);
        } catch (Exception e) {
            log.error("Delete of documents of core " + core + " matching " + query + " failed", e);
        } finally {
            close(client);
        }
    }

    /**
     * Soft commit of the core; returns once the documents of a data-source push are visible, so the
     * queries that follow see them. Failures are logged.
     */
    public static void doSoftCommit(String core, Long dsId) {
        CvSolrClient client = null;
        try {
            client = new CvSolrClient();
            client.commit(core, true, true, true);
            log.debug("Soft commit of core {} for datasource {}", core, dsId);
        } catch (Exception e) {
            log.error("Soft commit of core " + core + " for datasource " + dsId + " failed", e);
        } finally {
            close(client);
        }
    }

    private static void close(CvSolrClient client) {
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                log.debug("Closing solr client failed", e);
            }
        }
    }

    /**
     * IP address of this host, or null when it cannot be resolved.
     */
    public static String getlocalIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            log.warn("Local IP address is not available: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Port of the Solr server, taken from its URL (the jetty.port property when the URL has none).
     */
    public static String getPort() {
        try {
            URL url = new URL(solrUrl());
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            return String.valueOf(port);
        } catch (Exception e) {
            log.warn("Solr port is not available from the Solr URL: {}", e.getMessage());
            return String.valueOf(Integer.getInteger("jetty.port", 8983));
        }
    }

    /**
     * Checks the primary key ("primary_key") of a modify request. Its value is copied into the
     * unique key of the documents, so it cannot change while the core holds documents of the data
     * source. Returns null when the request is fine (also for create requests, which have no stored
     * data source yet).
     */
    public static ErrorObj pkValidation(Map<String, Object> input, CollectionManager cm, CvCoreContainer cores) {
        Object idValue = input.get("id");
        Long id = null;
        if (idValue != null && !CommonUtils.StringNullOrWhiteSpace(idValue.toString())) {
            try {
                id = Long.valueOf(idValue.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        DataSource stored = id == null ? null : cm.getDataSource(id);
        if (stored == null) {
            return null;
        }
        String newPk = blankToNull(input.get("primary_key"));
        String oldPk = blankToNull(stored.getProperty("primary_key"));
        if (Objects.equals(newPk, oldPk)) {
            return null;
        }
        String core = input.get("corename") != null ? input.get("corename").toString() : stored.getCollection();
        long docs = DSStatusResource.getDSCount(core, id, cores);
        if (docs > 0) {
            String msg = String.format(
                    "Primary key of datasource %s cannot change from [%s] to [%s] while collection %s holds %d of its documents. Delete them first.",
                    stored.getDisplayName(), oldPk, newPk, core, docs);
            log.info(msg);
            return new ErrorObj(180, msg);
        }
        return null;
    }

    private static String blankToNull(Object value) {
        if (value == null || CommonUtils.StringNullOrWhiteSpace(value.toString())) {
            return null;
        }
        return value.toString().trim();
    }

    /**
     * Solr field type for each LDAP attribute syntax ("&lt;oMSyntax&gt;.&lt;attributeSyntax&gt;"), for
     * the types the schema has. Times are kept as text, because LDAP gives them in its own format.
     */
    public static Map<String, String> getLDAPcustomToSolrFieldMap(IndexSchema ischema) throws Exception {
        Map<String, String> mapStruct = new HashMap<String, String>();
        List<String> fieldTypes = new ArrayList<String>(ischema.getFieldTypes().keySet());

        if (SchemaConfBase.isFieldTypeValid("string", fieldTypes)) {
            mapStruct.put(LDAPDataSourcevalidator.UNICODE_STRING, "string");
            mapStruct.put(LDAPDataSourcevalidator.UTC_TIME_STRING, "string");
            mapStruct.put(LDAPDataSourcevalidator.GENERAL_TIME_STRING, "string");
            mapStruct.put(LDAPDataSourcevalidator.DEFAULT, "string");
        }
        if (SchemaConfBase.isFieldTypeValid("int", fieldTypes)) {
            mapStruct.put(LDAPDataSourcevalidator.INTEGER, "int");
        }
        if (SchemaConfBase.isFieldTypeValid("long", fieldTypes)) {
            mapStruct.put(LDAPDataSourcevalidator.LARGE_INTEGER, "long");
        }
        if (SchemaConfBase.isFieldTypeValid("boolean", fieldTypes)) {
            mapStruct.put(LDAPDataSourcevalidator.BOOLEAN, "boolean");
        }
        return mapStruct;
    }
}
