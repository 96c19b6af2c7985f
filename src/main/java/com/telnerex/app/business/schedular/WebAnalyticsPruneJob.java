/*
 * Deletes old web analytics documents from the local Solr cores on a Quartz schedule. The
 * scheduler calls execute, which hands a cloned job data map to doPrune, which returns early on a
 * SolrCloud setup and otherwise times a single pass of pruneWebAnalyticsUtil. That pass reads the
 * force-load flag and the retention days from CvConfig, lists the web analytics cores, and runs a
 * range delete on the time field followed by a commit in each core. The document count before and
 * after each delete is only logged. Errors are logged at each level and never reach the scheduler.
 */
package com.telnerex.app.business.schedular;

import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.core.CoreContainer;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAnalyticsPruneJob implements Job, InterruptableJob {

    private static transient Logger log = LoggerFactory.getLogger(WebAnalyticsPruneJob.class);

    /**
     * start message.
     */
    public static final String                   activityStarted  = "Web Analytics Prune Activity Started";

    /**
     * finish message.
     */
    public static final String                   activityFinished = "Web Analytics Prune Activity Finished";

    /**
     * Set here but not read by any method shown.
     */
    static String                                webanalyticsCorePrefix          = "cvwa";

    /**
     * Field that holds each document's timestamp in epoch milliseconds; the delete query is a
     * range on it.
     */
    static String                                timeField          = "_time";

    /**
     * Static, so it is shared by every instance of the job, and each run overwrites it with the
     * configured retention before using it.
     */
    static int                                   retainDataForDays  = 0;
    
    /**
     * Role passed to getCoreNames to select the web analytics cores.
     */
    public static final int WEB_ANALYTICS_ROLE = 9;
    
    /**
     * Static and overwritten on every run as the inverse of the force-load setting.
     */
    static Boolean                               isLoadedOnly = false;
    
    /**
     * The constructor casts the injected container, so the injector must supply a CvCoreContainer,
     * or construction fails with a ClassCastException.
     */
    private CvCoreContainer                      coreContainer;

    /**
     * Field injection: config is null inside the constructor and is set only afterwards.
     */
    @Inject
    CvConfig                                     config;

    /**
     * Constructor.
     *
     * @param container Core container
     */
    @Inject
    public WebAnalyticsPruneJob(CoreContainer container) {
        coreContainer = (CvCoreContainer) container;
    }

    /**
     * Executes the job on a copy of the job data map.
     *
     * @param context the context
     * @throws JobExecutionException the job execution exception
     */
    private void doExecute(JobExecutionContext context) throws JobExecutionException {
        // Runs on the scheduler thread; execute catches any exception thrown from here.
        log.info("Executing job [{}] with Group [{}]", context.getJobDetail().getKey().getName(),
                     context.getJobDetail().getKey().getGroup());
            log.info(activityStarted);
            // Cloning the job data map variables in a local variable, the job data map could be modified at runtime
            JobDataMap dataMap = (JobDataMap) context.getJobDetail().getJobDataMap().clone();
            try {
                doPrune(dataMap);
            } catch (Exception e) {
                // Only CvException is logged and swallowed here; anything else is rethrown to
                // execute, which logs it.
                if (e instanceof CvException) {
                    log.error("could not run scheduled job for error :" + e.getMessage());
                } else {
                    throw e;
                }
            }
        log.info(activityFinished);
    }

    /**
     * Executes the job actual data prune code.
     *
     * @param dataMap copy of the job data map
     */
    private void doPrune(JobDataMap dataMap) {
        // The check comes before any timing or client work, so a cloud setup logs one line and
        // deletes nothing.
        if (CommonUtils.isSolrCloudSetup()) {
            log.info("Web analytics pruning is not supported for cloud.");
            return;
        }
        long start = System.currentTimeMillis();
        try {
            Boolean nDeleteSuccess = false;
            nDeleteSuccess = pruneWebAnalyticsUtil();
            // false means some core's delete reported a non-zero status or the pass threw; the
            // cores that did succeed stay pruned.
            if (nDeleteSuccess) {
                log.info("Web analytics data has been pruned successfully");
            } else {
                log.error("Few web analytics core(s) pruning has(ve) failed.");
            }
        } catch (Exception e) {
            // Wrapping lets doPrune declare no checked exceptions; doExecute rethrows the
            // RuntimeException.
            throw new RuntimeException(e);
        }
        long finish = System.currentTimeMillis();
        // The timing covers only the pruning pass and is skipped when the pass throws.
        log.info("Scheduled job for web analytics pruning took [{}] milliseconds",
                     (finish - start));
    }

    /**
     * Called by the scheduler to run the job
     *
     * @param context the context
     * @throws JobExecutionException the job execution exception
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            doExecute(context);
        } catch (Exception e) {
            // Every failure ends here, so Quartz never receives a JobExecutionException from this
            // job.
            log.error("execute", e);
        }
    }

    /**
     * This method is to get number of documents present in core
     *
     * @param query      : query string
     * @param cvSolrClient : instance of CvSolrClient
     * @param core       : name of core
     * @return long : number of documents
     */
    private long getDocumentFromCore(String query, CvSolrClient cvSolrClient, String core) {
        // -1 is returned when the query throws or the response is null, so callers can tell a
        // failed count from zero.
        long documentCount = -1;
        try {
            // Zero rows asks Solr only for numFound and fetches no documents.
            SolrQuery solrQuery = new SolrQuery(query).setRows(0);
            final QueryResponse queryResponse = cvSolrClient.query(core, solrQuery);
            if (queryResponse != null) {
                documentCount = queryResponse.getResults().getNumFound();
            }
        } catch (Exception e) {
            log.debug("Could not run solr query because of [{}]", e.getMessage());
        }
        return documentCount;
    }

    /**
     * Empty, so an interrupt request returns at once and the run continues to its end.
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // interruption is not supported
    }

    /**
     * This method is containts logic for prune operation.
     * @return Boolean : True if delete opeartion succeeds else false 
     */
    private Boolean pruneWebAnalyticsUtil() {
        

        // Holds one map per core; it is only written to the debug log.
        ArrayList<HashMap<String, Object>> status               = new ArrayList<HashMap<String, Object>>();

        // Starts true and becomes false only when a delete response reports a non-zero status.
        Boolean isDeletionSuccess = true;

        ArrayList<String> webAnalyticsCores = new ArrayList<String>();

        CvSolrClient cvSolrClient = null;
        try {
            // A new client for each run, released in the finally block below.
            cvSolrClient = new CvSolrClient();

            //get corenames
            Collection<String> cores = null;

            Boolean forceLoadCores = config.getWebanalyticsForceLoadCores();
            log.info("Key [{}] is set to [{}]", "webanalyticsforceloadcores", forceLoadCores);
            // With force load off, only cores that are already loaded are listed and pruned.
            isLoadedOnly = !forceLoadCores;

            //get only loaded core names for web analytics
            cores = coreContainer.getCoreNames(WEB_ANALYTICS_ROLE, isLoadedOnly, true);
            
            // The cast needs an ArrayList; any other collection throws here, and the catch below
            // makes the method return false.
            webAnalyticsCores = (ArrayList<String>) cores;
            
            // This loop runs before the null check, so a null list throws here and the method
            // returns false.
            for (String core : cores) {
                log.debug("Web analytics core [{}]", core);
            }
            
            if (cores != null && cores.size() > 0) {
                //get prune value from commservconfiguration
                int retainDataForDaysFromConfig = config.getWebAnalyticsRetention();
                log.info("Key [{}] is set to [{}]", "webanalyticsRetentiondays", retainDataForDaysFromConfig);
                //if input value comes from the configuration then update retaindays
                retainDataForDays = retainDataForDaysFromConfig;

                Calendar calender = Calendar.getInstance();
                Date Now = new Date();
                calender.setTime(Now);
                // Goes back retention × 24 hours; with 30 days that is -720 hours, and with 0 days
                // the cutoff is the current time.
                calender.add(Calendar.HOUR, -1 * retainDataForDays * 24);
                Date retainedTillDate = calender.getTime();
                long epochRetentionDate = retainedTillDate.getTime();
                log.info("Found [{}] cores", webAnalyticsCores.size());
                log.debug("Retained from [{}] till [{}]", retainedTillDate, Now);
                for (String webAnalyticsCore : webAnalyticsCores) {
                    HashMap<String, Object> coreStatus = new HashMap<String, Object>();
                    log.info("Pruning data older than [{}] days from core [{}]", retainDataForDays, webAnalyticsCore);
                    // Yields a query such as "_time:[* TO <epoch millis>]"; the range is
                    // inclusive, so a document stamped exactly at the cutoff is also deleted.
                    String deletionQuery = String.format("%s:[* TO %s]", timeField, epochRetentionDate);
                    log.debug("Query params are [{}]", deletionQuery);
                    if (cvSolrClient != null) {
                            // This count is for logging and the status map; it does not change
                            // what gets deleted.
                            long numFound = getDocumentFromCore(deletionQuery, cvSolrClient, webAnalyticsCore);
                            log.debug("Number of documents [{}] in core [{}] before pruning", numFound, webAnalyticsCore);
                            UpdateResponse queryResponse = cvSolrClient.deleteByQuery(webAnalyticsCore, deletionQuery);
                            // Each core is committed right after its delete, so the later count
                            // sees the removal.
                            UpdateResponse commitResponse = cvSolrClient.commit(webAnalyticsCore);
                            // When the delete response is null, coreStatus stays empty and
                            // isDeletionSuccess is left unchanged.
                            if (queryResponse != null) {
                                log.info("Delete Response [{}], Commit Response [{}]", queryResponse.getResponse().toString(), commitResponse.getResponse().toString());
                                coreStatus.put("coreName", webAnalyticsCore);
                                coreStatus.put("deleteDocuments", numFound);
                                coreStatus.put("status", queryResponse.getResponse());
                                if (queryResponse.getStatus() != 0) {
                                    isDeletionSuccess = false;
                                }
                            }
                            // Runs the same range query again; after a good commit it should
                            // report 0.
                            log.debug("Number of documents [{}] in core [{}] after pruning", getDocumentFromCore(deletionQuery, cvSolrClient, webAnalyticsCore), webAnalyticsCore);
                    } else {
                        log.error("CVSolrclient could not be instantiated");
                    }
                    // The map is added even when it is empty.
                    status.add(coreStatus);
                }
                log.debug("Status [{}]", status);
            } else {
                log.info("No web analytics core found. Nothing to prune.");
            }
            return isDeletionSuccess;
        } catch (Exception ex) {
            log.error("Error while processing request {} ", ex.getMessage());
            // Any exception, including one in the middle of the core loop, returns false; cores
            // already pruned stay pruned.
            return false;
        } finally {
            try {
                if (cvSolrClient != null) {
                    // Runs on every exit path; an error from close is dropped so it cannot replace
                    // the return value.
                    cvSolrClient.close();
                }
            } catch (Exception ex) {
                // failures while closing the client are ignored
            }
        }

    }
}
