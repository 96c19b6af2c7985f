/*
 * Routes crawl requests to the CrawlerController registered under a crawler type name. crawl looks
 * up the controller, defines the job on first use, starts it, blocks until it has started and
 * returns its status as a map. The status, reset and stop methods also resolve a controller by
 * name first. An unknown name raises CvException code 235 in crawl, getStatus and stopJob.
 */
package com.telnerex.app.business.crawl;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.common.exception.CvException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CrawlerManager {
  private static transient Logger log = LoggerFactory
      .getLogger(CrawlerManager.class);

  private CrawlerControllerRegistry crawlerControllerRegistry;

  @Inject
  public CrawlerManager(CrawlerControllerRegistry crawlerControllerRegistry) {
    log.info("CrawlerManager Constructor.");
    this.crawlerControllerRegistry = crawlerControllerRegistry;
  }

  /**
   * Abort all running jobs
   * 
   * @throws Exception
   */
  public void abortAllJobs() throws Exception {
    crawlerControllerRegistry.abortAllJobs();
  }

  /**
   * This crawls a datasource without request parameters.
   * 
   * @throws Exception
   */
  public Map<String, Object> crawl(DataSource ds) throws Exception {
    return crawl(ds, null);
  }

  /**
   * This crawls a datasource asynchronously. The method will block until the job starts
   * 
   * @throws Exception
   */
  public Map<String, Object> crawl(DataSource ds, RequestParams reqParam) throws Exception {
    // The job id is built from the data source id, the same way CrawlState.init builds it.
    CrawlerController controller = crawlerControllerRegistry.get(ds.getCrawlerType());
    CrawlId crawlJobId = new CrawlId(ds.getDataSourceId());
    if (controller == null) {
      String msg = "Crawler controller '" + ds.getCrawlerType()
          + "' is not registered. Input datasource " + ds.getDisplayName();
      CrawlerManager.log.warn(msg);
      throw new CvException(235, msg);
    }
    // A null status means the controller has no such job yet, so the job is defined only on the
    // first crawl of this data source.
    CrawlStatus status = controller.getStatus(crawlJobId);
    if (status == null) {
      controller.defineJob(ds);
    }
    CrawlerManager.log.debug(String.format("Starting the job for dsId [%s]", ds.getDataSourceId().getId()));
    // crawl(ds) always passes null and takes the plain startJob branch.
    if (reqParam != null){
      controller.startJob(crawlJobId, reqParam);
    } else {
      controller.startJob(crawlJobId);
    }
    // Blocking here means the returned map reflects a job that has already started.
    CrawlerUtils.waitJobStarted(controller, crawlJobId);
    return getStatus(controller, crawlJobId, ds.getDataSourceId());
  }

  public CrawlerControllerRegistry getCrawlerControllerRegistry() {
    return crawlerControllerRegistry;
  }

  /**
   * This overload is used by crawl with a controller it has already resolved, so the null check
   * only guards direct callers.
   */
  public Map<String, Object> getStatus(CrawlerController crawlerController, CrawlId jobId, DataSourceId dsId)
      throws Exception {
    if (crawlerController == null) {
      String msg = "Crawler controller is null for datasource " + dsId;
      CrawlerManager.log.warn(msg);
      throw new CvException(235, msg);
    }
    CrawlStatus status = crawlerController.getStatus(jobId);
    // An unknown job still yields a map, built from a placeholder status with no display name,
    // rather than an error.
    if (status == null) {
      /**
       * This is a dummy job.
       */
      status = new CrawlStatus(jobId, dsId, null);
    }
    return status.toMap();
  }

  public Map<String, Object> getStatus(String crawler, CrawlId jobId, DataSourceId dsId)
      throws Exception {
    CrawlerController crawlerController = crawlerControllerRegistry.get(crawler);
    if (crawlerController == null) {
      String msg = "Crawler controller '" + crawler
          + "' is not registered. Input datasource  " + dsId;
      CrawlerManager.log.warn(msg);
      throw new CvException(235, msg);
    }
    return getStatus(crawlerController, jobId, dsId);
  }

  public Map<String, Object> reset(String crawlerController, String collection, DataSourceId dsId)
      throws Exception {
    // A null controller name resets the data source in every registered controller; otherwise only
    // in the named one.
    if (crawlerController == null) {
      for (CrawlerController cc : crawlerControllerRegistry.getControllers().values()) {
        cc.reset(collection, dsId);
      }
    } else {
      CrawlerController cc = crawlerControllerRegistry.get(crawlerController);
      cc.reset(collection, dsId);
    }
    // The result is always an empty map; callers get no per-controller outcome.
    return Collections.emptyMap();
  }

  public Map<String, Object> resetAll(String crawlerController, String collection)
      throws Exception {
    // Same fan-out rule as reset, applied to the whole collection.
    if (crawlerController == null) {
      for (CrawlerController cc : crawlerControllerRegistry.getControllers().values()) {
        cc.resetAll(collection);
      }
    } else {
      CrawlerController cc = crawlerControllerRegistry.get(crawlerController);
      cc.resetAll(collection);
    }
    return Collections.emptyMap();
  }

  public boolean stopJob(String crawler, CrawlId jobId, boolean abort, long waitTime, long sleepTime)
      throws Exception {
    if (CrawlerManager.log.isDebugEnabled()) {
      CrawlerManager.log.debug("stopJob(" + crawler + "," + jobId + "," + abort + "," + waitTime + " , " + sleepTime + ")");
    }

    CrawlerController cc = crawlerControllerRegistry.get(crawler);
    if (cc == null) {
      String msg = "Crawler controller '" + crawler + "' not present.";
      CrawlerManager.log.warn(msg);
      throw new CvException(235, msg);
    }
    // An unknown job returns false without stopping or waiting; true only means stop or abort was
    // issued.
    if (!cc.jobExists(jobId)) {
      return false;
    } 
    // abort selects abortJob, otherwise a normal stopJob is requested.
    if (abort) {
      cc.abortJob(jobId);
    } else {
      cc.stopJob(jobId);
    }
    // With waitTime of zero or less the method returns as soon as the request is issued. Otherwise
    // it waits through CrawlerUtils.waitJob using sleepTime between checks.
    if (waitTime>0){
      CrawlerUtils.waitJob(cc, jobId, (int)waitTime, (int)sleepTime);
    }
    return true;
  }

}
