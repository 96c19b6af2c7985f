/*
 * Runs web crawl jobs against a Nutch server and tracks their local status. defineJob registers a
 * WebCrawlState with the inherited job state manager, and its id is the key that startJob and
 * stopJob look up, so defineJob must come first. startJob can clear the Nutch index and the Solr
 * documents before it asks NutchClient to run the crawl. stopJob asks Nutch to stop. A daemon
 * poller started in the constructor reads the same job state manager and ends a job once Nutch
 * reports a state other than RUNNING or STOPPING.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebCrawlerController extends CrawlerController {

	// Periodically checks running/stopping jobs against the Nutch server and records their final state
	private static class StatusPoller implements Runnable {
		
		/**
		 * Outer controller, read for its jobStateMgr on every pass.
		 */
		private final WebCrawlerController cc;
		/**
		 * A client of the poller's own, separate from the controller's nutchClient.
		 */
		private NutchClient nutchClient;

		private StatusPoller(WebCrawlerController cc) {
			this.cc = cc;
			nutchClient = new NutchClient();
		}
				
		@Override
		public void run() {
			while(true) {
				try {
					// Waits 30 seconds between passes. An interrupt is only logged, and the loop
					// goes on.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					log.warn(StackTraceUtil.getBriefErrorDetail(e));
				}
				try {
					for (CrawlState job : cc.jobStateMgr.getJobStates()) {			
						if ((job.getStatus().getState() == CrawlStatus.JobState.RUNNING) || (job.getStatus().getState() == CrawlStatus.JobState.STOPPING)) {
							// The cast assumes every job here holds a WebDataSource. A
							// ClassCastException is caught below and ends the current pass early.
							WebDataSource webds = (WebDataSource) job.getDataSource();
							NutchJobStatus  jobStatus = nutchClient.getCrawlStatus(webds);
							// Only a move out of RUNNING or STOPPING closes the local status. For
							// example, if Nutch reports FINISHED, the Nutch message is copied and
							// end(FINISHED) is called.
							if (!((jobStatus.jobState == CrawlStatus.JobState.RUNNING) || (jobStatus.jobState == CrawlStatus.JobState.STOPPING))) { 
								log.info(String.format("Updated crawlId [%s] with status %s and message %s", webds.getCrawlID(), jobStatus.jobState.toString(), jobStatus.message));
								job.getStatus().setMessage(jobStatus.message);
								job.getStatus().end(jobStatus.jobState);
							}
						}
					}					
				} catch (Exception e) {
					// Any failure skips the rest of this pass, and the next pass retries after the
					// sleep.
					log.warn(StackTraceUtil.getBriefErrorDetail(e));
				}
			}
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(WebCrawlerController.class);
	private CollectionManager cm;
	private DataSourceFactory dsFactory;
	private StatusPoller poller;
	private NutchClient nutchClient;
	
	
	{
		// Instance initializers run before the constructor body, so the factory exists before the
		// poller thread starts.
		dsFactory = new WebDataSourceFactory(this);
	}

    @Inject
    public WebCrawlerController(CoreCollections coreCollections, CollectionManager cm) {
		super();
		this.cm = cm;
		this.nutchClient = new NutchClient();
		this.poller = new StatusPoller(this);
		Thread pollerThread = new Thread(this.poller);
		// A daemon thread does not keep the JVM alive once other threads end.
		pollerThread.setDaemon(true);
		pollerThread.start();		
	}	

	@Override
	public boolean CustomModification(DataSource ds, String coreName,
			CrawlerManager cm, OperationType operation) throws Exception {
		return false;
	}

	@Override
	public CrawlId defineJob(DataSource ds) throws Exception {
		// Rejects definitions for a collection that is closing.
		assureNotClosing(ds.getCollection());

		WebCrawlState state = new WebCrawlState();
		// Binds the state to its data source and the inherited history recorder before registering
		// it, so the returned id can be found by startJob.
		state.init(ds, historyRecorder);
		jobStateMgr.add(state);
		return state.getId();
	}

	@Override
	public void abortJob(CrawlId crawlId) throws Exception {
		// Aborting is the same as stopping.
		stopJob(crawlId);
	}

	@Override
	public void reset(String crawlerType, DataSourceId dataSourceId)
			throws Exception {
	}

	@Override
	public void resetAll(String crawlerType) throws Exception {
	}

	@Override
	public DataSourceFactory getDataSourceFactory() {
		return dsFactory;
	}

	@Override
	public List<ErrorObj> Validate(String coreName,
			Map<String, Object> inputCollection) throws Exception {
		return null;
	}
	
	/**
	 * Cleans the Nutch index first. Only if that succeeds and doCleanNutchIndexOnly is false does
	 * it delete the collection's Solr documents whose data_source field equals the data source id
	 * (id 42 gives "data_source:42") and commit. Any exception returns EXCEPTION with statusFlag
	 * false and the error message.
	 */
	public NutchJobStatus clearDataSource(WebDataSource webDS, boolean doCleanNutchIndexOnly) {
		// Replaced by cleanIndex's result, and kept only when cleanIndex throws.
		NutchJobStatus jobState = new NutchJobStatus();
		try {
			jobState = nutchClient.cleanIndex(webDS);
			
			if (jobState.statusFlag && !doCleanNutchIndexOnly) {
				String coreName = webDS.getCollection();
				String datasourceField = "data_source";
				String query = datasourceField + ":" + webDS.getDataSourceId().toString();
				
				CvSolrClient solrClient = new CvSolrClient();
				try {
					solrClient.deleteByQuery(coreName, query);
					solrClient.commit(coreName, false, true);
				} finally {
					// Closing in finally releases the client even when delete or commit throws.
					solrClient.close();
				}

				log.warn("Delet query " + query + " completed");
				jobState.statusFlag = true;
			}
		} catch (Exception e) {
			jobState.jobState = CrawlStatus.JobState.EXCEPTION;
			jobState.message = StackTraceUtil.getErrorMessage(e);
			jobState.statusFlag = false;
			log.warn(StackTraceUtil.getBriefErrorDetail(e));
		}
		return jobState;
	}

	@Override
	public void startJob(CrawlId crawlId) throws Exception {
		startJob(crawlId, null);
	}
	
	@Override
	public void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception {
		WebCrawlState state = (WebCrawlState) jobStateMgr.get(crawlId);
		if (state == null) {
			log.warn("No job have been defined for crawlId:" + crawlId);
			throw new Exception("No job have been defined for crawlId:" + crawlId);
		}
		assureJobNotRunning(state);
		assureNotClosing((state.getDataSource()).getCollection());

		refreshDatasource(state, cm);

		state.getStatus().starting();
		WebDataSource webDS = (WebDataSource) state.getDataSource();
		
		boolean isUpdated = webDS.getBoolean(WebDataSource.IS_UPDATED, false);
		boolean nextIsFullRun = webDS.getBoolean(WebDataSource.CLEAR_INDEX_BEFORE_NEXT_RUN, false);
		
		// The fullrun flag wins over isUpdated. Fullrun clears Nutch and Solr, isUpdated clears
		// only Nutch, and with neither flag jobState stays null and the crawl runs with no
		// cleaning.
		NutchJobStatus jobState = null;

		if (nextIsFullRun) {
			jobState = clearDataSource(webDS, false);
		} else if (isUpdated) {
			jobState = clearDataSource(webDS, true);
		}
		
		// A failed clean ends the job with the clean's state and message, and runCrawl is never
		// called.
		if ((jobState !=null) && !jobState.statusFlag) {
			state.getStatus().setMessage(jobState.message);
			log.info("Error while cleaning index, so failed to run the job");			
			state.getStatus().end(jobState.jobState);
		} else {			
			jobState = nutchClient.runCrawl(webDS, isUpdated);
			String message = jobState.message;
			
			state.getStatus().running();
			
			// The flags are cleared and saved through the collection manager after every crawl
			// request, whatever its result, so the next run does not clean again.
			if (isUpdated || nextIsFullRun) {
				log.info(
					"Resetting  isUpdated and fullrun flag in the datasource " + webDS.getDisplayName());
				webDS.setProperty(WebDataSource.IS_UPDATED, false);
				webDS.setProperty(WebDataSource.CLEAR_INDEX_BEFORE_NEXT_RUN, false);
				cm.updateDataSource(webDS.getCollection(), webDS);
			}		
			// Any reply other than RUNNING ends the job as EXCEPTION with Nutch's message. A
			// RUNNING job is left for the poller to close.
			if ((jobState.jobState != CrawlStatus.JobState.RUNNING)) {
				
				state.getStatus().setMessage(message);
				log.info("CrawlStatus is not running.");			
				state.getStatus().end(CrawlStatus.JobState.EXCEPTION);
			}
		}
	}

	@Override
	public void stopJob(CrawlId crawlId) throws Exception {
		CrawlState state = jobStateMgr.get(crawlId);
		if (state == null) {
			throw new Exception("Unknown job id: " + crawlId);
		}
		// Does nothing for a job that is not RUNNING locally, including one already STOPPING.
		if (state.getStatus().getState() != CrawlStatus.JobState.RUNNING)
			return;
		else if (state instanceof WebCrawlState) {
			WebDataSource webDS = (WebDataSource) state.getDataSource();
			NutchJobStatus jobState = null;
			
			// Checks Nutch first. If the remote crawl has already left RUNNING, the local state
			// takes that state and no stop is sent.
			jobState = nutchClient.getCrawlStatus(webDS);
			
			if (jobState.jobState == CrawlStatus.JobState.RUNNING) {
				log.info("Current status is running. trying to stop..");
				// Marked STOPPING before stopCrawl, and the poller ends it once Nutch reports
				// another state.
				state.getStatus().setState(CrawlStatus.JobState.STOPPING);
				jobState = nutchClient.stopCrawl(webDS);
			} else {
				log.info("Current status is not running, so setting the status. Status : " + jobState.jobState.toString());
				state.getStatus().setState(jobState.jobState);
			}
		}
	}

}
