/*
 * Controls crawl jobs for HTTP data sources. defineJob registers a job state. startJob refreshes
 * the data source, bumps its push counter, hands it to an HttpClient that crawls on a background
 * thread, and saves the data source. stopJob asks the client to stop that thread. A daemon
 * StatusPoller, started by the constructor, checks every active job every ten seconds, refreshes
 * its counters from Solr and turns the client's thread state into the job's end state.
 * CustomModification keeps the Solr schema in line with the field list declared on the data
 * source.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.csv.CSVDataSourceValidator;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SchemaFields;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.CopyField;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCrawlerController extends CrawlerController {

    private static final Logger log = LoggerFactory.getLogger(HttpCrawlerController.class);

    private CollectionManager cm;

    private CoreCollections coreCollection;

    private HttpClient client;

    private StatusPoller statusPoll;

    private DataSourceFactory dsFactory;

    /*
     * Polls the job states every ten seconds and updates their status and counters
     * from the http client and solr.
     */
    private static class StatusPoller implements Runnable {

        private final HttpCrawlerController cc;

        private HttpClient client;

        /**
         * Copies cc.client once, at construction.
         */
        private StatusPoller(HttpCrawlerController cc) {

            this.cc = cc;

            if (this.cc != null) {

                client = this.cc.client;
            }
        }

        @Override
        public void run() {

            // Runs for the life of the process; an interrupt during the sleep is logged and the
            // loop goes on.
            while (true) {

                try {

                    Thread.sleep(10000);

                } catch (InterruptedException e) {

                    log.error("", e);
                }

                // A failure for one job is logged, the other jobs are still polled, and the next
                // pass tries again ten seconds later.
                try {

                    // One failing job is logged by the inner catch, so the remaining jobs are
                    // still polled in the same pass.
                    for (CrawlState job : cc.jobStateMgr.getJobStates()) {
                        try {

                        // Only active jobs are polled; jobs that have already ended are left as
                        // they are.
                        if ((job.getStatus().getState() == CrawlStatus.JobState.RUNNING)
                                || (job.getStatus().getState() == CrawlStatus.JobState.STOPPING)
                                || (job.getStatus().getState() == CrawlStatus.JobState.SYNCING)) {

                            // Assumes every job of this controller holds an HttpDataSource.
                            HttpDataSource ds = (HttpDataSource) job.getDataSource();

                            HttpJobStatus jobStatus = client.getStatus(ds);

                            // Counters are refreshed before any end state is set, so a job that
                            // has just ended keeps its final counts.
                            updateCrawlStatus(job, ds);

                            // STOPPING from the client means a stop was requested, so the job is
                            // closed as STOPPED.
                            if (jobStatus.jobState == CrawlStatus.JobState.STOPPING) {

                                job.getStatus().end(CrawlStatus.JobState.STOPPED);

                            } else if (jobStatus.jobState == CrawlStatus.JobState.EXCEPTION) {

                                // EXCEPTION from the client also covers the case where no thread
                                // exists for the data source; the code and message are copied to
                                // the job before it ends.
                                job.getStatus().setErrorCode(jobStatus.errorCode);
                                job.getStatus().setMessage(jobStatus.errorMsg);
                                job.getStatus().end(CrawlStatus.JobState.EXCEPTION);

                            } else if (!client.isProcessRunning(ds.getId())) {

                                // Any other state that is not running, such as FINISHED, closes
                                // the job as done with code 0.
                                job.getStatus().setErrorCode(0);
                                job.getStatus().setMessage("Done");
                                job.getStatus().statusPoll(CrawlStatus.JobState.FINISHED, null);
                            }
                        }
                        } catch (Exception e) {
                            log.error("Error:", e);
                        }
                    }

                } catch (Exception e) {

                    log.error("Error:", e);
                }
            }
        }

        /*
         * Update the job counters from the documents indexed in solr
         */

        private void updateCrawlStatus(CrawlState state, HttpDataSource ds) throws Exception {

            // Counts with rows set to 0, so Solr returns only the hit total. The filter limits the
            // count to this push of this data source: counter 3 and id 12 give
            // "(sea_push_counter:3) AND (data_source:12)". New gets that total, and Found gets the
            // document count of the whole collection. The client is closed even when the query
            // fails, and the exception goes to the caller's per-job catch.
            CvSolrClient solrClient = new CvSolrClient();
            ModifiableSolrParams params = new ModifiableSolrParams();

            params.set("q", "*:*");
            params.set("start", "0");
            params.set("rows", "0");

            params.set("fq", new String[] { String.format(
                    "(%s:%d) AND (%s:%s)", "sea_push_counter", ds.getSeaPushCounter(),
                    "data_source", ds.getId().toString()) });

            QueryResponse response;
            try {
                response = solrClient.query(ds.getCollection(), params);
            } finally {
                solrClient.close();
            }

            CrawlStatus crawlStatus = state.getStatus();
            SolrDocumentList results = response.getResults();
            crawlStatus.setCounter(CrawlStatus.Counter.New, results.getNumFound());
            crawlStatus.setCounter(CrawlStatus.Counter.Found, DSStatusResource.getCoreCount(ds.getCollection(), null));

            log.info("Updating job counters - " + crawlStatus.toString());
        }
    }

    @Inject
    public HttpCrawlerController(CvConfig _config, CoreCollections _coreCollections, CollectionManager _cm) {

        this.cm = _cm;

        this.coreCollection = _coreCollections;

        dsFactory = new HttpDataSourceFactory(this);

        // The client must exist before the poller is built, because the poller copies this field
        // in its constructor.
        client = new HttpClient(_config, coreCollection);

        /* start the daemon thread that polls the job states */

        statusPoll = new StatusPoller(this);

        Thread pollerThread = new Thread(statusPoll);

        // A daemon thread, so the endless poll loop does not keep the JVM from exiting.
        pollerThread.setDaemon(true);

        pollerThread.start();
    }

    @Override
    public void abortJob(CrawlId crawlId) throws Exception {

        // Aborting is handled the same as stopping.
        stopJob(crawlId);
    }

    /**
     * Acts only on CREATE and MODIFY and returns false in every case; a failed bulk schema update
     * is thrown as a CvException.
     */
    @Override
    public boolean CustomModification(DataSource _ds, String coreName, CrawlerManager cm, OperationType operation)
            throws Exception {

        boolean retValue = false;

        if ((operation == OperationType.CREATE) || (operation == OperationType.MODIFY)) {

            ObjectMapper mapper = new ObjectMapper();

            // "fields" is read as a list of fields, each a list of name/value entries, for example
            // [{name: fieldName, value: price}, {name: dataType, value: Double}, {name: isArray,
            // value: 1}].
            List<?> path = (List<?>) _ds.getProperty("fields");

            IndexSchema idxSch = CoreCollections.getIndexSchema(coreCollection.getCoreContainer(), coreName);

            String defaultField = SchemaConfBase.getDefaultFieldTypeName(idxSch);

            Map<String, String> customToSolrFieldMap = CSVDataSourceValidator.getcustomToSolrFieldMap(idxSch);

            List<CvSchemaField> newFields = new ArrayList<CvSchemaField>();
            List<?> fieldinfo = null;

            if (!CvSolrCommonUtils.CollectionNullOrEmpty(path)) {

                for (int index = 0; index < path.size(); index++) {

                    fieldinfo = (List<?>) path.get(index);

                    String fieldName = null;

                    String fieldType = null;

                    boolean isArray = false;

                    for (int innerIndex = 0; innerIndex < fieldinfo.size(); innerIndex++) {

                        GenericMetaInfo.NameValueMap nameValueMap = mapper.convertValue(fieldinfo.get(innerIndex),
                                GenericMetaInfo.NameValueMap.class);

                        // Entries with a blank value are ignored, so a field with no usable
                        // fieldName entry keeps a null name.
                        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(nameValueMap.value)) {

                            // fieldName and dataType are matched case-insensitively and isArray
                            // case-sensitively; the data type is lowercased so the map lookup
                            // ignores case.
                            if (nameValueMap.name.equalsIgnoreCase("fieldName")) {

                                fieldName = nameValueMap.value;

                            } else if (nameValueMap.name.equalsIgnoreCase("dataType")) {

                                fieldType = nameValueMap.value.toLowerCase();

                            } else if (nameValueMap.name.equals("isArray")
                                    && (Double.parseDouble(nameValueMap.value) == 1)) {

                                // isArray is parsed as a number, so "1" and "1.0" both mark an
                                // array, while a non-numeric value throws a NumberFormatException.
                                isArray = true;
                            }
                        }
                    }

                    // Unknown names give null here, which sends the field down the create branch.
                    SchemaField existingField = idxSch.getFieldOrNull(fieldName);

                    CvSchemaField schemaField = null;

                    // An existing, non-dynamic field is redefined only when its type or
                    // multi-valued flag differs; new and dynamic fields are always sent.
                    if (!((existingField == null) || (idxSch.isDynamicField(fieldName)))) {

                        // A data type missing from the map falls back to the schema's default
                        // field type.
                        String newFieldType = customToSolrFieldMap.getOrDefault(fieldType, defaultField);

                        if (((!existingField.getType().getTypeName().equalsIgnoreCase(newFieldType))
                                || (isArray != existingField.multiValued()))) {

                            schemaField = new CvSchemaField();
                            schemaField.setSearchDefault(false);

                            schemaField.setFieldName(fieldName);
                            schemaField.setType(newFieldType);

                            // The indexed and stored settings are carried over from the existing
                            // field.
                            schemaField.setIndexed(existingField.indexed());
                            schemaField.setStored(existingField.stored());

                            if (isArray) {

                                schemaField.setMultiValued(true);
                            }

                            // The field's copy-field targets become flags on the new definition,
                            // so a redefined field keeps its default-search, autocomplete and
                            // spell-check copies.
                            List<CopyField> copyFields = idxSch.getCopyFieldsList(fieldName);

                            for (CopyField field : copyFields) {

                                String destFieldName = field.getDestination().getName();

                                switch (destFieldName) {

                                case "defaultSearchField":
                                    schemaField.setSearchDefault(true);
                                    break;

                                case "autocomplete":
                                    schemaField.setAutocomplete(true);
                                    break;

                                case "spell":
                                    schemaField.setSpellcheck(true);
                                    break;

                                default:
                                    break;
                                }
                            }
                        }

                    } else {

                        // A new or dynamic field is built from the mapped type the same way CSV
                        // data sources build theirs.
                        schemaField = CSVDataSourceValidator.getSchemaField(fieldName, fieldType, customToSolrFieldMap,
                                defaultField);

                        if (isArray) {

                            schemaField.setMultiValued(true);
                        }
                    }

                    // Null here means an existing field that already matches, so nothing is sent
                    // for it.
                    if (schemaField != null) {

                        newFields.add(schemaField);
                    }
                }
            }

            // All changes go in one bulk call, made only when there is at least one change.
            if (newFields.size() > 0) {

                SchemaFields sch = new SchemaFields(config, coreCollection.getCoreContainer(), coreName);
                ErrorObj err = sch.performSchemaFieldOperBulk(newFields);

                // A null result or error code 0 counts as success.
                if ((err != null) && (err.getErrorCode() > 0)) {

                    throw new CvException(err.getErrorCode(), err.getErrorMessage());
                }
            }
        }

        return retValue;
    }

    /**
     * Creates and registers a job state for the data source and returns its id; nothing runs until
     * startJob.
     */
    @Override
    public CrawlId defineJob(DataSource ds) throws Exception {

        assureNotClosing(ds.getCollection());
        HttpCrawlState state = new HttpCrawlState();
        state.init(ds, historyRecorder);
        jobStateMgr.add(state);
        return state.getId();
    }

    private HttpClient getClient() {

        return client;
    }

    @Override
    public DataSourceFactory getDataSourceFactory() {

        return dsFactory;
    }

    @Override
    public void reset(String arg0, DataSourceId arg1) throws Exception {

    }

    @Override
    public void resetAll(String arg0) throws Exception {

    }

    @Override
    public void startJob(CrawlId crawlId) throws Exception {

        startJob(crawlId, null);
    }

    /**
     * The order of steps matters. The data source is reloaded before its counter is incremented.
     * The counter is incremented before runCrawl, so the thread tags and keeps only this push's
     * documents. The data source is saved afterwards, so the new counter persists.
     */
    @Override
    public void startJob(CrawlId cid, RequestParams reqParams) throws Exception {

        HttpCrawlState cs = (HttpCrawlState) (this.jobStateMgr.get(cid));

        // An id that defineJob never registered fails with code 234.
        if (cs == null) {

            log.error("No job have been defined for crawlId:" + cid);

            throw new CvException(234, "No job have been defined for crawlId:" + cid);
        }

        assureJobNotRunning(cs);

        assureNotClosing(cs.getDataSource().getCollection());

        refreshDatasource(cs, cm);

        cs.getStatus().starting();

        HttpDataSource ds = (HttpDataSource) cs.getDataSource();

        cs.getStatus().statusPoll(cs.getStatus().getState(), ds);

        // Example: counter 4 becomes 5; the thread gets "5", and a full crawl then deletes this
        // data source's documents that carry any other counter.
        ds.incrSeaPushCounter();

        getClient().runCrawl(ds);
        cs.getStatus().running();

        cm.updateDataSource(ds.getCollection(), ds);

        log.info("Updating datasource with incr pushCounter " + ds.getSeaPushCounter());
    }

    /**
     * Acts only while the client reports RUNNING; in any other state it logs and returns. With
     * removeThread false, the entry of a live thread stays, so the poller can still read STOPPING
     * from it and close the job as STOPPED.
     */
    @Override
    public void stopJob(CrawlId cid) throws Exception {
        log.info("Received Stop job request for crawlId {}", cid.toString());

        CrawlState state = jobStateMgr.get(cid);

        if (state == null) {
            // Unknown ids throw with code 234, as in startJob.
            throw new CvException(234, "Unknown job id: " + cid);
        }

        HttpDataSource ds = (HttpDataSource) state.getDataSource();

        HttpJobStatus jobState = getClient().getStatus(ds);

        if (jobState.jobState != CrawlStatus.JobState.RUNNING) {

            log.info("Current state [{}] is not running for crawlId {}", jobState.jobState.toString(), cid.toString());
            return;
        }

        state.getStatus().setState(CrawlStatus.JobState.STOPPING);

        client.stopThread(ds.getId(), false);
    }

    @Override
    public List<ErrorObj> Validate(String coreName, Map<String, Object> inputCollection) throws Exception {
        return null;
    }

}
