/*
 * Runs executable crawl jobs as external processes through an ExeClient. defineJob adds an
 * ExeCrawlState to jobStateMgr, startJob launches the process with runCrawl, and stopJob marks the
 * job STOPPING and asks the client to stop it. A daemon StatusPoller checks each RUNNING or
 * STOPPING job every five seconds. Once a job's process has exited, the poller records the exit
 * message and error details, ends the job as FINISHED, STOPPED or EXCEPTION, and drops the
 * client's thread entry.
 */
package com.telnerex.app.business.crawl.exe;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus.JobState;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExeCrawlerController extends CrawlerController {
	/**
	 * Reads the client from the controller once, so a client later passed to setExeClient is not
	 * seen here.
	 */
	private static class StatusPoller 
	implements Runnable {
		private final ExeCrawlerController cc;
		private ExeClient exeClient ;

		private StatusPoller(ExeCrawlerController cc) {
			this.cc = cc;
			if(this.cc != null)
				exeClient = this.cc.getExeClient();
		}


		/**
		 * exitValue throws IllegalThreadStateException until the process terminates, which is read
		 * as running; a null process gives false.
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
					// An interrupt is only logged and polling goes on.
					log.warn(StackTraceUtil.getBriefErrorDetail(e));
				} 

				try {
					for (CrawlState job : cc.jobStateMgr.getJobStates()) 
					{
						if (job.getStatus().getState() != JobState.RUNNING && job.getStatus().getState() != JobState.STOPPING)
							continue;

						// A job whose data source is not an ExeDataSource throws here, which ends
						// the rest of this pass.
						ExeDataSource ds = (ExeDataSource) job.getDataSource();
						// Get running process entry in exeClient thread
						Long dsId = ds.getId();
						if(exeClient.isThreadExists(dsId)){

							Process p = exeClient.getProcess(dsId);

							// The entry is kept and the job left unchanged, so this warning
							// repeats every pass.
							if(p == null ){
								log.warn("Process doesnt exist anymore for the datasource(Id-"+dsId+", Name -"+ds.getDisplayName() +")");
								continue;
							}

							if ( !isRunning(p)) {
								int exitVal = p.exitValue();
								String message = " Process exited with value "+ exitVal +" for the datasource(Id-"+dsId+", Name -"+ds.getDisplayName() +")";
								job.getStatus().setMessage(message);
								log.info(message);

								job.getStatus().setErrorCode(exeClient.getThread(dsId).getErrorCode());
								String errorMsg = exeClient.getThread(dsId).getErrorMsg();
								// A non-empty error text from the client's thread is appended to
								// the exit message.
								if (errorMsg != null && !errorMsg.isEmpty())
									job.getStatus().setMessage(message + " - " + errorMsg);

								// A nonzero exit gives STOPPED if stopJob set STOPPING, else
								// EXCEPTION; exit 0 gives FINISHED even while stopping. Example:
								// stopJob followed by exit 1 gives STOPPED.
								if(exitVal != 0 ){
									if (job.getStatus().getState() == JobState.STOPPING)
										job.getStatus().end(JobState.STOPPED);
									else
										job.getStatus().end(JobState.EXCEPTION);
								}
								else{
									job.getStatus().end(JobState.FINISHED);
								}
								// Removed only after the end state is set, so a failure above
								// leaves the entry for the next pass.
								exeClient.removeThread(dsId);
							}
						}

					}

				} catch (Exception e) {
					log.warn(StackTraceUtil.getBriefErrorDetail(e));
				}

			}
		}
	}

	private static final Logger log = LoggerFactory.getLogger(ExeCrawlerController.class);
	private CollectionManager cm;
	private DataSourceFactory dsFactory = new ExeDataSourceFactory(this);
	private ExeClient exeClient;
	private StatusPoller poller;

	/**
	 * Each instance builds its own ExeClient and starts a daemon poller thread whose loop never
	 * ends.
	 */
	@Inject
	public ExeCrawlerController(CvCoreContainer cores, CollectionManager cm) {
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
		return false;
	}

	@Override
	public CrawlId defineJob(DataSource ds) throws Exception {
		// Refuses to define a job while the collection is closing.
		assureNotClosing(ds.getCollection());
		ExeCrawlState state = new ExeCrawlState();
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

	public void setExeClient(ExeClient exeClient) {
		this.exeClient = exeClient;
	}

	@Override
	public void startJob(CrawlId crawlId) throws Exception {
		startJob(crawlId, null);
	}

	@Override
	public void startJob(CrawlId descrId, RequestParams reqParams) throws Exception {

		ExeCrawlState state = (ExeCrawlState)jobStateMgr.get(descrId);
		if (state == null) {
			throw new Exception("Unknown job id: " + descrId);
		}

		assureJobNotRunning(state);
		assureNotClosing(state.getDataSource().getCollection());
		refreshDatasource(state, cm);

		state.getStatus().starting();
		ExeDataSource ds = (ExeDataSource) state.getDataSource();
		JobState jobState = JobState.UNKNOWN;

		jobState = exeClient.runCrawl(ds);
		String message = exeClient.getMessage();
		// running() is called even after a failed launch; the branch below then ends the job as
		// EXCEPTION with the client's message.
		state.getStatus().running();

		if (jobState != JobState.RUNNING) {
			state.getStatus().setMessage(message);
			log.info("CrawlStatus is not running.");
			state.getStatus().end(JobState.EXCEPTION);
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

		if (state instanceof ExeCrawlState) {
			ExeDataSource ds = (ExeDataSource) state.getDataSource();
			state.getStatus().setState(JobState.STOPPING);

			try {
				exeClient.stopRunningProcess(ds.getId());
			}
			catch(Exception e){
				// A failed stop request is only logged; the job stays STOPPING until the poller
				// sees the exit.
				log.warn(StackTraceUtil.getBriefErrorDetail(e));
			}
		}
	}

	@Override
	public List<ErrorObj> Validate(String coreName,
			Map<String, Object> inputCollection) throws Exception {
		return null;
	}
}
