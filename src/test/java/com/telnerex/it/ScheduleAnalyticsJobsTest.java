/*
 * Integration tests that run the web app through WebAppServer, load and query its Solr cores over
 * HTTP, fire the app's Quartz jobs by key and call the web analytics REST methods. A test seeds
 * documents with a commit, triggers a job or service, then polls with await until the expected
 * count appears, because jobs and writes finish on background threads. Every helper uses the one
 * static server, so the system properties in startServer must be set before the first
 * WebAppServer.get in the JVM.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.DirectSchedulerFactory;

/**
 * The system schedules (started with the app, stats and metrics with no start delay; the daily
 * prune jobs fired on the app's own scheduler) and the web analytics REST resource
 * /rest/webanalytics/updateHandler.
 */
public class ScheduleAnalyticsJobsTest {

    /**
     * One Jackson mapper serves every helper; they only call readTree on reply bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Ends in a slash so post can append the method name, e.g. WA + "createCore".
     */
    private static final String WA = "/rest/webanalytics/updateHandler/";
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/90.0.4430.93 Safari/537.36";
    /**
     * A JSON fragment rather than an object: it is spliced after "_id" in the addVisitor and
     * addAction bodies and supplies the site's URL list and the agent string that the browser and
     * OS assertions rely on.
     */
    private static final String SITE = "\"urls\":[\"https://shop.example.org\"],\"user-agent\":\"" + UA + "\"";

    /**
     * Sentinel for await meaning one or more hits; a numFound count is never negative, so -1
     * cannot match one exactly.
     */
    private static final long ANY = -1;

