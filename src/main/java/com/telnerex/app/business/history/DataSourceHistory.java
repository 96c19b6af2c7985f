/*
 * Contract for a store of job history entries: each entry is a map added under a job id, can be
 * read by job, by job and type, or by type over a recent window, and is persisted by save.
 */
package com.telnerex.app.business.history;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface for managing history stores
 *
 */
public interface DataSourceHistory {
    
    void addHistory(String jobId, HashMap<String, Object> map);
    
    Map<String, Object> getHistoryByJobId(String jobId);
    
    List<Map<String, Object>> getHistoryByJobIdAndType(String id, String type);

    List<Map<String, Object>> getHistory(String type, int timeFrameInHours);

    void save();
}
