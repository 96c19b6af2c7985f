/*
 * Runs file-system crawl jobs as external processes through an ExeClient and fills their counters
 * from Solr. startJob rejects a data source without include directories. Otherwise it rewrites the
 * ini file with FSIniFile, launches the process and, on a RUNNING result, bumps and saves the data
 * source's push counter. stopJob only marks the job STOPPING and writes a stop file through
 * FSIniFile. A daemon StatusPoller wakes every five seconds and refreshes counters from a faceted
 * Solr query while a job's process runs; after the process exits it soft-commits, counts again,
 * chooses the end state and reports it through statusPoll.
 */
package com.telnerex.app.business.crawl.fs;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlStatus.Counter;
import com.telnerex.app.business.crawl.CrawlStatus.JobState;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.exe.ExeClient;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.app.utils.FileOperation;
import com.telnerex.app.utils.LogUtil;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSCrawlerController extends CrawlerController{
    /**
     * One poller exists per controller; it shares the controller's jobStateMgr and copies the
     * ExeClient reference once when built.
     */
    private static class StatusPoller implements Runnable {
        private final FSCrawlerController cc;
        /**
         * String codes compared with the cistate facet values in updateCrawlStatus; facet values
         * that match none of them are not counted.
         */
        public static class CIState{
        	final static public String SUCCESS = "1";
        	final static public String FAILED = "16";
        	final static public String SKIPPED = "17";
        	final static public String ACCESS_DENIED = "18";
        	
        }
        private ExeClient exeClient ;
        private StatusPoller(FSCrawlerController cc) {
            this.cc = cc;
            if(this.cc != null)
                exeClient = this.cc.getExeClient();
        }
        /**
         * Opens a fresh CvSolrClient per call and closes it with try-with-resources; a failed
         * commit is logged and not rethrown, so polling continues.
         */
        public synchronized void doSoftCommit(String collection){
    		String function = "doSoftCommit";
    		try (SolrClient solrServer = new CvSolrClient()) {
    			// The three flags are waitFlush false, waitSearcher false and softCommit true, so
    			// the call returns without waiting for a new searcher.
    			UpdateResponse commitResp = solrServer.commit(collection, false, false, true);
    			log.info("Commit response [{}] for ds [{}]",LogUtil.getString(commitResp), collection);
    		} catch (Exception e) {
    			log.error("Exception while commiting document. ");
    			log.error(function, e);
    		}
	    }

        /**
         * exitValue throws IllegalThreadStateException until the process terminates, which counts
         * as running; a null process counts as not running.
         */
        private boolean isRunning(Process process) {
            try {
                if(process != null)
                    process.exitValue();
                return false;
            } catch (IllegalThreadStateException e) {
                return true;
            }
        }
        @Override
        public void run() {
            while (true) {  
                try {
                	Thread.sleep(1000 * 5);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps running.
                    log.warn(StackTraceUtil.getBriefErrorDetail(e));
                } 
                
                try {
                    for (CrawlState job : cc.jobStateMgr.getJobStates()) 
                    {
                        
                        // Only RUNNING and STOPPING jobs are polled.
                        if (job.getStatus().getState() != JobState.RUNNING && job.getStatus().getState() != JobState.STOPPING)
                            continue;

                        // Assumes an FSDataSource; any other type throws, which ends the rest of
                        // this pass.
                        FSDataSource ds = (FSDataSource) job.getDataSource();
                        // Get running process entry in exeClient thread
                        Long dsId = ds.getId();
                        if(exeClient.isThreadExists(dsId)){

                            Process p = exeClient.getProcess(dsId);
                            // A thread entry without a process still gets a soft commit, but the
                            // job's state and the entry are left as they are, so this repeats
                            // every five seconds.
                            if(p == null ){
                                doSoftCommit(ds.getCollection());
                                log.warn("Process doesnt exist anymore for the datasource(Id-"+dsId+", Name -"+ds.getDisplayName() +")");
                                continue;
                            }

                            if ( !isRunning(p)) {
                                int exitVal = p.exitValue();
                                String message = " Process exited with value "+ exitVal +" for the datasource(Id-"+dsId+", Name -"+ds.getDisplayName() +")";
                                job.getStatus().setMessage(message);
                                log.info(message);
                                // The soft commit is issued before the final count so that the
                                // facet query can include documents the process added.
                                doSoftCommit(ds.getCollection());
                                updateCrawlStatus(job, ds);
                                // The error code and text come from the client's thread; non-empty
                                // text is appended to the exit message.
                                job.getStatus().setErrorCode(exeClient.getThread(dsId).getErrorCode());
                                String errorMsg = exeClient.getThread(dsId).getErrorMsg();
                                if (errorMsg != null && !errorMsg.isEmpty())
                                    job.getStatus().setMessage(message + " - " + errorMsg);

                                // A nonzero exit gives STOPPED if stopJob set STOPPING, else
                                // EXCEPTION.
                                if(exitVal != 0 ){
                                    if (job.getStatus().getState() == JobState.STOPPING)
                                        job.getStatus().statusPoll(JobState.STOPPED, ds);
                                    else
                                        job.getStatus().statusPoll(JobState.EXCEPTION, ds);
                                }
                                else{
                                	if(job.getStatus().getCounter(Counter.New) == 0 && false) {}
                                	// Exit 0 gives STOPPED when stopping; otherwise EXCEPTION when
                                	// New is 0 but Failed is above 0, else FINISHED. The counters
                                	// tested are the ones updateCrawlStatus just wrote, or earlier
                                	// values if it found no facets. Example: New 0 and Failed 4
                                	// give EXCEPTION with every counter reset to 0, error code 1
                                	// and a generic message; New 0 and Failed 0 give FINISHED.
                                	if(job.getStatus().getState() == JobState.STOPPING)
                                		job.getStatus().statusPoll(JobState.STOPPED, ds);
                                	else
                                	if(job.getStatus().getCounter(Counter.New) == 0 && job.getStatus().getCounter(Counter.Failed) > 0 ){
                                    	// Reset all the counters
                                		for(Counter c : Counter.values()){
                                    		job.getStatus().setCounter(c, 0);
                                    	} 
                                		job.getStatus().setErrorCode(1);
                                		job.getStatus().setMessage("Check logs for details.");
                                		 job.getStatus().statusPoll(JobState.EXCEPTION, ds);
                                	}
                                    else  
                                    	job.getStatus().statusPoll(JobState.FINISHED, ds);
                                   
                                }
                                // Removed only after the end state is reported, so a failure above
                                // leaves the entry for the next pass to retry.
                                exeClient.removeThread(dsId);
                            }
                            else{
                            	// While the process runs, each pass refreshes the counters and
                            	// reports the unchanged state, giving progress every five seconds.
                            	updateCrawlStatus(job, ds);
                            	job.getStatus().statusPoll(job.getStatus().getState(), ds);
            				}
                        }
                    }
                    
                } catch (Exception e) {
                    // An exception stops only the rest of this pass; the outer loop continues.
                    log.warn(StackTraceUtil.getBriefErrorDetail(e));
                }
               
            }
        }
        
        /**
         * Counts this data source's documents tagged with its previous push counter, grouped by
         * cistate code, and writes them into the job's counters; it reports nothing itself.
         */
        private void updateCrawlStatus(CrawlState state, FSDataSource ds) {

            try (CvSolrClient solrClient = new CvSolrClient()) {

                ModifiableSolrParams params = new ModifiableSolrParams();
                params.set(CommonParams.Q, "*:*");
                params.set(CommonParams.START, "0");
                // ROWS 0 asks for counts only; numFound still gives the total matching the filter.
                params.set(CommonParams.ROWS, "0");

                // Restricts the count to one push counter and this data source; for example,
                // counter 3 and id 12 give (sea_push_counter:3) AND (data_source:12).
                params.set(CommonParams.FQ,
                        String.format("(%s:%d) AND (%s:%s)",
                                "sea_push_counter", ds.getPrevSeaPushCounter(),
                                "data_source", ds.getId().toString()));

                params.add("facet", "true");  // Set this to true just to be sure
                // Faceting on cistate yields per-code document counts without fetching any
                // documents.
                params.add("facet.field", "cistate");

                QueryResponse response = solrClient.query(ds.getCollection(), params);

                List<FacetField> facetFields = response.getFacetFields();

                // Counters are written only when the first facet field is cistate and has values;
                // otherwise the job keeps its earlier counters.
                if (facetFields != null && !facetFields.isEmpty() &&
                        facetFields.get(0).getName().equalsIgnoreCase("cistate") &&
                        !facetFields.get(0).getValues().isEmpty()) {

                    CrawlStatus crawlStatus = state.getStatus();

                    long success = 0;
                    long failed = 0;
                    long skipped = 0;
                    long accessdenined = 0;


                    // Each code adds to its own total; for example, facet values "1":40 and "16":2
                    // set New to 40 and Failed to 2, while Skipped and Access_Denied become 0.
                    for (FacetField.Count cnt : facetFields.get(0).getValues()) {

                        switch (cnt.getName()) {
                            case CIState.SUCCESS:
                                success += cnt.getCount();
                                break;
                            case CIState.FAILED:
                                failed += cnt.getCount();
                                break;
                            case CIState.SKIPPED:
                                skipped += cnt.getCount();
                                break;
                            case CIState.ACCESS_DENIED:
                                accessdenined += cnt.getCount();
                                break;          
                        }
                    }

                    crawlStatus.setCounter(Counter.New, success);
                    crawlStatus.setCounter(Counter.Failed, failed);
                    crawlStatus.setCounter(Counter.Skipped, skipped);
                    crawlStatus.setCounter(Counter.Access_Denied, accessdenined);
                    
                    // Found comes from DSStatusResource.getCoreCount for the collection, while
                    // Total is the numFound of the filtered query above.
                    long totalDocsCount = DSStatusResource.getCoreCount(ds.getCollection(), null);
                    crawlStatus.setCounter(Counter.Found, totalDocsCount);
                    
                    SolrDocumentList results = response.getResults();
                    
                    long totalProcessedDocs = results.getNumFound();
                    crawlStatus.setCounter(Counter.Total, totalProcessedDocs);
                    
                    // Crawl Status is updated by a parent method
                    log.info("Updating job counters - " + crawlStatus.toString());
                }

            } catch (Exception e) {

                // Query failures are logged at info level and not rethrown; the poller goes on
                // with whatever counters are in place.
                log.info("Exception while executing facet query. ", e);
            }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(FSCrawlerController.class);
    private CollectionManager cm;
    private DataSourceFactory dsFactory = new FSDataSourceFactory(this);
    private ExeClient exeClient;
    private StatusPoller poller;

    /**
     * Each instance builds its own ExeClient and starts a daemon poller thread whose loop never
     * ends.
     */
    @Inject
    public FSCrawlerController(CvCoreContainer cores, CollectionManager cm) {
        this.cm = cm;
        this.exeClient = new ExeClient(cores);
        this.poller = new StatusPoller(this);

        Thread pollerThread = new Thread(this.poller);
        pollerThread.setDaemon(true);
        pollerThread.start();
    }

    @Override
    public void abortJob(CrawlId crawlId) throws Exception {
        stopJob(crawlId);
    }

    @Override
    public boolean CustomModification(DataSource ds, String coreName,
            CrawlerManager cm, OperationType operation) throws Exception {
        // On DELETE the data source's FS data home folder is removed; the method returns true for
        // every operation.
        if(OperationType.DELETE.equals(operation)){
            FileOperation.DeleteDirectory(((FSDataSource)ds).getFSDataHomeFolder());
        }
        return true;
    }

    @Override
    public CrawlId defineJob(DataSource ds) throws Exception {

        // The new state goes into jobStateMgr, which the poller scans.
        FSCrawlState state = new FSCrawlState();
        
        state.init(ds, this.historyRecorder);
        jobStateMgr.add(state);
        
        return state.getId();
    }

    @Override
    public DataSourceFactory getDataSourceFactory() {
        return dsFactory;
    }

    public ExeClient getExeClient() {
        return exeClient;
    }

    @Override
    public void reset(String coreName, DataSourceId dataSourceId)
            throws Exception {
    }

    @Override
    public void resetAll(String coreName) throws Exception {
    }

    @Override
    public void startJob(CrawlId crawlId) throws Exception {
        startJob(crawlId, null);
    }

    @Override
    public void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception {

        FSCrawlState state = (FSCrawlState)jobStateMgr.get(crawlId);
        if (state == null) {
            throw new Exception("Unknown job id: " + crawlId);
        }

        // The job is checked to be not running, and its collection to be not closing and up,
        // before any status change, so a rejected start leaves the status as it was.
        assureJobNotRunning(state);
        assureNotClosing(state.getDataSource().getCollection());
        assureCollectionUpAndRunning(state.getDataSource().getCollection(), state.getDataSource().getDisplayName(), state.getDataSource().getId());
        refreshDatasource(state, cm);

        FSDataSource ds = (FSDataSource) state.getDataSource();
        JobState jobState = JobState.UNKNOWN;

        // A blank includedirectoriespath ends the job as EXCEPTION without launching anything or
        // touching the ini file.
        if(CommonUtils.StringNullOrWhiteSpace(ds.getString("includedirectoriespath", null))){

            log.info("include dir path is empty or null.. for dsid {}, Not starting job.. ", ds.getDsId());
            jobState = JobState.EXCEPTION;
            state.getStatus().starting();
            state.getStatus().setMessage("Include directories path is empty.");
            state.getStatus().statusPoll(jobState, ds);
        }
        else{
            // The ini file is updated from the refreshed data source before the process is
            // launched.
            FSIniFile.UpdateIniFile(ds);
            state.getStatus().starting();
            state.getStatus().statusPoll(state.getStatus().getState(), ds);

            // The message is read from the shared client right after runCrawl.
            jobState = exeClient.runCrawl(ds);

            String message = exeClient.getMessage();

            // running() is set even after a failed launch; the branch below then reports EXCEPTION
            // with the client's message.
            state.getStatus().running();


            if (jobState != JobState.RUNNING) {
                state.getStatus().setMessage(message);
                log.info("CrawlStatus is not running.");
                state.getStatus().statusPoll(JobState.EXCEPTION, ds);
            }
            else{
                // The push counter is bumped and saved through the collection manager only after a
                // RUNNING launch, so failed starts leave it unchanged.
                ds.incrSeaPushCounter();
                cm.updateDataSource(ds.getCollection(), ds);
                log.info("updating csvdatasource with incr pushcounter [{}]", ds.getSeaPushCounter());

            }
        }
    }

    @Override
    public void stopJob(CrawlId crawlId) throws Exception {
        CrawlState state = this.jobStateMgr.get(crawlId);
        if (state == null) {
            throw new Exception("Unknown job id: " + crawlId);
        }

        // Only RUNNING jobs are stopped; any other state returns unchanged.
        if (state.getStatus().getState() != JobState.RUNNING) {
            return;
        }

        if (state instanceof FSCrawlState) {
            FSDataSource ds = (FSDataSource) state.getDataSource();
            state.getStatus().setState(JobState.STOPPING);
            // Stopping only marks the job STOPPING and writes the stop file; the poller later
            // turns the process exit into STOPPED.
            FSIniFile.CreateStopFile(ds);
        }
    }

	@Override
	public List<ErrorObj> Validate(String coreName,
			Map<String, Object> inputCollection) throws Exception {
		// Returns an empty list unless reading the input throws, in which case one ErrorObj with
		// code 1 carries the exception message.
		List<ErrorObj> errors = new ArrayList<>();
        try
        {
            String operationType = (String)inputCollection.get("operationtype");
            OperationType opType = OperationType.GetEnum(operationType);
            if ((OperationType.CREATE.equals(opType) || OperationType.MODIFY.equals(opType)))
            {
                if (inputCollection.containsKey("includedirectoriespath") && !CvSolrCommonUtils.StringNullOrWhiteSpace((String)inputCollection.get("includedirectoriespath")))
                {
                    // No further checks are performed for the include paths
                }
            }
        }
        catch (Exception e)
        {
        	log.warn("Exception during validation of CSV datasource. Exception : {}", StackTraceUtil.getBriefErrorDetail(e));
        	errors.add(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
        }
        return errors;
	}
}
