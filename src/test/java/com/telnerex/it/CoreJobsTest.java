/*
 * Drives the /servlets/collection endpoint of a shared WebAppServer, using a core "cj" created in
 * the class setup. Helpers build the JSON object parameter, require HTTP 200 and parse the reply.
 * The tests then read error codes, job ids and crawl states from it. The static JSON mapper,
 * server, create and poll are also used by CoreRestJobsTest. Data sources created here stay in the
 * core, so each test gives its own names.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;

/**
 * The data-source jobs of /servlets/collection on data sources of type blank, nas and exe. No type
 * crawls here without another family's system, so runs use "exe" with no PsExec installed: the
 * crawl really starts and ends at once in EXCEPTION, which gives a status and a history.
 */
public class CoreJobsTest {

    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static and package-visible so CoreRestJobsTest can assign it and reuse the helpers below.
     */
    static WebAppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
        // The reply is ignored, so a repeat creation of "cj" by another class on the same server
        // does not fail the setup.
        server.get("/servlets/collection", "type", "CREATECORE", "corename", "cj");
    }

    static JsonNode servlet(String type, String object) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", "type", type, "object", object);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    static JsonNode manage(String op, String type, String core, String rest) throws Exception {
        // The object JSON is built by concatenation, so rest must be empty or start with a comma,
        // and values must not need escaping.
        return servlet("MANAGEDS", "{\"operationtype\":\"" + op + "\",\"type\":\"" + type + "\",\"corename\":\"" + core
                + "\"" + rest + "}");
    }

    static int error(String type, String core, String rest) throws Exception {
        // A missing field reads as 0 through path(...).asInt(), so a successful create returns 0
        // here.
        return manage("create", type, core, rest).path("error").path("errorCode").asInt();
    }

    static long create(String type, String name, String rest) throws Exception {
        JsonNode resp = manage("create", type, "cj", ",\"name\":\"" + name + "\"" + rest);
        // Asserting a positive id stops the test at a failed create and shows the reply.
        assertTrue(resp.toString(), resp.path("datasourceId").asLong() > 0);
        return resp.path("datasourceId").asLong();
    }

    static JsonNode job(String type, long id) throws Exception {
        return servlet(type, "{\"id\":\"" + id + "\"}");
    }

    interface Probe {
        JsonNode get() throws Exception;
    }

    /** Asks again for up to 10 s until done (history shows after Solr's soft commit). */
    static JsonNode poll(Probe probe, Predicate<JsonNode> done) throws Exception {
        JsonNode node = probe.get();
        // The last reply is returned even if done never held, so the caller's assertion reports
        // the final state instead of a timeout.
        for (int i = 0; i < 50 && !done.test(node); i++) {
            Thread.sleep(200);
            node = probe.get();
        }
        return node;
    }

    @Test
    public void manageDsCreatesModifiesAndDeletesDataSource() throws Exception {
        long id = create("blank", "Blank a", "");
        // Create errors: 3 when the core does not exist, 46 for an unknown type, 52 when an id is
        // passed, and 50 when the name matches an existing one regardless of case ("BLANK A"
        // against "Blank a").
        assertEquals(3, error("blank", "nocore", ",\"name\":\"x\""));
        assertEquals(46, error("bogus", "cj", ",\"name\":\"x\""));
        assertEquals(52, error("blank", "cj", ",\"name\":\"x\",\"id\":\"9\""));
        assertEquals(50, error("blank", "cj", ",\"name\":\"BLANK A\""));

        // Modify goes through the JDBCCONN type, and its reply spells the field "datasoureName".
        JsonNode modified = servlet("JDBCCONN", "{\"operationtype\":\"modify\",\"type\":\"blank\",\"corename\":\"cj\",\"id\":\""
                + id + "\",\"name\":\"Blank b\"}");
        assertEquals(modified.toString(), "Blank b", modified.path("datasoureName").asText());

        assertEquals(0, manage("delete", "blank", "cj", ",\"id\":\"" + id + "\"").path("error").path("errorCode").asInt());
        // After the delete, the status lookup gives 47, the same code the other tests get for the
        // unknown id 999.
        assertEquals(47, job("GETSTATUS", id).path("errorCode").asInt());
    }

    @Test
    public void getDataSourceReturnsTheCollectionOfTheCore() throws Exception {
        assertEquals("cj", servlet("GETDATASOURCE", "{\"corename\":\"cj\"}").path("name").asText());
        assertEquals(3, servlet("GETDATASOURCE", "{\"corename\":\"nocore\"}").path("errorCode").asInt());
    }

    @Test
    public void startStopAndStatusOfACrawl() throws Exception {
        // A nas data source gives 17 on start, and a blank one that never ran reports crawl_state
        // UNKNOWN.
        assertEquals(17, job("STARTJOB", create("nas", "Nas s", "")).path("errorCode").asInt());
        assertEquals("UNKNOWN", job("GETSTATUS", create("blank", "Blank s", "")).path("crawl_state").asText());

        long exe = create("exe", "Exe s", ",\"executable\":\"/bin/true\"");
        JsonNode started = job("STARTJDBC", exe);
        assertEquals(started.toString(), "EXCEPTION", started.path("crawl_state").asText());
        assertTrue(started.path("message").asText().contains("PSExec file not found"));
        String jobId = started.path("job_id").asText();
        // Start, status and stop all name the same job_id, so stopping a run that has already
        // ended still refers to that run.
        assertEquals(jobId, job("GETSTATUS", exe).path("job_id").asText());
        assertEquals(jobId, job("STOPJOB", exe).path("job_id").asText());
    }

    @Test
    public void dataSourceHistoryListsTheRuns() throws Exception {
        long exe = create("exe", "Exe h", ",\"executable\":\"/bin/true\"");
        String jobId = job("STARTJOB", exe).path("job_id").asText();
        // History is asked for with a page size of 5 and polled until at least one entry shows;
        // exactly one run must then be listed.
        JsonNode history = poll(() -> servlet("GETDATASOURCEHISTORY", "{\"id\":\"" + exe + "\",\"size\":\"5\"}"),
                h -> h.size() > 0);
        assertEquals(history.toString(), 1, history.size());
        assertEquals(jobId, history.get(0).path("job_id").asText());
        assertEquals("EXCEPTION", history.get(0).path("crawl_state").asText());
        assertEquals(47, job("GETDATASOURCEHISTORY", 999).path("errorCode").asInt());
    }

    @Test
    public void scheduleIsKeptInQuartzAndStartsTheCrawlWhenItFires() throws Exception {
        long exe = create("exe", "Exe q", ",\"executable\":\"/bin/true\"");
        // A Minute schedule with interval 1; the reply's triggerName "/executable_<id>" is then
        // used as both the trigger key and the job key in Quartz.
        JsonNode saved = servlet("SCHEDULE", "{\"corename\":\"cj\",\"dsId\":\"" + exe
                + "\",\"repeat_unit\":\"Minute\",\"minute\":\"1\",\"active\":\"true\"}");
        String key = saved.path("schedule").path("triggerName").asText();
        assertEquals(saved.toString(), "/executable_" + exe, key);
        assertEquals("MINUTE", servlet("GETSCHEDULE", "{\"dsId\":\"" + exe + "\"}").path("schedule").path("repeatUnit").asText());
        // An hour of 25 fails validation with 86, reported under errorObj rather than under error.
        assertEquals(86, servlet("SCHEDULE", "{\"corename\":\"cj\",\"dsId\":\"" + exe
                + "\",\"repeat_unit\":\"Daily\",\"minute\":\"1\",\"hour\":\"25\"}").path("errorObj").path("errorCode").asInt());

        Scheduler quartz = null;
        // The app's Quartz scheduler is found by name prefix in the process-wide repository; if
        // several match, the last one listed is used.
        for (Scheduler s : SchedulerRepository.getInstance().lookupAll()) {
            if (s.getSchedulerName().startsWith("datasource_scheduler_")) {
                quartz = s;
            }
        }
        // An interval of 1 minute becomes "0/1" in the minute field, matching
        // DefaultSchedularTest.
        assertEquals("0 0/1 * * * ?", ((CronTrigger) quartz.getTrigger(new TriggerKey(key))).getCronExpression());
        // asText("") turns a missing job_id into an empty string, so this shows no run has
        // happened before the manual trigger.
        assertEquals("", job("GETSTATUS", exe).path("job_id").asText(""));
        // triggerJob fires the stored job now instead of waiting for the cron; the poll then waits
        // until the status gains a job_id.
        quartz.triggerJob(new JobKey(key));
        assertNotEquals("", poll(() -> job("GETSTATUS", exe), st -> st.has("job_id")).path("job_id").asText(""));
    }
}
