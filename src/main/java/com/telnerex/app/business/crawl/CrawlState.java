/*
 * Holds one crawl job's id, status, data source and description, with every accessor synchronized
 * on the instance. init builds the id, description and status from a data source and makes each
 * status poll report to a history recorder.
 */
package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.history.HistoryRecorder;

public class CrawlState {

  protected CrawlId id;
  protected CrawlStatus status;
  protected DataSource ds;
  protected String description;

  /**
   * No resources are held here, so closing does nothing.
   */
  public void close() throws Exception {
  }

  public synchronized DataSource getDataSource() {
    return ds;
  }

  public synchronized String getDescription() {
    return description;
  }

  public synchronized CrawlId getId() {
    return id;
  }

  public synchronized CrawlStatus getStatus() {
    return status;
  }

  /**
   * The assert only checks ds when assertions are enabled; otherwise a null ds fails at the first
   * call on it.
   */
  public synchronized void init(DataSource ds, final HistoryRecorder historyRecorder) throws Exception {
    assert ds != null;
    this.ds = ds;
    id = new CrawlId(ds.getDataSourceId());
    this.description = "Job " + id + " (" + ds.getDisplayName() + ")";
    status = new CrawlStatus(id, ds.getDataSourceId(), ds.getDisplayName());
    // The listener captures this status object, so it keeps recording it even if a later init
    // replaces the field.
    final CrawlStatus fStatus = status;
    status.addStatusPollListener(new CrawlStatus.StatusPollListener() {
      @Override
      public void statusPoller() {
        // A null recorder is allowed, and the poll then does nothing.
        if (historyRecorder != null){
          historyRecorder.record(fStatus);
        }
      }
    });
  }

  /**
   * Only the field changes; id, description and status keep the values derived by init.
   */
  public synchronized void setDataSource(DataSource ds) throws Exception {
    this.ds = ds;
  }

  public synchronized void setDescription(String description) {
    this.description = description;
  }

  public synchronized void setId(CrawlId id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return "id=" + id + ",ds=" + ds;
  }

}
