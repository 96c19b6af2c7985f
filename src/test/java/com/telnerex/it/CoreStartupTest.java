/*
 * main starts the web app in a child JVM on a free port with a temporary CV_HOME, so a restart
 * happens in a fresh process. The first process creates a core, an exe data source that must get
 * id 1 and an active Minute schedule, and is then destroyed. The second process is polled only
 * through Solr until a history record with crawl_started after the restart time appears. After
 * that, a new data source must get id 2.
 */
package com.telnerex.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The start on an existing CV_HOME: the app is started twice in its own JVM, as the start command
 * does. The second start, before any request, finds datasourceinfo and runs the stored schedules
 * (a Minute schedule fires and starts the data source's crawl); the id counters go on.
 */
public class CoreStartupTest {

    /** The web app on port args[0] with CV_HOME args[1]. */
    public static void main(String[] args) throws Exception {
        // Both properties are set before the web app is created, so anything it reads at startup
        // sees this home and port.
        System.setProperty("cvHome", args[1]);
        System.setProperty("jetty.port", args[0]);
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/solr");
        // The webapp is served from the source tree, resolved against the working directory, which
        // the child process inherits from the test.
        webApp.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        // Parent-first loading makes the webapp use the classes from the -cp classpath of the
        // child JVM.
        webApp.setParentLoaderPriority(true);
        // The "-" prefix removes Jetty's own packages from the server-class list, so the webapp is
        // allowed to load them.
        webApp.prependServerClass("-org.eclipse.jetty.");
        Server server = new Server(Integer.parseInt(args[0]));
        server.setHandler(webApp);
        // Jetty stops the server from a JVM shutdown hook, so destroy() on the child process shuts
        // it down through that hook.
        server.setStopAtShutdown(true);
        server.start();
    }

    private int port;

    /**
     * The child runs this class's main with the same java binary and classpath; --add-opens opens
     * java.lang to reflection, and all output goes to a uniquely named log under target.
     */
    private Process start(Path cvHome) throws Exception {
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens",
                "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), getClass().getName(),
                String.valueOf(port), cvHome.toString()).redirectErrorStream(true)
                .redirectOutput(new File("target/core-startup-" + System.nanoTime() + ".log")).start();
        // Waits up to 240 × 500 ms = 120 s for the datasourceinfo core to answer ping with OK;
        // while the port refuses, http gives a missing node and the loop retries. It returns even
        // if the app never comes up.
        for (int i = 0; i < 240 && !"OK".equalsIgnoreCase(http("/datasourceinfo/admin/ping?wt=json").path("status").asText()); i++) {
            Thread.sleep(500);
        }
        return app;
    }

    private JsonNode http(String pathAndQuery) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/solr" + pathAndQuery).openConnection();
            try (InputStream in = conn.getInputStream()) {
                return CoreJobsTest.JSON.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            // Any I/O failure, including a refused connection or an error status, becomes a
            // missing node, whose fields read as empty or 0.
            return CoreJobsTest.JSON.missingNode();
        }
    }

    private JsonNode servlet(String type, String object) throws Exception {
        return http("/servlets/collection?type=" + type + "&object=" + URLEncoder.encode(object, "UTF-8"));
    }

    @Test
    public void restartRestoresIdCountersAndStartsStoredSchedules() throws Exception {
        // The OS picks a free port, and the socket is closed before use so the child can bind to
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path cvHome = Files.createTempDirectory("cvhome");
        Process first = start(cvHome);
        try {
            http("/servlets/collection?type=CREATECORE&corename=st");
            // Ids start at 1 in a fresh CV_HOME.
            assertEquals(1, servlet("MANAGEDS", "{\"operationtype\":\"create\",\"type\":\"exe\",\"corename\":\"st\","
                    + "\"name\":\"Exe\",\"executable\":\"/bin/true\"}").path("datasourceId").asLong());
            assertEquals(0, servlet("SCHEDULE", "{\"corename\":\"st\",\"dsId\":\"1\",\"repeat_unit\":\"Minute\","
                    + "\"minute\":\"1\",\"active\":\"true\"}").path("errorObj").path("errorCode").asInt());
        } finally {
            first.destroy();
            // Waiting lets the first process release the port and its files before the second
            // start reuses them.
            first.waitFor(60, TimeUnit.SECONDS);
        }

        // The ISO-8601 UTC timestamp is the lower bound of crawl_started, so only runs after the
        // restart are counted.
        String since = Instant.now().toString();
        Process second = start(cvHome);
        try {
            // Only Solr is asked (no request reaches the app) until the scheduled crawl is recorded.
            String q = URLEncoder.encode("docType:datasourceHistory AND datasourceId:1 AND crawl_started:[" + since + " TO *]", "UTF-8");
            long runs = 0;
            // Up to 100 checks one second apart, which leaves room for a Minute schedule to fire.
            for (int i = 0; i < 100 && runs == 0; i++) {
                Thread.sleep(1000);
                runs = http("/datasourceinfo/select?wt=json&rows=0&q=" + q).path("response").path("numFound").asLong();
            }
            assertTrue("no scheduled run after the restart", runs > 0);
            // The id counter continues from the stored data, so the next data source gets 2, not
            // 1.
            assertEquals(2, servlet("MANAGEDS", "{\"operationtype\":\"create\",\"type\":\"blank\",\"corename\":\"st\","
                    + "\"name\":\"Blank\"}").path("datasourceId").asLong());
        } finally {
            second.destroy();
            second.waitFor(60, TimeUnit.SECONDS);
        }
    }
}
