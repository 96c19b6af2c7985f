package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status of the current (or last) run of a crawl job. One object serves every run of a data
 * source: starting() begins a new run with a new job id. statusPoll() and end() notify the
 * listeners, which write the history document of the run from toMap().
 */
public class CrawlStatus {

    /** Field names of the counters in the datasourceHistory documents. */
    public static final String NUM_TOTAL = "num_total";
    public static final String NUM_NEW = "num_new";
    public static final String NUM_FAILED = "num_failed";
    public static final String NUM_UPDATED = "num_updated";
    public static final String NUM_SKIPPED = "num_skipped";
    public static final String NUM_DELETED = "num_deleted";
    public static final String NUM_UNCHANGED = "num_unchanged";
    public static final String NUM_NOT_FOUND = "num_not_found";
    public static final String NUM_FILTER_DENIED = "num_filter_denied";
    public static final String NUM_ACCESS_DENIED = "num_access_denied";
    public static final String NUM_ROBOTS_DENIED = "num_robots_denied";
    public static final String NUM_FOUND = "num_found";

    /** Format of the poll and stop times; the history writer cuts the text at '+' and adds "Z". */
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    public enum JobState {
        UNKNOWN, STARTING, RUNNING, SYNCING, STOPPING, STOPPED, FINISHED, EXCEPTION
    }

    public enum Counter {
        Total(NUM_TOTAL), New(NUM_NEW), Failed(NUM_FAILED), Updated(NUM_UPDATED), Skipped(NUM_SKIPPED),
        Deleted(NUM_DELETED), Unchanged(NUM_UNCHANGED), Not_Found(NUM_NOT_FOUND), Filter_Denied(NUM_FILTER_DENIED),
        Access_Denied(NUM_ACCESS_DENIED), Robots_Denied(NUM_ROBOTS_DENIED), Found(NUM_FOUND);

        private final String field;

        Counter(String field) {
            this.field = field;
        }
    }

    public interface StatusPollListener {
        void statusPoller();
    }

    private final CrawlId crawlId;
    private final DataSourceId dsId;
    private final String displayName;
    private final List<StatusPollListener> listeners = new CopyOnWriteArrayList<StatusPollListener>();
    private final Map<Counter, Long> counters = new EnumMap<Counter, Long>(Counter.class);

    private String jobId;
    private JobState state = JobState.UNKNOWN;
    private long startTime;
    private long pollTime;
    private long endTime;
    private String message;
    private int errorCode;
    private String dsType;
    private Integer seaPushCounter;
    private String entityType;
    private String entityJobId;

    public CrawlStatus(CrawlId crawlId, DataSourceId dsId, String displayName) {
        this.crawlId = crawlId;
        this.dsId = dsId;
        this.displayName = displayName;
    }

    /**
     * Reads a map in either shape it comes in: the output of toMap(), or a datasourceHistory
     * document (datasourceId, errorDetails, datasourceType; times as Date). A missing or unknown
     * state gives UNKNOWN.
     */
    public static CrawlStatus fromMap(Map<String, Object> map) {
        Object idValue = first(map, "id", "datasourceId");
        Long id = toLong(idValue);
        DataSourceId dsId = id == null ? null : new DataSourceId(id);
        CrawlStatus status = new CrawlStatus(new CrawlId(id), dsId, null);

        Object state = first(map, "crawl_state");
        if (state != null) {
            try {
                status.state = JobState.valueOf(state.toString());
            } catch (IllegalArgumentException e) {
                status.state = JobState.UNKNOWN;
            }
        }
        Object jobId = first(map, "job_id");
        status.jobId = jobId == null ? null : jobId.toString();
        Object message = first(map, "message", "errorDetails");
        status.message = message == null ? null : message.toString();
        Long errorCode = toLong(first(map, "errorCode"));
        status.errorCode = errorCode == null ? 0 : errorCode.intValue();
        status.startTime = toTime(first(map, "crawl_started"));
        status.pollTime = toTime(first(map, "crawl_polled"));
        status.endTime = toTime(first(map, "crawl_stopped"));
        Object type = first(map, "type", "datasourceType");
        status.dsType = type == null ? null : type.toString();
        Long counter = toLong(first(map, "sea_push_counter"));
        status.seaPushCounter = counter == null ? null : counter.intValue();
        Object entityType = first(map, "entity_type");
        status.entityType = entityType == null ? null : entityType.toString();
        Object entityJobId = first(map, "entity_jobid");
        status.entityJobId = entityJobId == null ? null : entityJobId.toString();
        for (Counter c : Counter.values()) {
            Long value = toLong(first(map, c.field));
            if (value != null) {
                status.counters.put(c, value);
            }
        }
        return status;
    }

    public void addStatusPollListener(StatusPollListener listener) {
        listeners.add(listener);
    }

