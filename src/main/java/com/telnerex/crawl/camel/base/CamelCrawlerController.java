/*
 * Base controller that runs each crawl job inside its own Camel context. defineJob registers a
 * CamelCrawlState. startJob marks the job starting, has the subclass build its context through
 * createContext, then marks it running and saves the data source with an incremented push counter.
 * A StatusPoller thread calls updateCrawlStatus every ten seconds for running and stopping jobs:
 * it refreshes the success and failed counters from the subclass, and finishes a job whose context
 * has stayed idle over several consecutive polls by stopping the context and removing it from the
 * CamelClient. stopJob stops the context of a running job and records final counters. Subclasses
 * supply the client, the context, the schema fields and the document counts.
 */
package com.telnerex.crawl.camel.base;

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
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.crawl.camel.CamelConstants;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.telnerex.solr.datasource.SchemaFields;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.ExchangeBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.spi.ExecutorServiceManager;
import org.apache.camel.spi.ThreadPoolProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CamelCrawlerController extends CrawlerController {

	/**
	 * StatusPoller is a thread which wakes up every 10 seconds and updates
	 * the status of running and stopping jobs
	 */
	public static class StatusPoller extends Thread {

		/**
		 * Controller whose jobStateMgr the poller reads directly.
		 */
		private final CamelCrawlerController cc;

		public StatusPoller(CamelCrawlerController cc) {

			this.cc = cc;
		}

		public void run() {

			// Loops forever: an interrupt during sleep is only logged, so the thread keeps
			// polling.
			while (true) {

				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					log.warn(StackTraceUtil.getBriefErrorDetail(e));
				}
				// The catch covers the whole pass, so an exception from one job skips the
				// remaining jobs until the next wake-up but does not end the thread.
				try {
					for (CrawlState job : cc.jobStateMgr.getJobStates()) {
						if (job.getStatus().getState() == CrawlStatus.JobState.RUNNING
								|| job.getStatus().getState() == CrawlStatus.JobState.STOPPING) {
							CamelDataSource ds = (CamelDataSource) job.getDataSource();
							Long dsId = ds.getId();

							// updateCrawlStatus can move the job to FINISHED, so the state is read
							// again before reporting. Only jobs still RUNNING report a status
							// poll; STOPPING jobs get their counters updated without one.
							cc.updateCrawlStatus(new CrawlId(dsId));
							if (job.getStatus().getState() == CrawlStatus.JobState.RUNNING)
								job.getStatus().statusPoll(job.getStatus().getState(), ds);
						}
					}
				} catch (Exception e) {
					log.error(StackTraceUtil.getBriefErrorDetail(e));
				}
			}
		}

	}

	public static transient Logger log = LoggerFactory.getLogger(CamelCrawlerController.class);

	@Inject
	protected CvConfig cvConfig;

	protected CamelClient client;
	protected DataSourceFactory dsFactory;
	protected StatusPoller poller;
	protected CollectionManager cm;
	protected CoreCollections coreCollection;

	public CamelCrawlerController() {

	}

	@Override
	public void abortJob(CrawlId crawlId) throws Exception {

		stopJob(crawlId);
	}

	protected boolean addRoutes(CamelContext defaultContext, List<RouteBuilder> routes) {
		// Empty default array, so only the list is added.
		return addRoutes(defaultContext, routes, new RouteBuilder[0]);
	}

	/**
	 * Default routes are added before the list. The first failing addRoutes stops the loop and
	 * returns false, and routes added before it stay in the context.
	 */
	protected boolean addRoutes(CamelContext defaultContext, List<RouteBuilder> routes, RouteBuilder... defaultRoutes) {

		try {
			if (defaultRoutes != null) {
				for (RouteBuilder routeBuilder : defaultRoutes) {
					defaultContext.addRoutes(routeBuilder);
				}
			}
			if (routes != null) {
				for (RouteBuilder routeBuilder : routes) {
					defaultContext.addRoutes(routeBuilder);
				}
			}

		} catch (Exception e) {
			log.error("Exception while adding route in Camel Crawler Controller ", e);
			return false;
		}
		return true;

	}

	protected boolean addRoutes(CamelContext defaultContext, RouteBuilder... routes) {

		// Passes no list, so the varargs are added as the default routes.
		return addRoutes(defaultContext, null, routes);
	}

	/**
	 * Creates the Camel context for the given crawl
	 * 
	 * @param crawlId
	 * @throws CvException
	 */
	protected abstract void createContext(CrawlId crawlId) throws CvException;

	@Override
	public boolean CustomModification(DataSource ds, String coreName, CrawlerManager cm, OperationType operation)
			throws Exception {

		// Only CREATE changes the schema: the subclass's fields are added in one bulk call, and an
		// ErrorObj with a positive code becomes a CvException with that code and message. In every
		// other case true is returned, including when there are no fields.
		Boolean retValue = true;
		if (operation == OperationType.CREATE) {
			List<CvSchemaField> newFields = getSchemaFieldList(ds);
			if (newFields != null && newFields.size() > 0) {
				SchemaFields sch = new SchemaFields(this.config, this.coreCollection.getCoreContainer(), coreName);
				ErrorObj err = sch.performSchemaFieldOperBulk(newFields);
				if (err != null && err.getErrorCode() > 0) {
					throw new CvException(err.getErrorCode(), err.getErrorMessage());
				}
			}
		}
		return retValue;
	}

	protected CrawlId defaultDefineJob(DataSource ds) throws Exception {

		// The state is built from the data source and registered before its id is returned, so
		// startJob can later look it up by that CrawlId.
		CamelCrawlState state = new CamelCrawlState();
		state.init(ds, historyRecorder);
		jobStateMgr.add(state);

		return state.getId();
	}

	protected void defaultStartJob(CrawlId crawlId) throws Exception {

		CamelCrawlState state = (CamelCrawlState) jobStateMgr.get(crawlId);
		if (state == null) {
			log.error("No job have been defined for crawlId:" + crawlId);
			throw new CvException(234, "No job have been defined for crawlId:" + crawlId);
		}

		// The refresh runs before the data source is taken from the state, so the cast and the
		// checks below see whatever it loads.
		refreshDatasource(state, cm);
		CamelDataSource ds = (CamelDataSource) state.getDataSource();
		assureJobNotRunning(state);
		assureNotClosing(ds.getCollection());
		state.getStatus().starting();
		// Reported as starting before the context is built. If createContext throws, a job it left
		// starting is marked stopped and the exception propagates.
		state.getStatus().statusPoll(state.getStatus().getState(), ds);

		try {
			createContext(crawlId);
		} catch (Exception e) {
			if (state.getStatus().getState() == CrawlStatus.JobState.STARTING)
				state.getStatus().statusPoll(CrawlStatus.JobState.STOPPED, ds);
			throw e;
		}

		// Reached only when createContext returned normally. The push counter changes after the
		// context was built, so a context that initializeContext built during createContext
		// carries the sea_push_counter value from before this increment. updateDataSource then
		// saves the new value.
		state.getStatus().running();
		ds.incrSeaPushCounter();
		cm.updateDataSource(ds.getCollection(), ds);

	}

	protected void defaultStopJob(CrawlId crawlId) throws Exception {

		log.info("Received Stop job request for crawlId {}", crawlId.toString());
		CrawlState state = jobStateMgr.get(crawlId);
		// An unknown id fails with code 234, the same code that defaultStartJob uses.
		if (state == null)
			throw new CvException(234, "Unknown job id: "+crawlId);
		// Only a RUNNING job is stopped. Any other state, including STARTING or STOPPING, is
		// logged and left unchanged.
		if (state.getStatus().getState() == CrawlStatus.JobState.RUNNING) {
			CamelDataSource ds = (CamelDataSource) state.getDataSource();
			// The context is found by the data source id. Counters are read after the context
			// stops, so they hold the totals at stop time, and STOPPED is reported last with those
			// counters set.
			CamelContext ctxt = this.getCamelClient().getContext(ds.getId());
			stopContext(ctxt);
			state.getStatus().setCounter(CrawlStatus.Counter.New, getSuccessDocuments(crawlId));
			state.getStatus().setCounter(CrawlStatus.Counter.Failed, getFailedDocuments(crawlId));

			state.getStatus().statusPoll(CrawlStatus.JobState.STOPPED, ds);

		} else {
			log.info("Current state [{}] is not running for crawlId {}", state.getStatus().getState().toString(),
					crawlId.toString());
		}

	}

	@Override
	public CrawlId defineJob(DataSource ds) throws Exception {

		return defaultDefineJob(ds);
	}

	protected abstract CamelClient getCamelClient();

	@Override
	public DataSourceFactory getDataSourceFactory() {
		return dsFactory;
	}

	public abstract Long getFailedDocuments(CrawlId crawlId);

	/**
	 * Returns the schema fields added to the core when the collection is
	 * created
	 * 
	 * @param ds
	 * @return
	 */
	protected abstract List<CvSchemaField> getSchemaFieldList(DataSource ds);

	public abstract Long getSuccessDocuments(CrawlId crawlId);

	/**
	 * Sets max_threads as the pool size of the default thread pool profile. Adds
	 * DataSourceID and CAMEL_CLIENT in custom property of camel context
	 * 
	 * @param ds
	 * @return
	 */
	protected CamelContext initializeContext(CamelDataSource ds) {

		try {

			CVDefaultCamelContext defaultContext = new CVDefaultCamelContext();
			// The pool size is set on the default profile before the context starts, so thread
			// pools that Camel later creates from that profile use it.
			setExecutorService(defaultContext, ds.getInt("max_threads"));
			// Global options hold strings, which is why the push counter is turned into text with
			// + "". Objects such as the id and the client go into the custom properties instead.
			defaultContext.getGlobalOptions().put(CamelDataSource.CONFIG, ds.getString(CamelDataSource.CONFIG));
			defaultContext.getCustomProperties().put(CamelConstants.DataSourceID, ds.getId());
			defaultContext.getCustomProperties().put(CamelConstants.CAMEL_CLIENT, getCamelClient());
			defaultContext.getGlobalOptions().put("sea_push_counter", ds.getSeaPushCounter() + "");
			defaultContext.getGlobalOptions().put("collection", ds.getCollection());
			return defaultContext;
		} catch (Exception e) {
			log.error("Exception while initializing context in Camel Crawler Controller ", e);
		}

		// Any exception is logged and null is returned, so callers must check the result before
		// using it.
		return null;
	}

	/**
	 * Both reset hooks do nothing in this controller.
	 */
	@Override
	public void reset(String coreName, DataSourceId dataSourceId) throws Exception {

	}

	@Override
	public void resetAll(String coreName) throws Exception {

	}

	public void sendDataToEndPoint(CamelContext defaultContext, String endPoint, Object body) {

		try {
			// Sends without waiting: asyncSend returns once the exchange is handed off, and a new
			// ProducerTemplate is created for each call. Exceptions thrown while building or
			// sending are logged, not rethrown.
			Exchange exch = ExchangeBuilder.anExchange(defaultContext).withBody(body).build();
			ProducerTemplate producer = defaultContext.createProducerTemplate();
			producer.asyncSend(endPoint, exch);

		} catch (Exception e) {
			log.error("Error occured " + StackTraceUtil.getStackTrace(e));
		}
	}

	public void setExecutorService(CamelContext defaultContext, int threads) {

		// Changes the context's default thread pool profile in place.
		ExecutorServiceManager serviceManager = defaultContext.getExecutorServiceManager();
		ThreadPoolProfile defaultProfile = serviceManager.getDefaultThreadPoolProfile();
		defaultProfile.setPoolSize(threads);
	}

	protected boolean startContext(CamelContext defaultContext) {

		try {
			// A failure is logged and reported as false; the exception does not propagate, and the
			// same holds for stopContext.
			defaultContext.start();
		} catch (Exception e) {
			log.error("Exception while starting context in Camel Crawler Controller ", e);
			return false;
		}
		return true;

	}

	@Override
	public void startJob(CrawlId crawlId) throws Exception {

		// Passes no request parameters; both overloads end in defaultStartJob.
		startJob(crawlId, null);
	}

	@Override
	public void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception {

		defaultStartJob(crawlId);
	}

	protected boolean stopContext(CamelContext defaultContext) {

		try {
			defaultContext.stop();
		} catch (Exception e) {
			log.error("Exception while stopping context in Camel Crawler Controller ", e);
			return false;
		}
		return true;

	}

	@Override
	public void stopJob(CrawlId crawlId) throws Exception {

		defaultStopJob(crawlId);
	}

	// Updates the counters and finishes the job once the context has been idle for several polls
	public void updateCrawlStatus(CrawlId crawlId) {

		try {
			// A missing state or context throws here and is caught below, so one bad id only logs
			// an error.
			CamelCrawlState state = (CamelCrawlState) jobStateMgr.get(crawlId);
			state.getStatus().setCounter(CrawlStatus.Counter.New, getSuccessDocuments(crawlId));
			state.getStatus().setCounter(CrawlStatus.Counter.Failed, getFailedDocuments(crawlId));
			CamelDataSource ds = (CamelDataSource) state.getDataSource();
			Long dsId = ds.getId();

			// An empty browse() means no exchange is waiting in the context's async await manager.
			// The job finishes only on a poll that finds it empty while the idle count is above 4.
			// A busy poll resets the count, so the idle polls must come in a row.
			if (client.getContext(dsId).getAsyncProcessorAwaitManager().browse().size() == 0) {
				if (ds.getIdleCount() > 4) {
					ds.resetIdleCount();
					// FINISHED is reported before the context is stopped. After removeContext,
					// getContext returns null for this id.
					state.getStatus().statusPoll(CrawlStatus.JobState.FINISHED, ds);

					CamelContext ctxt = this.getCamelClient().getContext(dsId);
					stopContext(ctxt);
					this.getCamelClient().removeContext(dsId);
				} else {
					ds.incrementIdleCount();
				}
			} else {
				ds.resetIdleCount();
			}
		} catch (Exception e) {
			log.error("Exception while updating crawl status ", e);
		}
	}

	@Override
	public List<ErrorObj> Validate(String coreName, Map<String, Object> inputCollection) throws Exception {

		// Reports no validation result: returns null, not an empty list.
		return null;
	}

}
