/*
 * Single-method contract for recording a crawl status into history.
 */
package com.telnerex.app.business.history;

import com.telnerex.app.business.crawl.CrawlStatus;

public interface HistoryRecorder {
    
    public void record(CrawlStatus status);
}