    /**
     * Begins a new run: state STARTING, a new job id, the start time now, and the times, counters,
     * error and entity fields of the previous run cleared. Listeners are notified, which writes the
     * run's history document (the only write that creates it).
     */
    public void starting() {
        starting(null);
    }

    /**
     * As starting(), and keeps the entity_type and entity_jobid of the request for the history.
     */
    public void starting(Map<String, String> entity) {
        synchronized (this) {
            state = JobState.STARTING;
            startTime = System.currentTimeMillis();
            pollTime = 0;
            endTime = 0;
            counters.clear();
            errorCode = 0;
            message = null;
            entityType = entity == null ? null : entity.get("entity_type");
            entityJobId = entity == null ? null : entity.get("entity_jobid");
            jobId = dsId + "_" + startTime;
        }
        notifyListeners();
    }

    public synchronized void running() {
        state = JobState.RUNNING;
    }

    /**
     * Records a poll: the state, the data source's type and push counter (when ds is not null), the
     * poll time (not for STARTING) and, for STOPPING and the terminal states, the stop time. Then the
     * listeners are notified.
     */
    public void statusPoll(JobState newState, DataSource ds) {
        synchronized (this) {
            if (ds != null) {
                dsType = ds.getType();
                seaPushCounter = ds.getSeaPushCounter();
            }
            state = newState;
            long now = System.currentTimeMillis();
            if (newState != JobState.STARTING) {
                pollTime = now;
            }
            if (newState == JobState.STOPPING) {
                if (endTime == 0) {
                    endTime = now;
                }
            } else if (isTerminal(newState)) {
                endTime = now;
            }
        }
        notifyListeners();
    }

    /**
     * Ends the run in the given state with the stop time now, and notifies the listeners.
     */
    public void end(JobState newState) {
        synchronized (this) {
            state = newState;
            long now = System.currentTimeMillis();
            pollTime = now;
            endTime = now;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (StatusPollListener listener : listeners) {
            listener.statusPoller();
        }
    }

    private static boolean isTerminal(JobState state) {
        return state == JobState.STOPPED || state == JobState.FINISHED || state == JobState.EXCEPTION;
    }

    public synchronized JobState getState() {
        return state;
    }

    public synchronized void setState(JobState state) {
        this.state = state;
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }

    public synchronized void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Start of the run in epoch milliseconds; 0 when unknown. */
    public synchronized long getStartTime() {
        return startTime;
    }

    /** End of the run in epoch milliseconds; 0 while it has not ended. */
    public synchronized long getEndTime() {
        return endTime;
    }

    public synchronized String getJobId() {
        return jobId;
    }

    public synchronized void setCounter(Counter counter, long value) {
        counters.put(counter, value);
    }

    public synchronized long getCounter(Counter counter) {
        Long value = counters.get(counter);
        return value == null ? 0L : value;
    }

    /**
     * The map the history writer reads: crawl_state, job_id, id (data source id), type,
     * sea_push_counter, batch_job, crawl_started (Date), crawl_polled and crawl_stopped (UTC text
     * with a "+00:00" offset, null while unset), message, errorCode, entity_jobid, entity_type and
     * every NUM_* counter.
     */
    public synchronized HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("crawl_state", state.name());
        map.put("job_id", jobId);
        map.put("id", dsId == null ? null : toLong(dsId.getId()));
        map.put("type", dsType);
        map.put("sea_push_counter", seaPushCounter);
        map.put("batch_job", Boolean.FALSE);
        map.put("crawl_started", startTime > 0 ? new Date(startTime) : null);
        map.put("crawl_polled", pollTime > 0 ? formatUtc(pollTime) : null);
        map.put("crawl_stopped", endTime > 0 ? formatUtc(endTime) : null);
        map.put("message", message);
        map.put("errorCode", errorCode);
        map.put("entity_jobid", entityJobId);
        map.put("entity_type", entityType);
        for (Counter c : Counter.values()) {
            map.put(c.field, getCounter(c));
        }
        return map;
    }

    private static String formatUtc(long millis) {
        return UTC_FORMAT.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    /** The value of the first key present; the first element when it is a multi-valued field. */
    private static Object first(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof Collection) {
                Collection<?> values = (Collection<?>) value;
                value = values.isEmpty() ? null : values.iterator().next();
            }
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(value.toString().trim());
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Epoch milliseconds of a Date, a number or an ISO-8601 text ("...Z" or "...+00:00"); 0 otherwise. */
    private static long toTime(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return OffsetDateTime.parse(value.toString().trim()).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                return 0L;
            }
        }
        return 0L;
    }

    @Override
    public synchronized String toString() {
        return "CrawlStatus[crawlId=" + crawlId + ", jobId=" + jobId + ", name=" + displayName + ", state=" + state
                + ", errorCode=" + errorCode + ", message=" + message + ", counters=" + counters + "]";
    }
}
