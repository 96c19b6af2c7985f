/*
 * Runs each HTTP crawl on its own background thread and keeps those threads in a table keyed by
 * data source id. runCrawl starts an HttpThread, which picks a pagination strategy from the data
 * source settings and runs it. When the crawl is not incremental, the thread then removes
 * documents left from earlier pushes, and it records a final state. getStatus and isProcessRunning
 * read that state through the thread's monitor, and stopThread flags and interrupts a live thread.
 * The stop flag and the final state are both written under the thread's lock, so a stop request
 * leaves the state at STOPPING whether it comes before or after the crawl ends.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.crawl.http.paginate.HttpCursorPagination;
import com.telnerex.app.business.crawl.http.paginate.HttpNoPaginate;
import com.telnerex.app.business.crawl.http.paginate.HttpOffsetLimitPagination;
import com.telnerex.app.business.crawl.http.paginate.HttpPageNumPagination;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.datasource.CoreCollections;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {
	private static transient Logger log = LoggerFactory.getLogger(HttpClient.class);
	/**
	 * Maps a data source id to its latest crawl thread; as a Hashtable, each single get, put or
	 * remove is synchronized.
	 */
	private Map<Long, HttpThread> executingThread = null;
	private CoreCollections cores;
	private CvConfig cvConfig;

	/**
	 * One crawl run. setInfo must be called before start, since run reads ds and seaPushCounter.
	 * jobStatus starts as RUNNING, the HttpJobStatus default, and is read and written under this
	 * thread's monitor.
	 */
	public class HttpThread extends Thread {
		private HttpDataSource ds;
		private String seaPushCounter;
		private HttpJobStatus jobStatus = new HttpJobStatus();

		/**
		 * Volatile, so isStopRequest sees a flag set from another thread without taking the lock.
		 */
		private volatile boolean stopRequest;

		/**
		 * Deletes every document of this data source in its collection whose sea_push_counter
		 * differs from this run's. Example: counter "5" and data source id 12 give "
		 * (-(sea_push_counter:(5)) AND data_source:(12)) ", which keeps only the documents pushed
		 * by this run.
		 */
		public synchronized void deleteDocs() {
			String query = String.format(" (-(%s:(%s)) AND %s:(%s)) ", "sea_push_counter",
					seaPushCounter, "data_source", ds.getDataSourceId().getId());
			CrawlerUtils.deleteDocsByQuery(ds.getCollection(), query);
		}

		private synchronized boolean isProcessRunning() {
			return (jobStatus.jobState == CrawlStatus.JobState.RUNNING);
		}

		public boolean isStopRequest() {
			return stopRequest;
		}
		
		@Override
		public void run() {

			try {
				// Only JSON responses are handled; any other accept type ends the run in EXCEPTION
				// with error code 1.
				if (HttpUrlInputs.AcceptType
						.GetEnum(ds.getString(HttpDataSource.ACCEPT_TYPE)) != HttpUrlInputs.AcceptType.JSON) {

					throw new CvException(1, "Accept type is not Json");
				}

				HttpPagination httpPaginate = null;

				// Pagination is off when the isPaginate property is absent.
				boolean isPaginate = ds.getBoolean(HttpDataSource.IS_PAGINATE, false);

				if (isPaginate) {
					
					HttpDataSource.IncrementalType incrementalType = HttpDataSource.IncrementalType
							.GetEnum(ds.getString(HttpDataSource.INCREMENTAL_TYPE));

					
					switch (incrementalType) {
					
					case Page:
						
						httpPaginate = new HttpPageNumPagination(cvConfig, cores, ds, seaPushCounter);
						
						break;
						
					case Offset:
						
						httpPaginate = new HttpOffsetLimitPagination(cvConfig, cores, ds, seaPushCounter);
						
						break;
						
					case Cursor:
						
						httpPaginate = new HttpCursorPagination(cvConfig, cores, ds, seaPushCounter);
						
						break;
						
					// Custom falls back to no pagination.
					default:
						
						httpPaginate = new HttpNoPaginate(cvConfig, cores, ds, seaPushCounter);
						
						break;
					}

				} else {
					
					httpPaginate = new HttpNoPaginate(cvConfig, cores, ds, seaPushCounter);
				}

				// Runs the whole crawl on this thread; its exceptions reach the catch blocks
				// below.
				httpPaginate.runCrawl();
				
				// A stopped crawl keeps the STOPPING state and the documents of earlier pushes.
				synchronized (this) {
					if (stopRequest) {
						return;
					}

					// A full crawl replaces the data source's content, so documents from earlier
					// pushes are deleted; an incremental crawl keeps them.
					if (!httpPaginate.isIncremental) {
						
						deleteDocs();
					}

					log.info("Job Completed for the datasource " + ds.getDisplayName());
					jobStatus.errorCode = 0;
					jobStatus.errorMsg = "Job Completed";
					jobStatus.jobState = CrawlStatus.JobState.FINISHED;
				}

			} catch (CvException ce) {
				// Under the lock, a pending stop request keeps the STOPPING state instead of
				// recording the error.
				synchronized (this) {
					if (stopRequest) {
						return;
					}
					jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
					jobStatus.errorCode = ce.getErrorCode();
					jobStatus.errorMsg = ce.getErrorMessage();
				}
				log.info("CvException in httpclient " + ce.getErrorMessage());
			} catch (Exception e) {
				synchronized (this) {
					if (stopRequest) {
						return;
					}
					jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
					// Any other exception is reported with error code 1, and a short stack summary
					// becomes the message.
					jobStatus.errorCode = 1;
					jobStatus.errorMsg = StackTraceUtil.getBriefErrorDetail(e, 5);
				}
				log.info("Excepion while getting the content from url in JsonDS "
						+ StackTraceUtil.getBriefErrorDetail(e));
			}
		}

		/*
		 * set thread info: data source and sea push counter (cores is not used)
		 */

		public void setInfo(CoreCollections cores, HttpDataSource ds, String seaPushCounter) {

			this.ds = ds;
			this.seaPushCounter = seaPushCounter;
		}

		/**
		 * Sets the flag and the STOPPING state in one locked step, so the final locked block in
		 * run sees either both or neither.
		 */
		public synchronized void setStopRequest(boolean doStopRequest) {

			stopRequest = doStopRequest;

			jobStatus.jobState = CrawlStatus.JobState.STOPPING;
		}
	}

	public HttpClient(CvConfig config, CoreCollections core) {
		cvConfig = config;
		this.cores = core;
		executingThread = new Hashtable<Long, HttpThread>();

	}

	/**
	 * Returns a new snapshot instead of the thread's own object, so callers cannot change a
	 * thread's state. With no thread for the id, it reports EXCEPTION with a message naming the
	 * id. A running thread is reported as RUNNING. Otherwise the state, code and message are
	 * copied under the thread's lock.
	 */
	public HttpJobStatus getStatus(HttpDataSource ds) {
		HttpJobStatus jobStatus = new HttpJobStatus();
		Long dsId = ds.getId();
		HttpThread thread = getThread(dsId);
		if (thread == null) {
			jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
			jobStatus.errorMsg = MessageFormat.format("Crawl controller doesnt exist for ds {0}", dsId);
		} else if (thread.isProcessRunning()) {
			jobStatus.jobState = CrawlStatus.JobState.RUNNING;
			jobStatus.errorMsg = "Job is Running";
		} else {
			synchronized (thread) {
				jobStatus.jobState = thread.jobStatus.jobState;
				jobStatus.errorCode = thread.jobStatus.errorCode;
				jobStatus.errorMsg = thread.jobStatus.errorMsg;
			}
		}

		return jobStatus;
	}

	private HttpThread getThread(Long dsId) {
		HttpThread thread = null;
		if (executingThread.containsKey(dsId)) {
			thread = executingThread.get(dsId);
		}
		return thread;
	}

	/**
	 * Returns false for an id with no thread. Otherwise it is true only while that thread's state
	 * is RUNNING, so STOPPING, FINISHED and EXCEPTION all count as not running.
	 */
	public boolean isProcessRunning(Long dsId) {
		if (executingThread.containsKey(dsId)) {
			return executingThread.get(dsId).isProcessRunning();
		}
		return false;
	}

	public synchronized boolean isThreadExists(Long dsId) {
		return executingThread.containsKey(dsId);
	}

	/**
	 * Needs a non-null data source with a positive id; otherwise nothing starts and EXCEPTION is
	 * returned. The returned RUNNING status only says the thread was started, not how it ended.
	 * The new thread replaces any earlier entry for the same id.
	 */
	public HttpJobStatus runCrawl(HttpDataSource ds) {
		HttpJobStatus jobStatus = new HttpJobStatus();

		if (ds != null && ds.getId() > 0) {
			HttpThread thread = new HttpThread();
			// The push counter is passed as a string because the thread uses it as text, as in the
			// delete query.
			thread.setInfo(cores, ds, Integer.toString(ds.getSeaPushCounter()));
			thread.start();

			jobStatus.jobState = CrawlStatus.JobState.RUNNING;
			jobStatus.errorMsg = "Just spawned new thread.";

			executingThread.put(ds.getId(), thread);
		} else {
			jobStatus.errorMsg = "Invalid datasource information";
			jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
			log.info(jobStatus.errorMsg);
		}
		return jobStatus;
	}

	public void setThread(Long dsId, HttpThread thread) {
		executingThread.put(dsId, thread);
	}

	/**
	 * A live thread gets the stop flag and an interrupt, and the call does not wait for it to end.
	 * The entry is removed when removeThread is true or the thread has already ended, so with
	 * false a thread that is still running stays visible to getStatus.
	 */
	public void stopThread(Long dsId, boolean removeThread) {
		HttpThread thread = null;
		if (executingThread.containsKey(dsId)) {
			thread = executingThread.get(dsId);
			if ((thread != null) && (thread.isAlive())) {
				thread.setStopRequest(true);
				thread.interrupt();
			}
			// Remove the thread if requested or already finished
			if (removeThread || (!thread.isAlive())) {
				executingThread.remove(dsId);
			}
		}
		return;
	}
}
