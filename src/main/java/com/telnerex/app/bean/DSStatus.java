/*
 * Reports one data source's state: its id and name, a count, the crawl job state with start and
 * stop times held as strings, counters for added, failed and denied items, a job id and an error.
 * All of these are set and read through plain accessors; numeric fields default to zero and the
 * others to null.
 */
package com.telnerex.app.bean;

import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

public class DSStatus extends BeanBase {

  private static final long serialVersionUID = 1L;
  /**
   * Fields without an access modifier can also be read and written directly by other classes in
   * this package.
   */
  long dsId;
  String datasourceName;
  long count;
  CrawlStatus.JobState crawlState;
  String crawlStartUTC;
  String crawlStopUTC;
  long numAdded;
  long numFailed;
  long numDenied;
  /**
   * Public and without an accessor here, so it is read and written directly and is not tied to
   * whether error is set.
   */
  public boolean hasError;

  private ErrorObj error;

  private String jobId;

  public long getCount() {
    return this.count;
  }

  public String getCrawlStartUTC() {
    return this.crawlStartUTC;
  }

  public CrawlStatus.JobState getCrawlState() {
    return this.crawlState;
  }

  public String getCrawlStopUTC() {
    return this.crawlStopUTC;
  }

  public String getDatasourceName() {
    return this.datasourceName;
  }

  public long getDsId() {
    return this.dsId;
  }

  public ErrorObj getError() {
    return this.error;
  }

  public String getJobId() {
    return this.jobId;
  }

  public long getNumAdded() {
    return this.numAdded;
  }

  public long getNumDenied() {
    return this.numDenied;
  }

  public long getNumFailed() {
    return this.numFailed;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public void setCrawlStartUTC(String crawlStart) {
    this.crawlStartUTC = crawlStart;
  }

  public void setCrawlState(CrawlStatus.JobState crawlState) {
    this.crawlState = crawlState;
  }

  public void setCrawlStopUTC(String crawlStop) {
    this.crawlStopUTC = crawlStop;
  }

  public void setDatasourceName(String datasourceName) {
    this.datasourceName = datasourceName;
  }

  public void setDsId(long dsId) {
    this.dsId = dsId;
  }

  public void setError(ErrorObj error) {
    this.error = error;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public void setNumAdded(long numAdded) {
    this.numAdded = numAdded;
  }

  public void setNumDenied(long numDenied) {
    this.numDenied = numDenied;
  }

  public void setNumFailed(long numFailed) {
    this.numFailed = numFailed;
  }
}
