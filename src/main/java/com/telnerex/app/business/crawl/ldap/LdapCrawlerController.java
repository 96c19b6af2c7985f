/*
 * Drives LDAP crawl jobs: a job is registered from a data source, started through the connector,
 * stopped by signalling the connector, and tracked by a background poller. Job states live in the
 * inherited jobStateMgr, which both the request methods and the poller thread read and update.
 * startJob marks the status as starting and hands the data source to the connector. From then on,
 * every five seconds, the poller copies the connector's state and a document count into the
 * status. It stops once a final state is reached, and the crawler is removed.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.bean.NameValueMap;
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
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapCrawlerController extends CrawlerController {
	private static final Logger log = LoggerFactory.getLogger(LdapCrawlerController.class);
	private CollectionManager cm;
	private DataSourceFactory dsFactory;
	private LdapConnector connector;
	private StatusPoller poller;

	@Inject
	public LdapCrawlerController(CvConfig config, CvCoreContainer cores, CollectionManager cm) {
		dsFactory = new LdapDataSourceFactory(this);
		this.cm = cm;
		connector = new LdapConnector(config, cores);
		// The connector must already be assigned here, because the poller's constructor reads it
		// through getLdapConnector and keeps that reference.
		poller = new StatusPoller(this);
		Thread pollerThread = new Thread(poller);
		// As a daemon thread, the endless polling loop does not keep the JVM alive at shutdown.
		pollerThread.setDaemon(true);
		pollerThread.start();
	}

	/**
	 * @see CrawlerController#abortJob
	 */
	public void abortJob(CrawlId crawlId) throws Exception {
		// Aborting has no separate path: it sends the same stop signal, with the same unknown-id
		// and not-running handling.
		stopJob(crawlId);
	}

	public boolean CustomModification(DataSource ds, String coreName, CrawlerManager cm, OperationType operation)
			throws Exception {
		// Always reports that no custom modification was made, whatever the operation.
		return false;
	}

	/**
	 * @see CrawlerController#defineJob
	 */
	public CrawlId defineJob(DataSource ds) throws Exception {
		LdapCrawlState state = new LdapCrawlState();
		state.init(ds, historyRecorder);
		// Registering the state in jobStateMgr lets startJob, stopJob and the poller find it by
		// the returned id.
		jobStateMgr.add(state);
		return state.getId();
	}

	/**
	 * @see CrawlerController#getDataSourceFactory
	 */
	public DataSourceFactory getDataSourceFactory() {
		return dsFactory;
	}

	public LdapConnector getLdapConnector() {
		return this.connector;
	}

	/**
	 * @see CrawlerController#reset
	 */
	public void reset(String coreName, DataSourceId dsId) throws Exception {
	}

	/**
	 * @see CrawlerController#resetAll
	 */
	public void resetAll(String coreName) throws Exception {
	}

	/**
	 * @see CrawlerController#startJob
	 */
	public void startJob(CrawlId crawlId) throws Exception {
		startJob(crawlId, null);
	}

	/**
	 * @see CrawlerController#startJob
	 */
	public void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception {
		LdapCrawlState state = (LdapCrawlState) jobStateMgr.get(crawlId);
		// An unknown id fails before any status change or connector call.
		if (state == null)
			throw new Exception("Unknown job id: " + crawlId);
		//make sure no job is running
		assureJobNotRunning(state);
		assureNotClosing(state.getDataSource().getCollection());
		//look for datasource changes
		refreshDatasource(state, cm);
		// Read after the refresh, so the crawl uses the updated datasource.
		LdapDataSource ds = (LdapDataSource) state.getDataSource();
		Map<String, String> map = new HashMap<String, String>();
		// Only entity_type and entity_jobid are copied from the crawl parameters and other keys
		// are dropped; with no parameters the map stays empty, and a repeated key keeps its last
		// value.
		if(reqParams!=null) {
			List<NameValueMap> list=	reqParams.getCrawlParamList();
			for (NameValueMap param : list) {
				if ("entity_type".equals(param.key)) {
						map.put("entity_type", param.value);
				} else if("entity_jobid".equals(param.key)) {
					map.put("entity_jobid", param.value);
				}
			}
		}

		state.getStatus().starting(map);
		//initialize and start the crawl
		state.getStatus().statusPoll(state.getStatus().getState(), ds);
		// The connector reports STARTING when it accepted the crawl; any other state is treated as
		// a failed start and recorded as EXCEPTION.
		LdapJobStatus jobStatus = connector.runCrawl(ds);
		String message = jobStatus.errorMsg;

		if (jobStatus.jobState != CrawlStatus.JobState.STARTING) {
			state.getStatus().setMessage(message);
			log.info("CrawlStatus is not running.");
			state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION, ds);
		} else {
			// Only a started crawl bumps the push counter, and the changed datasource is saved
			// through the collection manager.
			ds.incrSeaPushCounter();
			cm.updateDataSource(ds.getCollection(), ds);
			log.info("updating ldapdatasource with incr pushcounter [{}]", ds.getSeaPushCounter());
		}

	}

	/**
	 * @see CrawlerController#stopJob
	 */
	public void stopJob(CrawlId crawlId) throws Exception {

		log.info("Received Stop job request for crawlId {}", crawlId.toString());

		CrawlState state = jobStateMgr.get(crawlId);
		
		if (state == null) {
			throw new CvException(234, "Unknown job id: " + crawlId);
		}
		LdapDataSource ds = (LdapDataSource) state.getDataSource();

		// The connector's status, not the stored one, decides whether a stop signal is sent.
		LdapJobStatus jobState = connector.getStatus(ds);

		if (jobState.jobState == CrawlStatus.JobState.RUNNING || jobState.jobState == CrawlStatus.JobState.STARTING) {

			connector.setStopCrawl(ds.getId());
			state.getStatus().setMessage("crawl stopped for crawlid " + crawlId);
			log.info("crawl stopped for crawlid {}", crawlId);
			// Only the stop request is recorded here; the poller later replaces STOPPING with the
			// final state the connector reports.
			state.getStatus().setState(CrawlStatus.JobState.STOPPING);
		}
		else {
			log.info("Current state [{}] is not running for crawlId {}", jobState.jobState.toString(), crawlId.toString());
		}

	}

	/** 
	 * Method to validate the given Input Collection
	 * @param inputCollection  
	 */

	public List<ErrorObj> Validate(String coreName, Map<String, Object> inputCollection) throws Exception {
		//not implemented yet
		return null;
	}
	
	/**
	 * Loops forever on the daemon thread, sweeping every known job through the controller's
	 * jobStateMgr.
	 */
	private static class StatusPoller implements Runnable {

		private final LdapCrawlerController cc;
		private LdapConnector connector;

		private StatusPoller(LdapCrawlerController cc) {
			this.cc = cc;
			if (this.cc != null)
				connector  = cc.getLdapConnector();
		}

		public void run() {

			String function = "LDAPStatusPoller";

			while (true) {

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// An interrupt only ends the current sleep early; the loop carries on with the
					// sweep.
					log.warn(function, e);
				}

				for (CrawlState job : cc.jobStateMgr.getJobStates()) {
					try {
						// Jobs in any other state are skipped, so a job is polled only from its
						// start until a final state is set.
						if (job.getStatus().getState() == CrawlStatus.JobState.RUNNING
								|| job.getStatus().getState() == CrawlStatus.JobState.STARTING
								|| job.getStatus().getState() == CrawlStatus.JobState.STOPPING) {
							
							LdapDataSource ds = (LdapDataSource) job.getDataSource();
							Long dsId = ds.getId();
							CrawlStatus crawlStatus = job.getStatus();
							// Counts documents tagged with the previous push counter; with
							// prevSeaPushCounter 3 the filter is (sea_push_counter:3).
							String counterFQ = String.format("(%s:%d)", "sea_push_counter",
									ds.getPrevSeaPushCounter());
							try {
								long count = DSStatusResource.getDSCount(ds.getCollection(), ds.getId(), false,
										counterFQ);
								// The same count is stored as both New and Found.
								crawlStatus.setCounter(CrawlStatus.Counter.New, count);
								crawlStatus.setCounter(CrawlStatus.Counter.Found, count);
							} catch (RuntimeException e) {
								// The counters keep their last values; the job state is still polled.
								log.warn(function, e);
							}
							LdapJobStatus jobState = connector.getStatus(ds);

							// The connector state overwrites the stored one on every sweep,
							// including a STOPPING set by stopJob.
							job.getStatus().setState(jobState.jobState);
							// A final state ends tracking: message and code are copied, the last
							// statusPoll is sent, and the connector's thread for this datasource
							// is removed, after which the state check above skips the job.
							if (jobState.jobState == CrawlStatus.JobState.EXCEPTION
									|| jobState.jobState == CrawlStatus.JobState.FINISHED
									|| jobState.jobState == CrawlStatus.JobState.STOPPED) {
								crawlStatus.setMessage(jobState.errorMsg);
								crawlStatus.setErrorCode(jobState.errCode);
								job.getStatus().statusPoll(jobState.jobState, ds);
								log.info("{}{}", function, String.format(" Job State - [%s], message [%s] ",
										jobState.jobState.toString(), jobState.errorMsg));
								connector.removeThread(dsId, true);
								log.info("Removed crawler for datasourceId {}", dsId);
							} else {
								job.getStatus().statusPoll(job.getStatus().getState(), ds);
							}
							
						}
					} catch (Exception e) {
						// A failing job is skipped in the current sweep and retried on the next
						// cycle. The remaining jobs are still processed.
						log.warn(function, e);
					}
				}
			}
		}
	}

}
