/*
 * Implements CollectionManager on top of Solr, handing each collection and data source operation
 * to a DataSourceSolrQuery once Solr answers. Every public operation except IsInitialized,
 * getNextId and getCollections first calls initialize, which pings Solr and, on first success,
 * creates the query object, starts the admin and system schedules and seeds the id counters. Until
 * then most reads return null or empty lists and writes do nothing. The constructor starts a
 * background thread that keeps calling initialize, so startup does not wait for a first request.
 * Writes take new ids from DataSourceSolrBase.getNextId and end with a soft commit so later reads
 * see them.
 */
package com.telnerex.app.business.datasource;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.business.schedular.AdminScheduler;
import com.telnerex.app.business.schedular.SystemScheduler;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.HttpUtil;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.solr.datasource.Collection;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SolrCollectionManager implements CollectionManager {
    private static Logger log = LoggerFactory.getLogger(SolrCollectionManager.class);
    /**
     * Static, so once any instance has initialized every instance sees it; initialize then builds
     * that instance's own query object on demand.
     */
    private static boolean initiailzed = false;
    private DataSourceSolrQuery query;

    @Inject
    private AdminScheduler adminScheduler;

    @Inject
    private SystemScheduler systemScheduler;

    /**
     * Only schedules the background retries; Guice fills in the injected schedulers after this
     * constructor returns, and the retry thread sleeps before its first initialize call.
     */
    public SolrCollectionManager() {
        doInit();
    }


    @Override
    public void addDataSource(String collection, DataSource dataSource) throws CvException {
        // When Solr is not yet reachable the call returns without adding anything or throwing.
        if (initialize()) {
            Collection coll = collection(collection);
            if (coll == null) {
                throw new CvException(2, "Input collection " + collection + " doesnt exists");
            }
            try {
                List<DataSource> dsSet = query.getDataSources(collection);
                // A null or -1 id marks a new data source, which gets the next id from the default
                // counter.
                if (dataSource.getId() == null || dataSource.getId() == -1L) {
                    dataSource.setId(getNextId());
                }
                // Entries already present, judged by the list's contains check, are skipped
                // silently; only new entries get creation and modification dates, both set to the
                // same instant.
                if (!dsSet.contains(dataSource)) {
                    Date now = new Date();
                    dataSource.setCreateDate(now);
                    dataSource.setLastModified(now);

                    query.updateDataSource(coll, dataSource, true, false, null);
                    DataSourceSolrBase.softCommit();
                }
            } catch (Exception e) {
                log.error("SolrCollectionManager:addDataSource", e);
                // Failures in the store path are rethrown as an unchecked IllegalStateException,
                // while a missing collection is reported above as CvException code 2.
                throw new IllegalStateException("Could not add data source to collection " + collection, e);
            }
        }
    }

    private synchronized Collection collection(String collection) {
        if (initialize()) {
            return getCollection(collection);
        }
        return null;
    }

    @Override
    public synchronized Boolean collectionExists(String collectionName) {
        if (initialize()) {
            return query.isCollectionExists(collectionName);
        }
        return false;
    }

    /**
     * Runs the retry loop on a single worker thread: up to 60 rounds, each sleeping 2 seconds and
     * then calling initialize, stopping at the first success. Because initialize may itself retry
     * pings, a round can take longer than 2 seconds. The outcome is reported only through the log.
     */
    private void doInit() {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<String> future = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() throws InterruptedException {
                    // The web app is built before Jetty opens its port, so Solr answers only a
                    // little later: try again every 2 seconds for up to 2 minutes.
                    for (int i = 0; i < 60; i++) {
                        Thread.sleep(2000);
                        if (SolrCollectionManager.this.initialize()) {
                            break;
                        }
                    }
                    if (initiailzed) {
                        log.info(" Initialized  Solr Collection Manager successfully....");
                    } else {
                        log.info("Solr Collection Manager not initialized....");
                    }
                    return "success";
                }
            });
            // FutureTask implements Runnable, so the executor runs the wrapped callable directly.
            executor.execute((Runnable) future);

        } catch (Exception e) {
            log.debug("Exception during inti of SolrCollectionaManager :" + StackTraceUtil.getBriefErrorDetail(e));
            log.info("Solr Collection Manager Not initalized as there were exceptions. Run in debug mode for details....");
        }
    }

    @Override
    public synchronized Collection getCollection(String collectionName) {
        Collection collection = null;
        if (initialize()) {
            collection = query.getCollection(collectionName);
        }
        return collection;
    }

    @Override
    public synchronized List<Collection> getCollectionByType(DataSource.Type type) {
        if (initialize()) {
            return query.getCollectionsByDataSourceType(type.name());
        }
        return null;
    }

    @Override
    public synchronized java.util.Collection<String> getCollectionNames() {
        if (initialize()) {
            return query.getCollectionNames();
        }
        return null;
    }

    @Override
    public synchronized List<Collection> getCollections() {
        return null;
    }

    @Override
    public DataSource getDataSource(Long dataSourceId) {
        DataSource result = null;
        if (initialize()) {
            result = query.getDataSource(dataSourceId);
        }
        return result;
    }

    @Override
    public synchronized DataSource getDataSource(String dataSourceIdStr) {
        // Parses the string id and delegates to the Long overload.
        Long id = TryParse.longvalue(dataSourceIdStr);
        return getDataSource(id);
    }

    @Override
    public synchronized DataSource getDataSource(String collectionName, String idval) {
        DataSource result = null;
        if (initialize()) {
            // With no collection name the lookup falls back to the data source id alone.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(collectionName)) {
                result = getDataSource(idval);
            } else {
                Long id = TryParse.longvalue(idval);
                result = query.getDataSource(collectionName, id);
            }
        }
        return result;
    }

    @Override
    public synchronized List<DataSource> getDataSources(String collectionName) {
        List<DataSource> result = new ArrayList<DataSource>();
        if (initialize()) {
            // A blank collection name widens the lookup to all data sources; before initialization
            // an empty list is returned rather than null.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(collectionName)) {
                result = query.getAllDataSources();
            } else {
                result = query.getDataSources(collectionName);
            }
        }
        return result;
    }

    @Override
    public synchronized List<DataSource> getDataSourcesByType(DataSource.Type type) {
        if (initialize()) {
            return query.getDataSourcesByType(type.name());
        }
        return null;
    }

    @Override
    public synchronized List<DataSource> getDataSourcesFromName(String coreName, String dataSourceName) {
        List<DataSource> result = new ArrayList<DataSource>();
        if (initialize() && !CvSolrCommonUtils.StringNullOrWhiteSpace(dataSourceName)) {
            result = query.getDataSourcesFromName(dataSourceName);
        }
        return result;
    }

    @Override
    public long getNextId() {
        // Draws from the default counter, not the datasource or collection counter.
        return DataSourceSolrBase.getNextId(SolrConstants.GETNEXTID_TYPE.DEFAULT);
    }

    /**
     * Synchronized gatekeeper called by most operations. On SolrCloud setups it returns false
     * without trying. Otherwise, if the core check URL answers, it tries the server ping up to 5
     * times, sleeping 2 seconds after each failed ping. The first successful ping creates the
     * query object, sets the static flag, starts both schedulers and loads the id counters; later
     * calls return true at once. Exceptions are logged and the current flag is returned.
     */
    private synchronized Boolean initialize() {
        // Covers an instance created after another one has already set the static flag: it still
        // needs its own query object.
        if (initiailzed && query == null) {
            query = new DataSourceSolrQuery();
        }
        if (!initiailzed) {
            try {
                int retryCount = 0;
                if (CommonUtils.isSolrCloudSetup()) {
                    return false;
                }
                if (HttpUtil.pingCheck(CrawlerUtils.coreCheckURL(DataSourceSolrBase.collectionName))) {
                    while (!initiailzed && retryCount++ < 5) {
                        if (HttpUtil.pingCheck(CrawlerUtils.getSolrServerPingCheckURL(DataSourceSolrBase.collectionName))) {
                            query = new DataSourceSolrQuery();
                            initiailzed = true;
                            adminScheduler.startAllSchedules();
                            systemScheduler.startAllSystemSchedules();
                            DataSourceSolrBase.getAtomicIds();
                            SolrDocumentList list = DataSourceSolrBase.select(new SolrQuery("contentid:atomicNextIdCounter"));
                            // The counter document's upgradeComplete value only selects a log
                            // message; each continue goes back to the loop test, which ends the
                            // loop because the flag is already set.
                            if (list != null && list.size() > 0) {
                                SolrDocument doc = list.get(0);
                                Object val = doc.getFirstValue("upgradeComplete");
                                if (val == null) {
                                    log.info("No migration flag found.. considering new setup");
                                    continue;
                                }
                                if ("true".equalsIgnoreCase(val.toString())) {
                                    log.info("migration for H2 to solr is maked as complete ... ");
                                    continue;
                                } else {
                                    log.info("migration from H2 to solr is not maked as completed in solr, check upgrade logs.");
                                }

                            }
                        } else {
                            Thread.sleep(2000);
                        }
                    }
                }

            } catch (Exception e) {
                log.error("exception occoured while initialze in {}", StackTraceUtil.getBriefErrorDetail(e));
            }
        }
        return initiailzed;
    }

    @Override
    public boolean IsInitialized() {
        return initiailzed;
    }

    @Override
    public synchronized void removeCollection(Collection collection) {
        if (initialize()) {
            query.removeCollection(collection);
        }
    }

    @Override
    public synchronized void removeDataSource(String collectionName, DataSource dataSource) {
        // A blank collection name or a null data source makes the call a no-op.
        if (initialize() && !CvSolrCommonUtils.StringNullOrWhiteSpace(collectionName) && dataSource != null) {
            query.removeDataSource(collectionName, dataSource);
            log.info("removed from " + collectionName);
        }
    }

    @Override
    public synchronized void updateCollection(Collection collection) {
        if (initialize()) {
            try {
                // A zero or negative id marks a new collection, which takes the next value from
                // the collection counter.
                if (collection.getId() <= 0) {
                    long collectionId = DataSourceSolrBase.getNextId(SolrConstants.GETNEXTID_TYPE.COLLECTION);
                    collection.setId(collectionId);
                }
                query.insertOnlyCollection(collection, null, false, null);
                DataSourceSolrBase.softCommit();
            } catch (Exception e) {
                log.error("SolrCollectionManager:updateCollection", e);
                throw new IllegalStateException("Could not save collection", e);
            }
        }
    }

    @Override
    public void updateDataSource(String collectionName, DataSource dataSource) throws CvException {
        if (initialize()) {
            // A blank collection name is an error (CvException code 2), while a null data source
            // with a valid name is silently ignored.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(collectionName) || dataSource == null) {
                if (CvSolrCommonUtils.StringNullOrWhiteSpace(collectionName)) {
                    throw new CvException(2, "Input collection " + collectionName + " doesnt exists");
                }
                return;
            }
            try {
                Collection coll = collection(collectionName);
                query.updateDataSource(coll, dataSource, true, false, null);
                DataSourceSolrBase.softCommit();
            } catch (Exception e) {
                log.error("SolrCollectionManager:updateDataSource", e);
                throw new IllegalStateException("Could not update data source in collection " + collectionName, e);
            }
        }
    }
}
