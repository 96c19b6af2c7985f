/*
 * Records a crawl status as one history entry by turning it into a map, adding it to the injected
 * history store under the status's job id, and saving the store straight away.
 */
package com.telnerex.app.business.history;

import com.telnerex.app.business.crawl.CrawlStatus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DefaultHistoryRecorder implements HistoryRecorder {
    
    @Inject
    private DataSourceHistory dsHistory;
    
    public void record(CrawlStatus status) {
        // The lock on the shared store keeps each add and its save together when several callers
        // record at once.
        synchronized (dsHistory) {
            dsHistory.addHistory(status.getJobId(),
                    status.toMap());
            dsHistory.save();
        }
    }
}