    /**
     * Assigned once in startServer; WebAppServer.get returns one instance per JVM, so other test
     * classes share this server.
     */
    private static WebAppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before WebAppServer.get, because get starts the app only on its first call in the
        // JVM.
        System.setProperty("statsSyncDelayOnStartup", "0");
        System.setProperty("solrMetricsSchedulerIntervalMins", "1");
        server = WebAppServer.get();
    }

    /**
     * Asks for at most 50 rows in JSON and returns the "response" node; a non-200 reply fails the
     * test with status and body as the message.
     */
    private static JsonNode select(String core, String q) throws Exception {
        WebAppServer.Reply reply = server.get("/" + core + "/select", "q", q, "rows", "50", "wt", "json");
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body).path("response");
    }

    /** Waits up to a minute until q finds count documents in core (ANY: one or more). */
    private static JsonNode await(String core, String q, long count) throws Exception {
        // Declared outside the loop so the timeout error can show the last response seen.
        JsonNode found = null;
        // 120 tries with a 500 ms sleep give about a minute, plus the time the queries take.
        for (int i = 0; i < 120; i++) {
            found = select(core, q);
            long n = found.path("numFound").asLong();
            // With a real count the match must be exact: waiting for 2 while numFound is 3 keeps
            // polling, so a prune that removes too little times out instead of passing.
            if (n == count || (count == ANY && n > 0)) {
                return found.path("docs");
            }
            Thread.sleep(500);
        }
        throw new AssertionError(q + " in " + core + ": " + found);
    }

    private static void addDocs(String core, String jsonDocs) throws Exception {
        // commit=true makes the documents searchable at once, before a job is fired against them.
        WebAppServer.Reply reply = server.post("/" + core + "/update?commit=true", "application/json", jsonDocs);
        assertEquals(reply.toString(), 200, reply.status);
    }

    /**
     * Returns the raw body, such as "true", "false" or a visitor id, for the caller to compare.
     */
    private static String post(String method, String body) throws Exception {
        WebAppServer.Reply reply = server.post(WA + method, "application/json", body);
        assertEquals(reply.toString(), 200, reply.status);
        return reply.body;
    }

    /** Fires the job the app scheduled under name and group, as its trigger would. */
    private static void fire(String name, String group) throws Exception {
        // Name and group must equal those the app scheduled the job under, or the loop never finds
        // it.
        JobKey key = new JobKey(name, group);
        for (int i = 0; i < 120; i++) {
            // Every scheduler the factory knows is searched, since the test holds no reference to
            // the app's scheduler; the outer loop covers jobs not scheduled yet when the test
            // starts.
            for (Scheduler scheduler : DirectSchedulerFactory.getInstance().getAllSchedulers()) {
                if (scheduler.checkExists(key)) {
                    // Quartz runs the job now, in addition to the triggers it already has.
                    scheduler.triggerJob(key);
                    return;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("job not scheduled: " + key);
    }

    @Test
    public void statsJobWritesNodestatsOfEveryCore() throws Exception {
        for (String core : new String[] { "datasourceinfo", "indexserverinfo", "complianceaudit", "webanalytics" }) {
            // ANY, because the stats job may already have written several nodestats documents per
            // core; the first is checked.
            JsonNode doc = await("indexserverinfo", "DocumentType:nodestats AND CoreName:" + core, ANY).get(0);
            assertEquals(core, doc.path("CollectionName").asText());
            assertEquals(1, doc.path("CoreStatus").asInt());
            assertTrue(doc.has("DocumentsCount") && doc.path("IndexSize").asLong() > 0);
        }
    }

    @Test
    public void metricsJobWritesContainerAndCoreMetrics() throws Exception {
        // LoadedCores:* keeps only container metrics documents that carry the field.
        JsonNode container = await("indexserverinfo", "DocumentType:containermetrics AND LoadedCores:*", ANY).get(0);
        // At least the four cores checked by the stats test; site cores made by other tests can
        // raise the number.
        assertTrue(container.path("LoadedCores").asInt() >= 4);
        assertTrue(container.path("HeapMemoryUsed").asDouble() > 0);
        JsonNode core = await("indexserverinfo", "DocumentType:coremetrics AND CoreName:datasourceinfo", ANY).get(0);
        assertTrue(core.has("query_select_count") && core.has("filtercache_hitratio"));
    }

    @Test
    public void statsPruneJobDeletesNodestatsOlderThan30Days() throws Exception {
        // Timestamps use Solr date math relative to now: sp1 is past 30 days, sp2 is not, and sp3
        // is old but of another type.
        addDocs("indexserverinfo", "[{\"contentid\":\"sp1\",\"DocumentType\":\"nodestats\",\"timestamp\":\"NOW-31DAYS\"},"
                + "{\"contentid\":\"sp2\",\"DocumentType\":\"nodestats\",\"timestamp\":\"NOW-29DAYS\"},"
                + "{\"contentid\":\"sp3\",\"DocumentType\":\"coremetrics\",\"timestamp\":\"NOW-31DAYS\"}]");
        fire("Index server stats prune", "INDEX_SERVER_STATS_PRUNE");
        // Exactly 2 of the 3 must remain; the next line shows that sp1 is the one removed.
        await("indexserverinfo", "contentid:(sp1 OR sp2 OR sp3)", 2);
        assertEquals(0, select("indexserverinfo", "contentid:sp1").path("numFound").asLong());
    }

    @Test
    public void metricsPruneJobDeletesMetricsOlderThanTheSetting() throws Exception {
        // mp1 and mp2 are old metrics, mp3 is recent and mp4 is old nodestats, so the expected
        // survivors are mp3 and mp4.
        addDocs("indexserverinfo", "[{\"contentid\":\"mp1\",\"DocumentType\":\"coremetrics\",\"timestamp\":\"NOW-31DAYS\"},"
                + "{\"contentid\":\"mp2\",\"DocumentType\":\"containermetrics\",\"timestamp\":\"NOW-31DAYS\"},"
                + "{\"contentid\":\"mp3\",\"DocumentType\":\"containermetrics\",\"timestamp\":\"NOW-29DAYS\"},"
                + "{\"contentid\":\"mp4\",\"DocumentType\":\"nodestats\",\"timestamp\":\"NOW-31DAYS\"}]");
        fire("Index server metrics prune", "INDEX_SERVER_METRICS_PRUNE");
        await("indexserverinfo", "contentid:(mp1 OR mp2 OR mp3 OR mp4)", 2);
        assertEquals(2, select("indexserverinfo", "contentid:(mp3 OR mp4)").path("numFound").asLong());
    }

    @Test
    public void complianceAuditPruneDeletesAfterAYearAndStripsAfter90Days() throws Exception {
        // ca1 is over a year old and should go; ca2 and ca3 are past 90 days and should be kept
        // but stripped; ca4 is under 90 days and should stay as is.
        addDocs("complianceaudit", "[{\"contentid\":\"ca1\",\"timestamp\":\"NOW-13MONTHS\",\"SearchRequest\":\"a\"},"
                + "{\"contentid\":\"ca2\",\"timestamp\":\"NOW-100DAYS\",\"SearchRequest\":\"b\",\"QueryUrl\":\"/q?b\"},"
                + "{\"contentid\":\"ca3\",\"timestamp\":\"NOW-100DAYS\",\"SearchRequest\":\"c\",\"IsPruned\":false,"
                + "\"IsSearchReq\":true},"
                + "{\"contentid\":\"ca4\",\"timestamp\":\"NOW-80DAYS\",\"SearchRequest\":\"d\"}]");
        fire("Compliance Audit Prune", "COMPLIANCE_AUDIT_PRUNE");
        // Both documents must be flagged and have lost SearchRequest and QueryUrl before the wait
        // ends.
        await("complianceaudit", "contentid:(ca2 OR ca3) AND IsPruned:true AND -SearchRequest:* AND -QueryUrl:*", 2);
        assertEquals(0, select("complianceaudit", "contentid:ca1").path("numFound").asLong());
        // -IsPruned:* makes sure ca4 was not marked, not only that its field remains.
        assertEquals(1, select("complianceaudit", "contentid:ca4 AND SearchRequest:d -IsPruned:*").path("numFound").asLong());
    }

    @Test
    public void webAnalyticsPruneJobDeletesDataOlderThanRetentionFromSiteCores() throws Exception {
        assertEquals("true", post("createCore", "{\"id\":\"siteprune\"}"));
        CvCoreContainer cores = CoreCollections.getInstance().getCoreContainer();
        // The new core must be listed under role 9 before the job is fired, so a miss fails here
        // rather than as a timeout later.
        assertTrue(cores.getInstalledRoleIds().contains(9));
        assertTrue(cores.getCoreNames(9, true, true).contains("siteprune"));
        // _time is epoch milliseconds and 86400000 is one day; the L suffix is needed because 31 ×
        // 86400000 = 2,678,400,000 exceeds the int range.
        addDocs("siteprune", "[{\"contentid\":\"old\",\"_time\":" + (System.currentTimeMillis() - 31L * 86400000) + "},"
                + "{\"contentid\":\"new\",\"_time\":" + (System.currentTimeMillis() - 29L * 86400000) + "}]");
        fire("Web analytics job", "WEB_ANALYTICS");
        // Exactly one document may remain, and it must be the 29-day-old one.
        assertEquals("new", await("siteprune", "*:*", 1).get(0).path("contentid").asText());
    }

    @Test
    public void createCoreAndPruneDataMakeAndDropTheSiteCore() throws Exception {
        assertEquals("true", post("createCore", "{\"id\":\"sitelife\"}"));
        // A second create with the same id and a create with an empty id both return "false".
        assertEquals("false", post("createCore", "{\"id\":\"sitelife\"}"));
        assertEquals("false", post("createCore", "{\"id\":\"\"}"));
        // Creating a site core writes core.properties under conf/solr/<id> in CV_HOME.
        assertTrue(server.getCvHome().resolve("conf/solr/sitelife/core.properties").toFile().isFile());
        addDocs("sitelife", "[{\"contentid\":\"x\",\"_time\":1}]");
        // pruneData drops the whole core: its directory is gone and its select handler answers
        // 404.
        assertEquals("true", post("pruneData", "{\"SiteGUID\":\"sitelife\"}"));
        assertFalse(server.getCvHome().resolve("conf/solr/sitelife").toFile().exists());
        assertEquals(404, server.get("/sitelife/select", "q", "*:*").status);
        // Pruning a core that no longer exists still returns "true".
        assertEquals("true", post("pruneData", "{\"SiteGUID\":\"sitelife\"}"));
    }

    @Test
    public void addVisitorMintsVisitorIdAndStoresParsedVisit() throws Exception {
        post("createCore", "{\"id\":\"sitevisit\"}");
        // With _dvid false the service mints the visitor id and returns it; the assertion expects
        // it to start with the site id and be longer.
        String viid = post("addVisitor", "{\"_id\":\"sitevisit\"," + SITE + ",\"_data\":{\"_viid\":\"sitevisit\","
                + "\"_dvid\":false,\"_ssid\":\"s1\",\"_time\":1700000000000,\"_url\":\"https://shop.example.org/home\","
                + "\"_atdr\":\"https://shop.example.org/from\"}}");
        assertTrue(viid, viid.startsWith("sitevisit") && viid.length() > "sitevisit".length());
        // The document id joins visitor id, session id and time, e.g. viid + "s1" +
        // "1700000000000".
        JsonNode doc = await("sitevisit", "contentid:\"" + viid + "s11700000000000\"", 1).get(0);
        assertEquals(viid, doc.path("_dvid").get(0).asText());
        // _url and the referrer _atdr keep only the path, while _furl keeps the full URL.
        assertEquals("/home", doc.path("_url").get(0).asText());
        assertEquals("https://shop.example.org/home", doc.path("_furl").get(0).asText());
        assertEquals("/from", doc.path("_atdr").get(0).asText());
        // Browser and OS come from parsing the user-agent in SITE.
        assertEquals("Chrome", doc.path("_atbn").get(0).asText());
        assertEquals("Windows", doc.path("_atos").get(0).asText());
    }

    @Test
    public void addActionStoresActionsOfTheSiteDomainsOnly() throws Exception {
        post("createCore", "{\"id\":\"siteaction\"}");
        // Three actions: the third is on a domain missing from the site's urls, so only two
        // documents are expected.
        assertEquals("true", post("addAction", "{\"_id\":\"siteaction\"," + SITE + ",\"_data\":{\"_viid\":\"v1\","
                + "\"_dvid\":\"d1\",\"visitor\":{\"_atip\":\"10.0.0.1\",\"_atcc\":\"DE\",\"_atcn\":\"Germany\",\"_lat\":\"1\","
                + "\"_lon\":\"2\",\"_atln\":\"en\",\"_atsr\":\"1920x1080\",\"_cp\":{\"plan\":{\"type\":\"s\",\"value\":\"gold\"}}},"
                + "\"_uaar\":{\"actions\":["
                + "{\"_type\":1,\"_ssid\":\"s1\",\"_time\":1,\"_url\":\"https://shop.example.org/cart\","
                + "\"_athr\":\"https://shop.example.org/buy\",\"_load\":\"-1\"},"
                + "{\"_type\":0,\"_ssid\":\"s1\",\"_time\":2,\"_url\":\"https://shop.example.org/\",\"_load\":\"120\"},"
                + "{\"_type\":1,\"_ssid\":\"s1\",\"_time\":3,\"_url\":\"https://other.example.com/x\"}]}}}"));
        await("siteaction", "_viid:v1", 2);
        // The id is visitor, session and time: "v1" + "s1" + "1" gives "v1s11".
        JsonNode click = select("siteaction", "contentid:v1s11").path("docs").get(0);
        assertEquals("v1s11", click.path("contentid").asText());
        assertEquals("/cart", click.path("_url").get(0).asText());
        assertEquals("/buy", click.path("_athr").get(0).asText());
        // A load value of "-1" is not stored, while "120" on the page view is.
        assertFalse(click.has("_load"));
        // The custom property plan with type "s" is stored under _plan_cp_s, and visitor fields
        // such as _atsr and _dvid are copied onto each action.
        assertEquals("gold", click.path("_plan_cp_s").get(0).asText());
        assertEquals("1920x1080", click.path("_atsr").get(0).asText());
        assertEquals("d1", click.path("_dvid").get(0).asText());
        JsonNode view = select("siteaction", "contentid:v1s12").path("docs").get(0);
        assertEquals("120", view.path("_load").get(0).asText());
        assertEquals("Germany", view.path("_atcn").get(0).asText());
        // nothing stored from a payload without _data
        assertTrue(post("addAction", "{\"_id\":\"siteaction\"," + SITE + "}").startsWith("false"));
    }

    @Test
    public void addEmailStatsStoresTheObjectWithUserAgentFields() throws Exception {
        post("createCore", "{\"id\":\"sitemail\"}");
        // Taken before the call, so it is a lower bound for the _time the service stamps.
        long before = System.currentTimeMillis();
        post("addEmailStats", "{\"siteid\":\"sitemail\",\"_atua\":\"" + UA + "\",\"cv_emailid\":\"m7\",\"campaign\":\"c1\"}");
        JsonNode doc = await("sitemail", "cv_emailid:m7", 1).get(0);
        assertEquals("c1", doc.path("campaign").get(0).asText());
        assertEquals("Personal computer", doc.path("_atdn").get(0).asText());
        assertTrue(doc.path("_time").asLong() >= before);
        // contentid joins site id, cv_emailid and _time, e.g. "sitemail" + "m7" + the stored
        // _time.
        assertEquals("sitemailm7" + doc.path("_time").asLong(), doc.path("contentid").asText());
    }
}
