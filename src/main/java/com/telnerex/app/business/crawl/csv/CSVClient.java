/*
 * Pushes CSV content from a datasource into a Solr core through the in-process "/cvcsvupdate"
 * request handler and tracks each push by a token kept per datasource id. runCrawl checks the
 * datasource and calls run. run builds CSV loader parameters from the datasource settings,
 * attaches the content streams, sends a "start" request and stores the token the handler returns
 * in the static map. doOperation later sends follow-up operations for the same datasource with
 * that token and copies counts into a CrawlStatus. It fails with EXCEPTION when no token is
 * registered, so run or setClient must come first. deleteDocs and doSoftCommit hand cleanup and
 * commit to CrawlerUtils.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.app.utils.LogUtil;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.HttpUtil;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.SchemaFields;
import com.telnerex.solr.util.XmlCommonUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.core.SolrCore;
import org.apache.solr.handler.loader.CvThreadedCSVLoader;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.SolrQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CSVClient {
	private static transient Logger log = LoggerFactory.getLogger(CSVClient.class);

	/**
	 * Returns null when no token is registered for dsId. The map is only created by the
	 * constructor, so at least one CSVClient must exist before this static method is called.
	 */
	public static String getToken(Long dsId) {
		String token = null;
		if (executingClient.containsKey(dsId)) {
			token = executingClient.get(dsId);			
		}

		return token;
	}

	
	// Token per datasource id, shared by all clients
	static Map<Long, String> executingClient = null;
	boolean useCustomCSVLoader = false;

	/**
	 * Set only through setResponse; run and doOperation build their own local responses and leave
	 * this field unchanged.
	 */
	private SolrQueryResponse response;

	/**
	 * Assigned by run from the datasource just before the parameter guard, which rejects values of
	 * zero or below.
	 */
	private Long dsId;
	/**
	 * run uses this field for its request and closes it in its finally block; doOperation declares
	 * a local variable of the same name instead.
	 */
	LocalSolrQueryRequest request = null;
	private CvCoreContainer cores;
	private CvConfig config;

	public CSVClient(CvConfig config, CvCoreContainer cores) {
		this.config = config;
		this.cores = cores;
		// The first CSVClient creates the shared static map and later ones keep it, so tokens
		// registered through any instance stay visible to getToken, isClientExists and doOperation.
		synchronized (CSVClient.class) {
			if (executingClient == null) {
				executingClient = new Hashtable<Long, String>();
			}
		}
	}
	
	/**
	 * Deletes this datasource's documents whose sea_push_counter differs from the previous
	 * counter. For example, previous counter 7 and id 12 give "
	 * (-(sea_push_counter:(7)) AND data_source:(12)) ".
	 */
	public synchronized void deleteDocs(CSVDataSource ds) {
		String query = String.format(" (-(%s:(%s)) AND %s:(%d)) ", "sea_push_counter",
				ds.getPrevSeaPushCounter(), "data_source", ds.getId());
		CrawlerUtils.deleteDocsByQuery(ds.getCollection(), query);
	}

	/**
	 * Sends operationType together with the registered token to "/cvcsvupdate" on the datasource's
	 * core. The result is built from the jobState, errorMsg and crawlerrors values the handler
	 * puts into the response, and any thrown exception becomes EXCEPTION with its message.
	 */
	public CSVJobStatus doOperation(CSVDataSource ds, CrawlStatus crawlStatus, String operationType) {

		String function = "CSVClient:" + operationType;
		CSVJobStatus jobStatus = new CSVJobStatus();

		SolrCore core = null;
		LocalSolrQueryRequest request = null;
		try {
			String token = getToken(ds.getId());
			// With no token the core is never opened, and the method returns an EXCEPTION status
			// carrying an explanatory message.
			if (token == null) {
				jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
				jobStatus.errorMsg = String.format(
						"No token associated with dsID for operation { %s } . Setting state Exception for dsID { %s }",
						operationType, ds.getId().toString());
			} else {
				ModifiableSolrParams params = new ModifiableSolrParams();
				params.add("operation_type", operationType);
				params.add("use_custom_update_handler", "true");
				params.add("token", token);
				// Uses the same "#" comment prefix that run uses as its default.
				params.add("commentStart", "#");

				core = cores.getCore(ds.getCollection());
				SolrRequestHandler handler = core.getRequestHandler("/cvcsvupdate");

				// Returning here still runs the finally block, so the core taken above is closed.
				if (handler == null) {
					log.info("SolrRequestHandler could not be found for handler name {}", "/update");

					jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
					jobStatus.errorMsg = "SolrRequestHandler could not be found";
					return jobStatus;
				}

				SolrQueryResponse response = new SolrQueryResponse();
				request = new LocalSolrQueryRequest(core, params);
				handler.handleRequest(request, response);

				// jobState is expected in every response; if it is null, the equals call below
				// throws and the catch turns the result into EXCEPTION.
				String jobState = (String) response.getValues().get("jobState");
				String errorMsg = (String) response.getValues().get("errorMsg");
				Map<String, List<String>> errorDetailsMap = (Map<String, List<String>>) response.getValues()
						.get("crawlerrors");

				if (!jobState.equals(CrawlStatus.JobState.EXCEPTION.toString())) {
					// new and total counts are taken from a count query on
					// the core rather than from the returned count
					long count = Long.parseLong(response.getValues().get("count").toString());
					long failed = Long.parseLong(response.getValues().get("failed").toString());
					// Counts this datasource's documents that carry the previous push counter; for
					// example, id 12 and previous counter 7 give the queries "data_source:12" and
					// "sea_push_counter:7".
					long num_found = DSStatusResource.getCoreCount(ds.getCollection(), "data_source:" + ds.getId(),
							"sea_push_counter:" + ds.getPrevSeaPushCounter());

					if (crawlStatus != null) {

						// New and Total both take num_found, while the handler's own count is only
						// logged.
						crawlStatus.setCounter(CrawlStatus.Counter.New, num_found);
						crawlStatus.setCounter(CrawlStatus.Counter.Failed, failed);
						crawlStatus.setCounter(CrawlStatus.Counter.Total, num_found);
						if (errorDetailsMap != null && errorDetailsMap.size() > 0) {
							crawlStatus.setMessage(errorDetailsMap.toString());
						}
						// Found comes from a second count on the whole collection, passing null
						// instead of a filter.
						long found = DSStatusResource.getCoreCount(ds.getCollection(), null);
						crawlStatus.setCounter(CrawlStatus.Counter.Found, found);
					}
					log.info(
							"counters returned [ new : {} ] [ failed : {} ] [ total : {} ] [ processed : {} ] from solr server ",
							num_found, failed, num_found, count);
				}

				log.info("operation  {}  returned  {}  from solr server ", operationType, jobState);

				// valueOf throws for a name that is not a JobState constant, and the catch below
				// then reports EXCEPTION.
				jobStatus.jobState = CrawlStatus.JobState.valueOf(jobState);
				jobStatus.errorMsg = errorMsg;
			}
		} catch (Exception e) {
			jobStatus.errorMsg = StackTraceUtil.getErrorMessage(e);
			jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
			log.error(function, e);
			return jobStatus;
		}

		finally {
			// The request is closed before the core it was created on; this also runs after the
			// early returns above.
			if (request != null)
				request.close();
			if (core != null)
				core.close();
		}

		return jobStatus;
	}
	/**
	 * Synchronized on this instance, so commits issued through the same client never overlap.
	 */
	public synchronized void doSoftCommit(CSVDataSource ds) {
		CrawlerUtils.doSoftCommit(ds.getCollection(), ds.getId());
	}

	public SolrQueryResponse getResponse() {
		return response;
	}

	/**
	 * True once run or setClient has stored a token for dsId.
	 */
	public synchronized boolean isClientExists(Long dsId) {
		return executingClient.containsKey(dsId);
	}

	/**
	 * Writes its outcome into the jobStatus passed in rather than returning one. Every path sets
	 * jobState, and errors from validation or fetching land in the outer catch.
	 */
	public void run(CSVJobStatus jobStatus, CSVDataSource ds) {
		try {

			//collection is needed for the corresponding core to 
			//update the CSV document
			CSVDataSourceValidator dsVAlidator = new CSVDataSourceValidator(config, ds);
			dsVAlidator.validateBasicInputs(cores, ds.getCollection() ,true);
			
			// A null or empty stream list skips the push entirely and reports error code 181.
			ArrayList<ContentStream> streams = ds.fetchContentStream();
			if (streams != null && streams.size() > 0) {
				ModifiableSolrParams params = new ModifiableSolrParams();

				String fieldNames = ds.getUpdatedFieldNames();
				String seperator = ds.getString("separator");
				String skip = ds.getString("skip");
				boolean isHeaderPresent = ds.getBoolean("header", false);
				boolean doTrim = ds.getBoolean("trim", false);
				int skipLines = ds.getInt("skipLines");
				String encapsulator = ds.getString("encapsulator");
				boolean splitField = ds.getBoolean("split", false);
				String escape = ds.getString("escape");
				String comment = ds.getString("commentStart");
				String stopCrawlOnException = ds.getString("stop_on_exception");

				dsId = ds.getId();
				String collection = ds.getCollection();

				// header=true is sent when either "header" or "assume_header" is set; otherwise no
				// header parameter is added.
				if (isHeaderPresent) {
					params.add("header", Boolean.toString(isHeaderPresent));
				} else if (ds.getBoolean("assume_header", false)) {
					params.add("header", Boolean.toString(true));
				}
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(fieldNames)) {
					params.add("fieldnames", fieldNames);
				}
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(skip)) {
					params.add("skip", skip);
				}
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(seperator)) {
					// The separator is HTML-unescaped before getSeparator sees it, so an entity
					// such as &lt; arrives as <.
					params.add("separator", CSVDataSourceValidator.getSeparator(StringEscapeUtils.unescapeHtml(seperator)));
				}

				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(escape)) {
					params.add("escape", StringEscapeUtils.unescapeHtml(escape));
				}
				// commentStart falls back to "#" and stop_on_exception to "false" when the
				// datasource leaves them blank.
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(comment)) {
					params.add("commentStart", StringEscapeUtils.unescapeHtml(comment));
				} else {
					params.add("commentStart", "#");
				}

				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(stopCrawlOnException)) {
					params.add("stop_on_exception", StringEscapeUtils.unescapeHtml(stopCrawlOnException));
				} else {
					params.add("stop_on_exception", "false");
				}

				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(encapsulator)) {
					params.add("encapsulator", StringEscapeUtils.unescapeHtml(encapsulator));
				}

				if (splitField) {
					params.add("split", Boolean.toString(true));
				}
				// skipLines is only sent when positive, so 0 or a negative value means that no
				// lines are skipped.
				if (skipLines > 0) {
					params.add("skipLines", Integer.toString(skipLines));
				}
				if (doTrim) {
					params.add("trim", Boolean.toString(true));
				}

				params.add("fm.ds", ds.getId().toString());

				// Stamps every pushed document with the current push counter; deleteDocs and
				// doOperation's count query filter on this field.
				params.add("literal.sea_push_counter", "" + ds.getSeaPushCounter());
				params.add("stream.contentType", "application/csv");
				params.add("update.contentType", "application/cvcsvupdate");
				params.add("update.chain", "cv-update-chain");
				params.add("operation_type", "start");
				params.add("use_custom_update_handler", "true");
				params.add("threaded", Boolean.toString(true));

				// cv.copy.keyColumn=contentid to copy the keyColumn details to
				// contentid so that updates
				// on the same can be written

				String jsonParam = ds.getLookupParamString();
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(jsonParam)) {
					params.add("lookupparams", jsonParam);
				}

				String primaryKey = ds.getPrimaryKey();
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(primaryKey)) {
					// The key column name is trimmed; for example, a primary key " sku " yields
					// the parameter "cv.copy.sku" with value "contentid".
					params.add("cv.copy." + primaryKey.trim(), "contentid");
				}

				// Committing after the load is on unless the datasource sets commit_on_finish to
				// false.
				boolean commit = ds.getBoolean("commit_on_finish", true);
				params.add("commit", Boolean.toString(commit));
				// params and streams cannot be null at this point, so in practice the guard checks
				// the core container, the collection name and a positive dsId.
				if (!(cores == null || params == null || streams == null
						|| CvSolrCommonUtils.StringNullOrWhiteSpace(collection) || dsId <= 0)) {
					
					SolrCore core = null;
					
					try {
						core = cores.getCore(collection);
						request = new LocalSolrQueryRequest(core, params);
						if (streams != null && streams.size() > 0) {
							request.setContentStreams(streams);
						}
						SolrRequestHandler handler = core.getRequestHandler("/cvcsvupdate");
						// When the core lacks the handler, a requestHandler element with an
						// update.chain default is appended under /config in solrconfig and saved,
						// and the core is reloaded. The old request and core are then closed and
						// reopened so that they refer to the reloaded core.
						if (handler == null) {
							log.info("handler {} not found in solrConfig, Adding the handler and reloading core ",
									"/cvcsvupdate");
							//Adding the configuration and reloading the core
							
							
							SchemaFields schemaConf = new SchemaFields(this.config, cores, collection);
							Document solrConfigDoc = schemaConf.getConfigDoc();
							Node config = XmlCommonUtils.getNode("/config", solrConfigDoc);
							Element fieldElement = solrConfigDoc.createElement("requestHandler");
							fieldElement.setAttribute("class", "solr.CvUpdateRequestHandler");
							fieldElement.setAttribute("name", "/cvcsvupdate");
							Element updateChainElement = solrConfigDoc.createElement("str");
							updateChainElement.setAttribute("name", "update.chain");
							updateChainElement.setTextContent("cv-update-chain");
							Element defaultsElement = solrConfigDoc.createElement("lst");
							defaultsElement.appendChild(updateChainElement);						
							defaultsElement.setAttribute("name", "defaults");
							fieldElement.appendChild(defaultsElement);							
							config.appendChild(fieldElement);
							XmlCommonUtils.saveXML(solrConfigDoc, schemaConf.getSolrConfigFilePath());
							
							log.info("closing core {}",collection);

							CoreCollections.reloadCore(cores, collection);
							request.close();
							core.close();
							core= cores.getCore(collection);
							request = new LocalSolrQueryRequest(core, params);
							if (streams != null && streams.size() > 0) {
								request.setContentStreams(streams);
							}
							// Up to 5 attempts, each after a 2 second sleep, so the wait is at
							// most about 10 seconds. The loop stops early once the ping succeeds
							// and the reopened core exposes the handler.
							int retry = 5;
							boolean val = false;
							log.info("sleeping now to allow core {} to reload ",collection);
							while(retry > 0){
								Thread.sleep(2000);
								val = HttpUtil
										.pingCheck(CommonUtils.getSolrUrl() + "/" + collection +
												"/admin/ping");
								if(val){
									handler = core.getRequestHandler("/cvcsvupdate");
									if(handler != null)
										break;
								}
								else{
									log.info("core {} is not up yet retrying...",collection);
								}
								retry--;
							}
							// If the last ping failed or the handler is still missing, the push is
							// abandoned as EXCEPTION; the finally block still closes the request
							// and core.
							if(!val || handler == null){
								jobStatus.errorMsg = "No handler/cvcsvupdate registered..";
								jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
								log.error(jobStatus.errorMsg);
								return;
							}
							
							 
						}
						SolrQueryResponse response = new SolrQueryResponse();
						// registering the client as being started
						jobStatus.jobState = CrawlStatus.JobState.RUNNING;
						handler.handleRequest(request, response);
						String token = (String) response.getValues().get("token");
						log.info("Response token from solr server {}", token);
						// The token is stored only when the handler returns one; without it, later
						// doOperation calls for this datasource fail.
						if (token != null)

							executingClient.put(dsId, token);
						String jobState = (String) response.getValues().get("jobState");

						if (response != null) {

							// Without a response exception, jobState stays RUNNING whatever loader
							// status came back, because it was set before the call.
							if (response.getException() == null) {
								jobStatus.errorMsg = "No error returned, considering success";
								log.info(jobStatus.errorMsg);
								if (CvThreadedCSVLoader.loaderStatus.RUNNING.toString().equals(jobState)) {

									jobStatus.jobState = CrawlStatus.JobState.RUNNING;
								}

							}
							else {
								if (response.getException() != null) {
									jobStatus.errorMsg = "Handler returned exception{Solr Side} : "
											+ response.getException().getMessage();
									log.warn(jobStatus.errorMsg);
								}
								// When the handler reports RequestErrors, their list replaces the
								// exception message in errorMsg.
								List<String> errors = (List<String>) response.getValues().get("RequestErrors");
								if (errors != null && errors.size() > 0) {
									jobStatus.errorMsg =
											"CV custom handler exception {Solr Side}: " + errors.toString();
								}
								jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
							}

						}

						log.info(" Response [{}] for request [{}]", LogUtil.getString(response),
								LogUtil.getString(request));
					} catch (Exception e) {
						jobStatus.errorMsg = StackTraceUtil.getErrorMessage(e);
						jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
						log.error("Error during CSVpush{Data Cube Side}" ,e);
						return;
					}

					finally {
						if (request != null)
							request.close();
						if (core != null)
							core.close();
					}
					return;
				}
				else {
					jobStatus.errorMsg = "Invalid input params to perform CSV push operation";
					jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
					log.error(jobStatus.errorMsg);
					return;
				}

			} else {
				jobStatus.errorCode = 181;
				jobStatus.errorMsg = "Invalid contentStream information for datasource " + ds.getId().toString();
				jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
				log.info(jobStatus.errorMsg);
				return;
			}

		} catch (Exception e1) {
			// A CvException keeps its own error code and message; any other exception gets only a
			// message and leaves errorCode untouched.
			if (e1 instanceof CvException) {
				CvException e = (CvException) e1;
				jobStatus.errorMsg = e.getErrorMessage();
				jobStatus.errorCode = e.getErrorCode();
				jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
				log.error("Error during CSVpush{Data cube side}. {}" , jobStatus.errorMsg);
			}
			else {

				jobStatus.errorMsg = StackTraceUtil.getErrorMessage(e1);
				jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
				log.error("Error during CSVpush{Data cube side}. {}" , StackTraceUtil.getBriefErrorDetail(e1));
			}

			return;
		}
	}

	/**
	 * Rejects a null datasource or an id of zero or below before run. Any exception that escapes
	 * run is turned into an EXCEPTION status as well.
	 */
	public CSVJobStatus runCrawl(CSVDataSource ds) {
		CSVJobStatus jobStatus = new CSVJobStatus();
		try {

			if(ds == null || ds.getId() <= 0){
				jobStatus.errorMsg = "Invalid datasource information";
				jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
				log.info(jobStatus.errorMsg);
				return jobStatus;
			}
			run(jobStatus, ds);
		} catch (Exception e1) {
			jobStatus.errorMsg = StackTraceUtil.getErrorMessage(e1);
			jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
			log.error("Error during CSVpush. {}" , StackTraceUtil.getBriefErrorDetail(e1));
		}
		return jobStatus;
	}

	/**
	 * Registers a token directly, which lets doOperation run for dsId without an earlier call to
	 * run.
	 */
	public void setClient(Long dsId, String token) {
		executingClient.put(dsId, token);

	}

	public void setResponse(SolrQueryResponse response) {
		this.response = response;
	}
}
