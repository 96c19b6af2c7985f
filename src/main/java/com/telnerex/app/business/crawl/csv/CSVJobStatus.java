/*
 * Carries one status reply for a CSV job: its state, UNKNOWN by default, plus an error message and
 * code.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.business.crawl.CrawlStatus.JobState;

public class CSVJobStatus {
  public JobState jobState = JobState.UNKNOWN;
  public String errorMsg;
  public int errorCode;
}
