/*
 * Serves JSON endpoints under /dsstatus that report a data source's crawl state and indexed
 * document count, answer job-history lookups, and write status records into Solr. Status requests
 * go through getStatus, which looks up the data source via the collection manager, checks its
 * core, and picks its crawler controller. It then asks getCrawlStatus for live or last-recorded
 * state, converts it with populateDSStatus, and replaces the count with a Solr row count from
 * getDSCount. Counting uses one lazily created CvSolrClient held in a static field and shared by
 * all instances and the static helpers. Every endpoint returns HTTP 200 and carries success or an
 * error code inside the SEARestResp body.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.DSStatus;
import com.telnerex.app.business.api.DataSourceHistoryManager;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.datasource.DataSourceSolrBase;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.util.StringUtils;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Path("/dsstatus")
public class DSStatusResource extends BaseResource {

	private static Logger log = LoggerFactory.getLogger(DSStatusResource.class);
	/**
	 * Shared by every caller of the static helpers; volatile so that the double-checked creation
	 * in getSolrClient publishes a fully built client to other threads.
	 */
	private static volatile CvSolrClient solrClient =null;
	private CollectionManager collectionManager;
	private CrawlerControllerRegistry crawlerControllerFactory;
	/**
	 * Guaranteed non-null after construction, because the constructor rejects a null container.
	 */
	private CvCoreContainer cores;
	
	/**
	 * Injected into the field after the constructor runs, so it cannot be used from the
	 * constructor; getCrawlStatus and the job-history endpoints read it.
	 */
	@Inject  private DataSourceHistoryManager dataSourceHistoryManager;
	
	/**
	 * Counts every document that matches the optional filter; for example getCoreCount("c",
	 * "type:x") sends q=*:* with fq=type:x to core c.
	 */
	public static long getCoreCount(String coreName, String additionalFQ) {
		return getCoreCount(coreName, additionalFQ,"*:*");
	}
	
	/**
	 * Returns only numFound: rows=0 means Solr returns no documents, just the total. Any failure
	 * is logged and yields 0, so callers cannot tell an error from an empty core.
	 */
	public static long getCoreCount(String coreName, String additionalFQ, String query)
	{
		long totalCount =0;
		
		try
		{
			ModifiableSolrParams params = new ModifiableSolrParams();
			params.set("q",query );
			params.set("start","0");
			params.set("rows","0");
			String fq = "";
			
			// A null or blank filter adds no fq, so the query runs unfiltered.
			if(!CvSolrCommonUtils.StringNullOrWhiteSpace(additionalFQ))
			{
				fq=additionalFQ;
				params.set("fq", fq.trim());
			}
			
			// Every query goes through the one shared client, which is told the core name on each
			// call.
			QueryResponse response = getSolrClient().query(coreName, params);
			SolrDocumentList results = response.getResults();
			totalCount = results.getNumFound();
			log.debug("Count {} for corename {}", totalCount, coreName);
			
		}
		catch(Exception e)
		{
			log.warn("getCoreCount", e);
		}
		
		return totalCount;
	}
	
	/**
	 * Unlike getCoreCount, a failure here is rethrown as a RuntimeException, so request handlers
	 * abort and report error code 1 instead of a zero count.
	 */
	public static long getDSCount(String coreName, long datasourceId,
			boolean ignoreDataSourceId, String additionalFQ) {
		long totalCount =0;
		
		try
		{
			ModifiableSolrParams params = new ModifiableSolrParams();
			String query = "*:*";
			params.set("q",query );
			params.set("start","0");
			params.set("rows","0");
			String fq = "";
			
			if(!CvSolrCommonUtils.StringNullOrWhiteSpace(additionalFQ))
			{
				fq=additionalFQ;
			}
				
			
			
			if(!ignoreDataSourceId)
			{
				// Appends the data source clause and adds AND only when a filter already exists.
				// With no filter and id 7 this builds "   data_source:7", which is trimmed to
				// "data_source:7"; with filter "type:x" it becomes "type:x  AND  data_source:7"
				// after trimming.
				fq=String.format(" %s %s %s:%d", fq, (CvSolrCommonUtils.StringNullOrWhiteSpace(fq) ? "" : " AND "), "data_source", datasourceId);
			}
			
			// The filter is empty here only when ignoreDataSourceId is true and no extra filter
			// was given, which means a count of the whole core.
			if(!CvSolrCommonUtils.StringNullOrWhiteSpace(fq))
			{
				params.set("fq", fq.trim());
			}
			
			QueryResponse response = getSolrClient().query(coreName, params);
			SolrDocumentList results = response.getResults();
			totalCount = results.getNumFound();
			log.debug("Count {} for corename {}", totalCount, coreName);
			
		}
		catch(Exception e)
		{
			log.warn("getcore", e);
			throw new RuntimeException("Failed to get count for core " + coreName, e);
		}
		
		return totalCount;
	}
	
	public static long getDSCount(String coreName, long datasourceId, CvCoreContainer corecontainer) {
		return getDSCount(coreName, datasourceId, corecontainer, false);
	}
	
	/**
	 * Delegates to the Solr-query overload with no extra filter; passing ignoreDataSourceId true
	 * counts the whole core.
	 */
	public static long getDSCount(String coreName, long datasourceId, CvCoreContainer corecontainer, boolean ignoreDataSourceId) {
		return getDSCount(coreName, datasourceId, ignoreDataSourceId, null);
	}
		
	/**
	 * Double-checked locking: the unsynchronized read keeps the common path free of locks, and the
	 * second check inside the lock stops two threads that both saw null from each creating a
	 * client.
	 */
	public static CvSolrClient getSolrClient() {
		
		if(solrClient == null)
		{
			synchronized (DSStatusResource.class) { // Only one can be create client at a time
				if(solrClient == null)
				{
					solrClient = new CvSolrClient();
				}			
			}
		}
		
		return solrClient;
	}

	/**
	 * Copies a crawl status into the response bean. Start or end times of zero or less mean not
	 * started or not finished and stay null instead of being formatted. hasError is set false even
	 * though the status's error code and message are copied into the error object. The Found
	 * counter fills count, which getStatus later overwrites with a Solr count.
	 */
	public static DSStatus populateDSStatus(CrawlStatus status, long dsId, String datasourceName) {
		DSStatus dsStatus = new DSStatus();
		long stTime = status.getStartTime();
		long endTime = status.getEndTime();
		String stTimeStr = null;
		String endTimeStr = null;
		if (stTime > 0L) {
			stTimeStr = StringUtils.formatDate(stTime);
		}

		if (endTime > 0L) {
			endTimeStr = StringUtils.formatDate(endTime);
		}
		
		dsStatus.setJobId(status.getJobId());
		dsStatus.setCrawlStartUTC(stTimeStr);
		dsStatus.setCrawlState(status.getState());
		dsStatus.setCrawlStopUTC(endTimeStr);
		dsStatus.setDatasourceName(datasourceName);
		dsStatus.hasError = false;		
		dsStatus.setError(new ErrorObj(status.getErrorCode(), status.getMessage()));
		dsStatus.setDsId(dsId);
		dsStatus.setNumAdded(status.getCounter(CrawlStatus.Counter.New));
		dsStatus.setNumFailed(status.getCounter(CrawlStatus.Counter.Failed));
		dsStatus.setNumDenied(status.getCounter(CrawlStatus.Counter.Access_Denied));
		dsStatus.setCount(status.getCounter(CrawlStatus.Counter.Found));

		return dsStatus;
	}
	

	@Inject
	public DSStatusResource(CollectionManager collectionMgr, CrawlerControllerRegistry crawlerControllerFactory, CvCoreContainer cores) {
		this.collectionManager = collectionMgr;
		this.crawlerControllerFactory = crawlerControllerFactory;
		this.cores = cores;
		
		// Failing fast here lets every request method use cores without a null check; the error
		// code is 14.
		if(this.cores == null)
		{
			throw new CvCustomException(14, "core container is null");
		}
		
	}
	
	 /**
	  * Closes the shared static client and clears the field, so a later getSolrClient call builds
	  * a new one; a close failure is ignored.
	  */
	 @Override
	 protected void finalize() throws Throwable {
		 
		 if (getSolrClient() != null) 
		 {
			 try 
			 {
				 solrClient.close();
				 solrClient=null;
			 } catch (IOException e) 
			 {
			 }
		 }
		 
		 super.finalize();
	 }
		
	/**
	 * Finds the status in three steps: the controller's live status for this data source,
	 * otherwise the newest history record (the lookup asks for 1), otherwise a fresh CrawlStatus
	 * built from the data source's id and display name. The registry is used only when no
	 * controller is passed; getStatus passes its own controller and a null registry. With neither,
	 * the result is null.
	 */
	public CrawlStatus getCrawlStatus(CrawlerController crawlerController, DataSource ds, CrawlerControllerRegistry crawlerControllerFactory) {
		CrawlStatus status = null;
		
		if (crawlerController == null && crawlerControllerFactory != null) {
			crawlerController = crawlerControllerFactory.get(ds.getCrawlerType());
		}

		if (crawlerController != null) {
			status = crawlerController.getStatus(new CrawlId(ds.getDataSourceId())); 
			
			if(status == null) {
				List<Map<String, Object>> historyList = dataSourceHistoryManager.getHistory(ds, 1);
				
				if(historyList != null && !historyList.isEmpty()) {
					status = CrawlStatus.fromMap(historyList.get(0));
				} else {
					status = new CrawlStatus(new CrawlId(ds.getDataSourceId()), ds.getDataSourceId(), ds.getDisplayName());
				}
			}
		}
		
		return status;
	}

	
	/**
	 * Takes repeated dsId form fields. An empty list is rejected with code 13, and a repeated id
	 * just overwrites the same map key. An exception for any one id, such as a failed Solr count,
	 * discards the whole map and returns code 1.
	 */
	@POST
	public Response getDSStatus(@FormParam("dsId") List<Long> dsIds) {

		SEARestResp response = null;
		try {
			HashMap<Long, DSStatus> dsStatusMap = new HashMap<Long, DSStatus>();
			if (dsIds != null && dsIds.isEmpty()) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
						"Input datasourceIds are empty");
			} else {
				for (long dsId : dsIds) {
					DSStatus dsStatus = getStatus(dsId);
					dsStatusMap.put(dsId, dsStatus);
				}

				response = new SEARestResp(dsStatusMap);
			}

		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while get status. {}", StackTraceUtil.getBriefErrorDetail(e));
		}

		return Response.status(200).entity(response).build();
	}

	/**
	 * Returns the total document count of each named collection, keyed by name; the -1 id is never
	 * applied because ignoreDataSourceId is true. A RuntimeException from one collection's count
	 * escapes the lambda and fails the whole request with code 1.
	 */
	@POST
	@Path("/byCollection")
	public Response getDSStatusByCollection(@FormParam("collection") List<String> collections) {

		SEARestResp response = null;
		HashMap<String, DSStatus> dsStatusMap = new HashMap<String, DSStatus>();
		try {

			if (collections == null) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
						"Invalid collections input");
			} else {

				collections.forEach(collection -> {
					DSStatus dsStatus = new DSStatus();
					dsStatus.setCount(DSStatusResource.getDSCount(collection, -1, true, null));
					dsStatusMap.put(collection, dsStatus);
				});

				response = new SEARestResp(dsStatusMap);
			}

		} catch (Exception ex) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(ex));
			log.warn("Exception while get status. {}", StackTraceUtil.getBriefErrorDetail(ex));

		}

		return Response.status(200).entity(response).build();
	}
	
	/**
	 * Checks that the history record for jobId belongs to dsId, comparing both as strings and
	 * ignoring case. It then returns the data source's current status from getStatus, not the
	 * job's own history record.
	 */
	@GET
	@Path("/{jobId}")
	public Response getDSStatusByJobId(@QueryParam("dsId") Long dsId, @PathParam("jobId") String jobId) {

		SEARestResp response = null;
		try {
			HashMap<Long, DSStatus> dsStatusMap = new HashMap<Long, DSStatus>();
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(jobId) && dsId != null) {
				Map<String, Object> info = dataSourceHistoryManager.getHistoryByJobId(jobId);
				if(info != null && info.containsKey("datasourceId") && info.get("datasourceId").toString().equalsIgnoreCase(dsId.toString())) {
					DSStatus dsStatus = getStatus(dsId);
					dsStatusMap.put(dsId, dsStatus);
					response = new SEARestResp(dsStatusMap);
				} else {
					response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
							"Failed to fetch information for jobid " + jobId + " dsId " + dsId);	
				}
			} else {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
						"Input datasourceId or jobId is empty");
			}

		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while get status. {}", StackTraceUtil.getBriefErrorDetail(e));
		}

		return Response.status(200).entity(response).build();
	}
	
	/**
	 * Checks dsId, then jobId, then jobType, reports the first missing one with code 13, and
	 * returns the matching history maps as they are, without converting them.
	 */
	@GET
	@Path("/byJobIdJobType")
	public Response getDSStatusByJobIdJobType(@QueryParam("dsId") Long dsId, @QueryParam("jobId") String jobId, @QueryParam("jobType") String jobType) {

		SEARestResp response = null;
		try {
			if(dsId == null) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
							"Input dsId is null");
			} else if(CvSolrCommonUtils.StringNullOrWhiteSpace(jobId)) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
							"Input jobId is empty");
			} else if(CvSolrCommonUtils.StringNullOrWhiteSpace(jobType)) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
							"Input jobType is empty");
			} else {
				List<Map<String, Object>> infos = dataSourceHistoryManager.getHistoryByJobIdAndType(jobId, jobType);
				response = new SEARestResp(infos);
			}
		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while get status. {}", StackTraceUtil.getBriefErrorDetail(e));
		}

		return Response.status(200).entity(response).build();
	}

	/**
	 * Builds one entry of the status map. In a SolrCloud setup only the id is returned, with no
	 * counts or crawl state. Otherwise each failed check returns an error bean: an unknown data
	 * source gives code 47, a missing core code 3, and an unregistered crawler type code 235.
	 */
	private DSStatus getStatus(long dsId) {

		DSStatus dsStatus = new DSStatus();
		if (CommonUtils.isSolrCloudSetup()) {
			dsStatus.setDsId(dsId);
			dsStatus.hasError = false;
		} else {

			DataSource ds = collectionManager.getDataSource(dsId);

			if (ds == null ) {
				String msg = String.format("Input dsid [%d] doesnt exists", dsId);
				log.info(msg);
				dsStatus.setDsId(dsId);
				dsStatus.hasError = true;
				dsStatus.setError(new ErrorObj(47, msg));
			} else if (!isCoreExists(ds.getCollection()) ) {
				String msg = String.format("Input dsid %d doesnt have valid core %s", dsId, ds.getCollection());
				log.info(msg);
				dsStatus.setDsId(dsId);
				dsStatus.hasError = true;
				dsStatus.setError(new ErrorObj(3, msg));
			} else {

				CrawlerController crawlerController = crawlerControllerFactory.get(ds.getCrawlerType());
				if (crawlerController == null) {
					String msg = "Crawler controller '" + ds.getCrawlerType() + "' is not registered. Input datasource  " + dsId;
					log.info(msg);
					dsStatus.setDsId(dsId);
					dsStatus.hasError = true;
					dsStatus.setError(new ErrorObj(235, msg));
				} else {

					// The controller is already known here, so no registry is passed.
					CrawlStatus status = getCrawlStatus(crawlerController, ds, null);
					dsStatus = populateDSStatus(status, dsId, ds.getDisplayName());

					// Blank data sources count the whole collection; other types count only
					// documents whose data_source field equals ds.getId().
					if (DataSource.Type.blank.name().equals(ds.getType())) {
						dsStatus.setCount(DSStatusResource.getDSCount(ds.getCollection(), ds.getId(), true, null));
					} else {
						// Get the core and do the search and count
						dsStatus.setCount(DSStatusResource.getDSCount(ds.getCollection(), ds.getId(), cores));
					}
				}
			}
		}

		return dsStatus;
	}
	
	private  boolean isCoreExists(String coreName)
	{
		return CoreCollections.isCoreExists(cores, coreName);
	}
	
	/**
	 * Turns a client-supplied JSON object into a datasourceHistory Solr document. Missing fields
	 * get defaults: datasourceId from the path, docType datasourceHistory, and datasourceType from
	 * the data source.
	 */
	private SEARestResp populateStatus(Long dsId, String jsonData) throws Exception {

		SEARestResp resp = null;

		DataSource ds = collectionManager.getDataSource(dsId);
		if (ds == null) {
			String msg = String.format("Input dsid [%d] doesnt exists", dsId);
			resp = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 47,
					msg);			
		} else {

			Gson gson = new Gson();
			Map<String,Object> map = new HashMap<String, Object>();
			// Parsed into a raw map type, so Gson picks the value types; each key later becomes a
			// Solr field name.
			Map<String,Object> inputData = gson.fromJson(jsonData, map.getClass());
			
			if(!inputData.containsKey("datasourceId"))
			{
				inputData.put("datasourceId", dsId);
			}
			
			// When contentid is absent it is built from job_id: job_id j1 and dsId 5 give
			// "j1_5_datasourceHistory". With neither field present, code 541 is returned with
			// status BAD_REQUEST.
			if(!inputData.containsKey("contentid"))
			{
				if(!inputData.containsKey("job_id"))
				{
					return new SEARestResp(Response.Status.BAD_REQUEST, 541, "Unique contentid/jobId field with respect to crawl is required");
				}
				
				String contentId=String.format("%s_%s_%s", inputData.get("job_id"), dsId, "datasourceHistory");				
				inputData.put("contentid", contentId);
			}
			
			if(!inputData.containsKey("docType"))
			{
				inputData.put("docType", "datasourceHistory");
			}
			
			if(!inputData.containsKey("datasourceType"))
			{
				inputData.put("datasourceType", ds.getType());
			}
			
			SolrInputDocument doc = new SolrInputDocument();
			inputData.forEach((Key, Value)
					-> doc.addField(Key, Value)
				);

			// A false result still returns status OK but with code 541, so callers must check the
			// code and not only the status.
			Boolean success = DataSourceSolrBase.update(doc);
			
			if(success)
			{
				resp = new SEARestResp(Response.Status.OK, 0, "Datasource status populated successfully");
				log.info(String.format("Datasource status populated successfully for dsId [%d]", dsId));
			}
			else
			{
				resp = new SEARestResp(Response.Status.OK, 541, "Error in updating the status to Solr");
				log.error(String.format("Error in updating the status to Solr for dsId [%d]", dsId));
			}
		}

		return resp;
	}

	/**
	 * A null or zero dsId is rejected with code 13 before any lookup; the raw request body is
	 * passed on as JSON text.
	 */
	@POST
	@Path("/setstatus/{dsId}")
	public Response setStatus(@PathParam("dsId") Long dsId, String jsonData) {

		SEARestResp response = null;

		try {
			if (dsId != null && dsId != 0) {
				response = populateStatus(dsId, jsonData);
			} else {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 13,
						"Input datasourceId is empty");
			}

		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.error("Exception while populating status. {}", StackTraceUtil.getBriefErrorDetail(e));
		}

		return Response.status(200).entity(response).build();
	}
	
}
