package com.telnerex.app.business.schedular;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.exception.CvException;
import com.google.inject.Inject;

import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled run of one data source: starts its crawl through CrawlerManager. The instance comes
 * from Guice (SolrQuartzJobFactory), a new one per run.
 */
public class SolrJob implements Job, InterruptableJob {

    private static transient Logger log = LoggerFactory.getLogger(SolrJob.class);

    /** Job data key of the data source id (int). */
    public static final String DS_ID = "dsId";
    /** Job data key of the job id (the data source's job name key). */
    public static final String JOB_ID = "jobId";

    private CollectionManager collectionManager;
    private CrawlerManager crawlerManager;
    /** Data source of the run in progress, for interrupt. */
    private volatile DataSource dataSource;

    @Inject
    public SolrJob(CollectionManager collectionManager, CrawlerManager crawlerManager) {
        this.collectionManager = collectionManager;
        this.crawlerManager = crawlerManager;
    }

    /**
     * Returns once the crawl has started; the crawl itself runs on the crawler's threads. A data
     * source that no longer exists is skipped, and a crawl refused with a CvException (for example
     * because it is already running) is only logged.
     */
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getMergedJobDataMap();
        String jobId = dataMap.getString(JOB_ID);
        long dsId = dataMap.getInt(DS_ID);
        log.info("Executing scheduled job [{}] for data source [{}]", jobId, dsId);

        DataSource ds = collectionManager.getDataSource(Long.valueOf(dsId));
        if (ds == null) {
            log.warn("Data source [{}] of scheduled job [{}] does not exist", dsId, jobId);
            return;
        }
        dataSource = ds;
        try {
            crawlerManager.crawl(ds);
            log.info("Scheduled crawl started for data source [{}]", dsId);
        } catch (CvException e) {
            log.warn("Could not start scheduled crawl of data source [{}] : {} {}", dsId, e.getErrorCode(),
                    e.getErrorMessage());
        } catch (Exception e) {
            log.error("Scheduled crawl of data source [" + dsId + "] failed", e);
            throw new JobExecutionException(e, false);
        }
    }

    /**
     * Stops the crawl this run started, without waiting for it to end.
     */
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        DataSource ds = dataSource;
        if (ds == null) {
            return;
        }
        try {
            crawlerManager.stopJob(ds.getCrawlerType(), new CrawlId(ds.getDataSourceId()), false, 0, 0);
        } catch (Exception e) {
            throw new UnableToInterruptJobException(e);
        }
    }
}
