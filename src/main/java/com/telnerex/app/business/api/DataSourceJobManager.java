/*
 * Starts and stops crawl jobs for a data source named by the "id" entry of a request map, and
 * reports their status. Each entry point parses that id, resolves the data source through the
 * collection manager and builds a CrawlId from the data source id. It then hands off to the
 * crawler manager or to the crawler controller matched to the data source's crawler type.
 * Validation problems and exceptions are returned as ErrorObj values instead of being thrown:
 * CvException keeps its own code and message, and other exceptions map to code 1.
 */
package com.telnerex.app.business.api;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.google.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceJobManager {

    private static Logger log = LoggerFactory.getLogger(DataSourceJobManager.class);
    private CollectionManager collectionManager;
    private CrawlerManager crawlerManager;
    /**
     * Registry of crawler controllers keyed by crawler type; only stop reads it directly, while
     * GetStatus reaches a registry through the crawler manager.
     */
    private CrawlerControllerRegistry crawlerControllerFactory;

    @Inject
    public DataSourceJobManager(CollectionManager collectionMgr,
                                CrawlerManager cm, CrawlerControllerRegistry ccFactory) {
        this.collectionManager  = collectionMgr;
        this.crawlerManager = cm;
        this.crawlerControllerFactory   = ccFactory;
    }

    /**
     * Returns the status object the crawler manager produces for the data source's job, or an
     * ErrorObj: 4 for an empty request, 47 when the id yields -1 or matches no data source.
     */
    public Object GetStatus(Map<String, Object> inputCollection) {

        ErrorObj obj    = new ErrorObj();
        String function = "GeStatus";
        try {
            if (inputCollection == null || inputCollection.isEmpty()) {
                String message  = "Input request core name is empty";
                obj = new ErrorObj(4, message);
                log.warn(message);
                return obj;
            }
            String idval = (String)inputCollection.get("id");
            DataSource ds   = null;
            Long idl = TryParse.longvalue(idval, Long.valueOf(-1L));
            if (idl != -1) {
                ds = this.collectionManager.getDataSource(idl);
            }
            // idl of -1 leaves ds null, so either test alone catches a missing id; the message
            // echoes the raw input string, not the parsed value.
            if(idl == -1 || ds == null) {
                String message  = " Datasource id is not provided or doesnt exists. Value : " + idval;
                obj = new ErrorObj(47, message);
                log.info(message);
                return obj;
            }
            log.debug("Trying to fetch status for datasource id : " + idval);
            CrawlId jobId   =   new CrawlId(ds.getDataSourceId());
            // The controller is looked up by the data source's crawler type and passed with the
            // job id and data source id to the crawler manager, whose result is returned
            // unchanged.
            return this.crawlerManager.getStatus(crawlerManager.getCrawlerControllerRegistry().get(ds.getCrawlerType()), jobId, ds.getDataSourceId());
        } catch (CvException e) {
            obj    = new ErrorObj(e.getErrorCode(), e.getErrorMessage());
            log.info("CVException while fetching status, {}", StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception ex) {
            obj = new ErrorObj(1, StackTraceUtil.getErrorMessage(ex));
            log.info(function, ex);
        }

        return obj;
    }

    /**
     * Launches a crawl of the resolved data source through the crawler manager, with null as its
     * second argument, and returns the crawler manager's result; id problems give code 47 and an
     * empty request code 4.
     */
    public Object start(Map<String, Object> inputCollection) {
        String function = "DataSourceJobManager:start";
        ErrorObj obj = null;
        log.info("Request received for start method");
        try {
            if (inputCollection == null || inputCollection.isEmpty()){
                String message  = "Input request core name is empty";
                obj = new ErrorObj(4, message);
                log.warn(message);
                return obj;
            }

            String datasourceId = (String)inputCollection.get("id");
            DataSource ds   = null;

            Long idval = TryParse.longvalue(datasourceId, Long.valueOf(-1L));

            if (idval != -1) {
                ds = this.collectionManager.getDataSource(idval);
                if (ds != null) {
                    log.info("Starting job for the datasourceId : " + ds.getDataSourceId());
                    return this.crawlerManager.crawl(ds, null);
                }
            }
            String message  = " Datasource id is not provided or doesnt exists. Value : " + idval;
            obj = new ErrorObj(47, message);
            log.warn(message);
            return obj;
        } catch (CvException e) {
            obj    = new ErrorObj(e.getErrorCode(), e.getErrorMessage());
            log.warn(StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception ex) {
            obj = new ErrorObj(1, StackTraceUtil.getErrorMessage(ex));
            log.warn(function, ex);
        } finally {
            // Also runs after every return inside the try block, so each request logs exactly one
            // closing line whatever the outcome.
            log.info("Returning response for start request");
        }
        return obj;
    }

    public Object stop(Map<String, Object> inputCollection) {
        String function = "DataSourceJobManager:stop";

        log.info("Request received for stop method");
        ErrorObj obj = null;
        try {
            if (inputCollection == null || inputCollection.isEmpty()) {
                String message  = "Input request core name is empty";
                obj = new ErrorObj(4, message);
                log.warn(message);
                return obj;
            }

            String datasourceId = (String)inputCollection.get("id");

            DataSource ds   = null;

            Long idval = TryParse.longvalue(datasourceId, Long.valueOf(-1L));

            if (idval != -1) {
                ds = this.collectionManager.getDataSource(idval);
            }
            // ds stays null when the id gives -1, so this single test covers both a missing id and
            // an unknown one.
            if (ds != null) {
                CrawlerController cc    = this.crawlerControllerFactory.get(ds.getCrawlerType());
                CrawlId jobId   =   new CrawlId(ds.getDataSourceId());

                // Only an existing job is stopped; when none exists, obj is never assigned and the
                // method returns null after logging.
                if (cc.jobExists(jobId)) {
                    log.info("Running job exists for the datasourceId : " + ds.getDataSourceId());
                    cc.stopJob(jobId);
                    // Pauses one second between the stop request and the status read whose result
                    // is returned to the caller.
                    Thread.sleep(1000);
                    log.info("Job stopped");
                    return this.crawlerManager.getStatus(cc, jobId, ds.getDataSourceId());
                } else {
                    log.info("No running job exists for the datasourceId : " + ds.getDataSourceId());
                }
            } else {
                String message  = " Datasource id is not provided or doesnt exists. Value : " + idval;
                obj = new ErrorObj(47, message);
                log.warn(message);
            }

        } catch (CvException e) {
            obj    = new ErrorObj(e.getErrorCode(), e.getErrorMessage());
            log.warn(StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception ex) {
            obj = new ErrorObj(1, StackTraceUtil.getErrorMessage(ex));
            log.warn(function, ex);
        } finally {
            log.info("Returning response for stop request");
        }
        return obj;
    }
}
