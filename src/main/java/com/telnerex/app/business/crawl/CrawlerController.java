package com.telnerex.app.business.crawl;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.csv.CSVDataSourceValidator;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.history.HistoryRecorder;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.HttpUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the crawler controllers, one per data-source type. The job states of a controller live
 * in jobStateMgr, keyed by CrawlId. config and historyRecorder are injected into the fields after
 * the subclass constructor has run, so they cannot be used from constructors.
 */
public abstract class CrawlerController {

    private static final Logger log = LoggerFactory.getLogger(CrawlerController.class);

    @Inject
    protected CvConfig config;

    @Inject
    protected HistoryRecorder historyRecorder;

    protected CrawlStateManager jobStateMgr = new CrawlStateManager();

    public abstract void abortJob(CrawlId crawlId) throws Exception;

    /**
     * Hook run after a data source of this type is created, modified or deleted.
     */
    public abstract boolean CustomModification(DataSource ds, String coreName, CrawlerManager cm,
            OperationType operation) throws Exception;

    public abstract CrawlId defineJob(DataSource ds) throws Exception;

    public abstract DataSourceFactory getDataSourceFactory();

    public abstract void reset(String collection, DataSourceId dsId) throws Exception;

    public abstract void resetAll(String collection) throws Exception;

    public abstract void startJob(CrawlId crawlId) throws Exception;

    public abstract void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception;

    public abstract void stopJob(CrawlId crawlId) throws Exception;

    /**
     * Errors found in a create or modify request; null or an empty list when there are none.
     */
    public abstract List<ErrorObj> Validate(String coreName, Map<String, Object> inputCollection) throws Exception;

    /**
     * The status of the job, or null when no job is defined for the id.
     */
    public CrawlStatus getStatus(CrawlId crawlId) {
        CrawlState state = jobStateMgr.get(crawlId);
        return state == null ? null : state.getStatus();
    }

    /**
     * True when a job is defined for the id, whatever its state.
     */
    public boolean jobExists(CrawlId crawlId) {
        return jobStateMgr.get(crawlId) != null;
    }

    /**
     * Aborts every job that is starting, running or stopping. A failing abort is logged and the
     * others still run; the first failure is thrown at the end.
     */
    public void abortAllJobs() throws Exception {
        Exception first = null;
        for (CrawlState state : jobStateMgr.getJobStates()) {
            if (isActive(state.getStatus().getState())) {
                try {
                    abortJob(state.getId());
                } catch (Exception e) {
                    log.warn("Abort of job " + state.getId() + " failed", e);
                    if (first == null) {
                        first = e;
                    }
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    private static boolean isActive(CrawlStatus.JobState state) {
        return state == CrawlStatus.JobState.STARTING || state == CrawlStatus.JobState.RUNNING
                || state == CrawlStatus.JobState.STOPPING || state == CrawlStatus.JobState.SYNCING;
    }

    /**
     * Throws when the collection is closing: the core container is shut down (or not there), or the
     * collection is no longer known to it.
     */
    protected void assureNotClosing(String collection) throws Exception {
        CoreCollections coreCollections = CoreCollections.getInstance();
        CvCoreContainer cores = coreCollections == null ? null : coreCollections.getCoreContainer();
        if (cores == null || cores.isShutDown()) {
            throw new CvException(237, "Core container is closing, cannot run jobs of collection " + collection);
        }
        if (cores.getCoreDescriptor(collection) == null) {
            throw new CvException(237, "Collection " + collection + " is closed or unloaded");
        }
    }

    /**
     * Throws when the job is starting, running, syncing or stopping.
     */
    protected void assureJobNotRunning(CrawlState state) throws Exception {
        CrawlStatus.JobState jobState = state.getStatus().getState();
        if (isActive(jobState)) {
            throw new CvException(236, state.getDescription() + " is already running. Current state " + jobState);
        }
    }

    /**
     * Replaces the data source of the state with the one stored now, so that a start uses the latest
     * settings and push counter. Keeps the old one when it is no longer stored.
     */
    protected void refreshDatasource(CrawlState state, CollectionManager cm) throws Exception {
        DataSource fresh = cm.getDataSource(state.getDataSource().getId());
        if (fresh != null) {
            state.setDataSource(fresh);
        }
    }

    /**
     * Throws when the ping handler of the collection does not answer.
     */
    protected void assureCollectionUpAndRunning(String collection, String dsDisplayName, Long dsId)
            throws Exception {
        if (!HttpUtil.pingCheck(CrawlerUtils.getSolrServerPingCheckURL(collection))) {
            throw new CvException(238, String.format("Collection %s of datasource %s (id %s) is not up and running",
                    collection, dsDisplayName, dsId));
        }
    }

    /**
     * A new indexed, stored, searched-by-default, single-valued field of the Solr type mapped from
     * the SQL type, or of defaultFieldType when the SQL type has no mapping.
     */
    protected CvSchemaField getSchemaField(String name, int sqlType, Map<Integer, String> sqlTypeToSolr,
            String defaultFieldType) {
        return CSVDataSourceValidator.getSchemaField(name, null, Collections.<String, String>emptyMap(),
                sqlTypeToSolr.containsKey(sqlType) ? sqlTypeToSolr.get(sqlType) : defaultFieldType);
    }
}
