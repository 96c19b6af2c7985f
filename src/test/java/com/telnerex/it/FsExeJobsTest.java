/*
 * Integration tests that drive "file" and "exe" data-source jobs through the collection servlet,
 * then check the job status, the search core and the download endpoints. The class setup starts
 * the web app server and a content extractor, and copies the crawler and PsExec executables under
 * CV_HOME/app. It also writes the test classpath beside the crawler, creates a shell script for
 * exe jobs and creates the fsexe core. Each test creates its own data source with create, starts
 * or stops it with job, and polls waitEnd until crawl_state leaves RUNNING, STARTING or STOPPING.
 * All tests share the work directory and the fsexe core, so each uses its own data source name.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.contentextractor.ContentExtractor;

/**
 * The "file" and "exe" data-source jobs through /servlets/collection and /rest/datasource/download,
 * with the stand-ins stubs/fs-crawler/Fscrawler.exe and stubs/psexec/PsExec.exe placed where the
 * app looks for them (CV_HOME/app/Crawlers, CV_HOME/app/ThirdParty/PsTools), and file data sources
 * sending their files to the content-extractor stand-in.
 */
public class FsExeJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Relative to the working directory; the download test also reads this file to compare it with
     * the executable the endpoint serves.
     */
    private static final Path FS_CRAWLER = Paths.get("stubs/fs-crawler/Fscrawler.exe");

    private static WebAppServer server;
    private static Path work;
    private static Path script;
    private static int extractorPort;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebAppServer.get();
        // The returned port goes into each file data source's catargeturl, so extraction requests
        // reach this extractor.
        extractorPort = ContentExtractor.start(0);
        Path app = server.getCvHome().resolve("app");
        Path crawlers = Files.createDirectories(app.resolve("Crawlers"));
        copyExecutable(FS_CRAWLER, crawlers.resolve("Fscrawler.exe"));
        copyExecutable(Paths.get("stubs/psexec/PsExec.exe"),
                Files.createDirectories(app.resolve("ThirdParty").resolve("PsTools")).resolve("PsExec.exe"));
        // Records the classpath beside the crawler, taking surefire's property when it is set and
        // the JVM's own classpath otherwise.
        Files.writeString(crawlers.resolve("Fscrawler.classpath"),
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        work = Files.createTempDirectory("fsexe");
        // the user's program: "wait" sleeps until stopped, else writes <arg1>.txt and exits with <arg2>
        script = work.resolve("job.sh");
        // exec replaces the shell with sleep, so stopping the job ends the sleeping process
        // itself; the .txt file lands in the current directory, which exeDataSource sets to work.
        Files.writeString(script, "#!/bin/sh\n[ \"$1\" = wait ] && exec sleep 30\necho ran > \"$1.txt\"\nexit $2\n");
        script.toFile().setExecutable(true);
        // CREATECORE reports success as errorObj.errorCode 0; every data source below is created
        // in this fsexe core.
        assertEquals(0, collection("type", "CREATECORE", "corename", "fsexe").path("errorObj").path("errorCode").asInt());
    }

    /**
     * Only the content extractor is stopped here; this class does not stop the web app server.
     */
    @AfterClass
    public static void stopExtractor() {
        ContentExtractor.stop();
    }

    /**
     * REPLACE_EXISTING lets a rerun overwrite copies left in the same CV_HOME; the executable bit
     * is set afterwards because the copy does not carry attributes over without COPY_ATTRIBUTES.
     */
    private static void copyExecutable(Path from, Path to) throws Exception {
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        to.toFile().setExecutable(true);
    }

    /**
     * Sends the name/value pairs as a GET and fails the test on any HTTP status other than 200,
     * putting the reply in the message.
     */
    private static JsonNode collection(String... params) throws Exception {
        WebAppServer.Reply reply = server.get("/servlets/collection", params);
        assertEquals(reply.toString(), 200, reply.status);
        return JSON.readTree(reply.body);
    }

    /**
     * Mutates the caller's node, adding the create operation and the fsexe core. MANAGEDS reports
     * success under error.errorCode, not errorObj. asLong yields 0 if datasourceId is absent.
     */
    private static long create(ObjectNode ds) throws Exception {
        ds.put("operationtype", "create").put("corename", "fsexe");
        JsonNode resp = collection("type", "MANAGEDS", "object", ds.toString());
        assertEquals(resp.toString(), 0, resp.path("error").path("errorCode").asInt());
        return resp.path("datasourceId").asLong();
    }

    /**
     * The id is sent as a JSON string inside the object parameter, for example {"id":"12"}.
     */
    private static JsonNode job(String type, long id) throws Exception {
        return collection("type", type, "object", "{\"id\":\"" + id + "\"}");
    }

    /** Polls GETSTATUS until the job has ended (at most 60 s) and returns the status. */
    private static JsonNode waitEnd(long id) throws Exception {
        JsonNode status = null;
        // 120 polls 500 ms apart give the 60 s limit; if the job is still running after the last
        // poll, the last status is returned and the caller's state assertion fails with it.
        for (int i = 0; i < 120; i++) {
            status = job("GETSTATUS", id);
            // Any other state ends the wait, including an empty one when crawl_state is missing.
            if (!status.path("crawl_state").asText().matches("RUNNING|STARTING|STOPPING")) {
                break;
            }
            Thread.sleep(500);
        }
        return status;
    }

    /**
     * rows=0 makes the select return only the count.
     */
    private static long numFound(String q) throws Exception {
        WebAppServer.Reply reply = server.get("/fsexe/select", "q", q, "rows", "0", "wt", "json");
        return JSON.readTree(reply.body).path("response").path("numFound").asLong();
    }

    /**
     * Excludes *.log and caps the document size at 1000, so the first test, with four files,
     * expects two new documents and one skipped.
     */
    private static long fileDataSource(String name, Path folder) throws Exception {
        return create(JSON.createObjectNode().put("type", "file").put("name", name)
                .put("includedirectoriespath", folder.toString()).put("excludefilters", "*.log")
                .put("maximumdocumentsize", "1000")
                .put("catargeturl", "http://127.0.0.1:" + extractorPort + "/extract"));
    }

    /**
     * withArray creates the args array on the first argument; with no arguments the object has no
     * args field.
     */
    private static long exeDataSource(String name, String... args) throws Exception {
        ObjectNode ds = JSON.createObjectNode().put("type", "exe").put("name", name)
                .put("executable", script.toString()).put("working_dir", work.toString());
        for (String arg : args) {
            ds.withArray("args").add(arg);
        }
        return create(ds);
    }

    @Test
    public void fileStartJobWritesIniAndCrawlerCountsByCistate() throws Exception {
        // The data source root is the parent "share", so a.txt is found only if the crawl descends
        // into sub.
        Path share = Files.createDirectories(work.resolve("share").resolve("sub"));
        Files.writeString(share.resolve("a.txt"), "alpha text");
        Files.writeString(share.getParent().resolve("b.txt"), "bravo text");
        Files.writeString(share.getParent().resolve("c.log"), "excluded");
        // 2000 bytes, above the data source's maximumdocumentsize of 1000.
        Files.write(share.resolve("big.txt"), new byte[2000]);
        long id = fileDataSource("Share one", share.getParent());

        // STARTJOB answers RUNNING at once; the crawl itself ends later, so waitEnd polls for the
        // final counts.
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        JsonNode end = waitEnd(id);
        assertEquals(end.toString(), "FINISHED", end.path("crawl_state").asText());
        assertEquals(2, end.path("num_new").asInt());
        assertEquals(1, end.path("num_skipped").asInt());
        // The folder name joins the id and the data source name, with the space in "Share one"
        // turned into a hyphen.
        assertTrue(Files.isRegularFile(server.getCvHome().resolve("data/fs/fs_" + id + "_Share-one/config.ini")));
        // through /update/cvextract and cv-update-chain: IsFile set, the text from the content extractor
        assertEquals(1, numFound("data_source:" + id + " AND cistate:1 AND IsFile:true AND content:alpha"));
    }

    @Test
    public void fileStopJobWritesStopFileAndCrawlerStops() throws Exception {
        Path share = Files.createDirectories(work.resolve("stopshare"));
        // Twenty files, so the crawl is still running when STOPJOB arrives.
        for (int i = 0; i < 20; i++) {
            Files.writeString(share.resolve(i + ".txt"), "text " + i);
        }
        long id = fileDataSource("Stopped", share);
        job("STARTJOB", id);
        assertEquals("STOPPING", job("STOPJOB", id).path("crawl_state").asText());
        // The stop is signalled through an <id>_stop.txt file in the data source's folder, present
        // by the time STOPJOB answers.
        assertTrue(Files.exists(server.getCvHome().resolve("data/fs/fs_" + id + "_Stopped/" + id + "_stop.txt")));
        JsonNode end = waitEnd(id);
        assertEquals(end.toString(), "STOPPED", end.path("crawl_state").asText());
        assertEquals(0, numFound("data_source:" + id));
    }

    @Test
    public void downloadsReturnConfigIniAndCrawlerExecutable() throws Exception {
        Path share = Files.createDirectories(work.resolve("agent"));
        long id = fileDataSource("Agent kit", share);
        WebAppServer.Reply ini = server.get("/rest/datasource/download/fsconfig", "datasourceId", String.valueOf(id));
        assertEquals(ini.toString(), 200, ini.status);
        assertTrue(ini.body, ini.body.contains("includedirectoriespath = " + share));
        assertTrue(ini.body, ini.body.contains("searchenginecore = fsexe"));
        assertTrue(ini.body, ini.body.contains("data_source = " + id));
        // An unknown id still answers HTTP 200; the failure is only in the body's errorCode 1.
        WebAppServer.Reply unknown = server.get("/rest/datasource/download/fsconfig", "datasourceId", "999");
        assertTrue(unknown.toString(), unknown.status == 200 && unknown.body.contains("\"errorCode\":1"));

        WebAppServer.Reply exe = server.get("/rest/datasource/download/fscrawler");
        assertEquals(exe.toString(), 200, exe.status);
        assertEquals(Files.readString(FS_CRAWLER), exe.body);
    }

    @Test
    public void configIniKeepsIgnoreOverwriteAndAddsLiteralsAndDropsStopFile() throws Exception {
        // maxscanthreads 7 is stored in the data source, and the test below expects the config.ini
        // override of 2 to win.
        ObjectNode ds = JSON.createObjectNode().put("type", "file").put("name", "Tuned")
                .put("includedirectoriespath", work.toString()).put("maxscanthreads", "7");
        ds.putObject("literalproperties").put("department", "legal");
        long id = create(ds);
        // The folder and files are prepared before the download, so fetching fsconfig must merge
        // with the existing config.ini and delete the stale stop file.
        Path home = Files.createDirectories(server.getCvHome().resolve("data/fs/fs_" + id + "_Tuned"));
        Files.writeString(home.resolve("config.ini"), "[ignore_overwrite]\nmaxscanthreads = 2\n");
        Files.writeString(home.resolve(id + "_stop.txt"), "");
        String ini = server.get("/rest/datasource/download/fsconfig", "datasourceId", String.valueOf(id)).body;
        assertTrue(ini, ini.contains("[fscrawler_options]") && ini.contains("maxscanthreads = 2"));
        assertTrue(ini, ini.contains("department = legal"));
        assertTrue(!Files.exists(home.resolve(id + "_stop.txt")));
    }

    @Test
    public void exeStartJobRunsProgramThroughPsExecAndReportsItsExitCode() throws Exception {
        // Arguments "done" and "0" make the script write done.txt in work and exit 0, which the
        // job reports as FINISHED.
        long ok = exeDataSource("Exit zero", "done", "0");
        job("STARTJOB", ok);
        assertEquals("FINISHED", waitEnd(ok).path("crawl_state").asText());
        assertTrue(Files.exists(work.resolve("done.txt")));

        // A nonzero exit code, here 3, ends the job as EXCEPTION.
        long failing = exeDataSource("Exit three", "failed", "3");
        job("STARTJOB", failing);
        assertEquals("EXCEPTION", waitEnd(failing).path("crawl_state").asText());

        // The executable does not exist, so the STARTJOB reply itself carries EXCEPTION and the
        // message, with no polling.
        long missing = create(JSON.createObjectNode().put("type", "exe").put("name", "Missing")
                .put("executable", work.resolve("none.sh").toString()));
        JsonNode start = job("STARTJOB", missing);
        assertEquals("EXCEPTION", start.path("crawl_state").asText());
        assertTrue(start.toString(), start.path("message").asText().contains("not present locally"));
    }

    @Test
    public void exeStopJobEndsTheProcess() throws Exception {
        // "wait" keeps the script sleeping 30 s, so only STOPJOB can end it within waitEnd's 60 s.
        long id = exeDataSource("Sleeper", "wait");
        assertEquals("RUNNING", job("STARTJOB", id).path("crawl_state").asText());
        job("STOPJOB", id);
        JsonNode end = waitEnd(id);
        assertEquals(end.toString(), "STOPPED", end.path("crawl_state").asText());
    }
}
