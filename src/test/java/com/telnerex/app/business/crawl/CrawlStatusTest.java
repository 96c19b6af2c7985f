/*
 * Checks that CrawlStatus converts to and from maps. A status is taken through starting, running
 * and a FINISHED poll, written with toMap and read with fromMap, keeping state, job id, message,
 * counters and times. A datasourceHistory-shaped document, which uses other key names and value
 * types, is read the same way. An unknown state name falls back to UNKNOWN.
 */
package com.telnerex.app.business.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlStatus.Counter;
import com.telnerex.app.business.crawl.CrawlStatus.JobState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CrawlStatusTest {

    /**
     * fromMap reads both shapes it is fed: the status map of toMap() and a datasourceHistory
     * document (datasourceId, errorDetails, errorCode as text, Solr dates).
     */
    @Test
    public void fromMapReadsStatusMapsAndHistoryDocuments() {
        // The crawl id and the data source id share the value 7; a later check shows a CrawlId
        // built from DataSourceId 7 equals CrawlId 7.
        CrawlStatus status = new CrawlStatus(new CrawlId(7L), new DataSourceId(7L), "seven");
        List<JobState> notified = new ArrayList<JobState>();
        // The listener records the state at each notification; the expected list shows that
        // starting() and the FINISHED poll notify, while running() adds nothing.
        status.addStatusPollListener(() -> notified.add(status.getState()));
        status.starting();
        Map<String, Object> starting = status.toMap();
        // Right after starting there has been no poll and no stop, so both keys hold no value.
        assertNull(starting.get("crawl_polled"));
        assertNull(starting.get("crawl_stopped"));
        status.running();
        status.setCounter(Counter.New, 5);
        status.setMessage("done");
        status.statusPoll(JobState.FINISHED, null);
        assertEquals(List.of(JobState.STARTING, JobState.FINISHED), notified);

        Map<String, Object> map = status.toMap();
        assertEquals(7L, map.get("id"));
        assertEquals(status.getJobId(), map.get("job_id"));
        // setCounter was given int 5, yet toMap holds it as Long 5.
        assertEquals(5L, map.get(CrawlStatus.NUM_NEW));
        CrawlStatus again = CrawlStatus.fromMap(map);
        assertEquals(JobState.FINISHED, again.getState());
        assertEquals(status.getJobId(), again.getJobId());
        assertEquals("done", again.getMessage());
        assertEquals(5L, again.getCounter(Counter.New));
        assertEquals(status.getStartTime(), again.getStartTime());
        assertEquals(status.getEndTime(), again.getEndTime());
        assertEquals(new CrawlId(7L), new CrawlId(new DataSourceId(7L)));

        // The history shape uses datasourceId instead of id and errorDetails instead of the
        // message. errorCode "12" is text read as int 12. The start is a Date of 1000 ms, and the
        // stop is ISO text read as 2000 ms.
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("datasourceId", 9L);
        doc.put("job_id", "9_1");
        doc.put("crawl_state", "EXCEPTION");
        doc.put("errorDetails", "failed");
        doc.put("errorCode", "12");
        doc.put("crawl_started", new Date(1000L));
        doc.put("crawl_stopped", "1970-01-01T00:00:02Z");
        // An Integer 3 is read back as long 3.
        doc.put(CrawlStatus.NUM_FAILED, 3);
        CrawlStatus history = CrawlStatus.fromMap(doc);
        assertEquals("9", history.toMap().get("id").toString());
        assertEquals("9_1", history.getJobId());
        assertEquals("failed", history.getMessage());
        assertEquals(12, history.getErrorCode());
        assertEquals(1000L, history.getStartTime());
        assertEquals(2000L, history.getEndTime());
        assertEquals(3L, history.getCounter(Counter.Failed));

        // A state name that matches no JobState gives UNKNOWN rather than an error.
        doc.put("crawl_state", "NO_SUCH_STATE");
        assertEquals(JobState.UNKNOWN, CrawlStatus.fromMap(doc).getState());
    }
}
