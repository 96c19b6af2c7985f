/*
 * Exposes REST endpoints under /datasource that act on one data source or collection: deleting
 * indexed documents by query through a short-lived CvSolrClient, streaming the file-system
 * crawler's generated ini file or the crawler executable as downloads, handing out and advancing a
 * per-data-source push counter, and storing an ediscovery property parsed from a JSON body. Data
 * sources are looked up, and saved back where changed, through the injected CollectionManager.
 * Every endpoint that returns a JSON body answers HTTP 200 and carries the real outcome (status,
 * numeric error code, message) inside an SEARestResp entity, so callers must read the body rather
 * than the HTTP status.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.fs.FSDataSource;
import com.telnerex.app.business.crawl.fs.FSIniFile;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ( "/datasource" )
@Produces ( MediaType.APPLICATION_JSON )
@Singleton
public class DataSourceUtilResource extends BaseResource {
	
	private static final Logger log = LoggerFactory.getLogger(DataSourceUtilResource.class);
	private CollectionManager collectionManager;		
	private CvCoreContainer coreContainer;
	String dir = CvSolrConstants.CV_APP_HOME;
	// Built once per instance from CV_APP_HOME, giving <home>/Crawlers/Fscrawler.exe; whether the
	// file exists is not checked here.
	private String crawlerPath = dir + File.separator + "Crawlers" + File.separator + "Fscrawler.exe";
	
	@Inject
	public DataSourceUtilResource(CollectionManager collectionMgr, CvCoreContainer cores) {
		this.collectionManager = collectionMgr;
		this.coreContainer=cores;
		// Construction fails with error code 14 when no core container is injected; the collection
		// manager is stored without a check.
		if(this.coreContainer == null) {
        	throw new CvCustomException(14, "core container is null");
        }
	}
	
	@DELETE
	@Path("/{datasourceId}/deletedata")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response deleteAllData(@PathParam("datasourceId") Long datasourceId, 
			@QueryParam("q") @DefaultValue("*:*") String queryParam,
			@QueryParam("includedatasource") @DefaultValue("false") String delByDataSource) {
		// Looked up before the query is built; a null result is handled below, after the query has
		// already been extended and logged.
		DataSource ds = collectionManager.getDataSource(datasourceId);
		log.info("queryParam =" + queryParam + " delByDataSource =" + delByDataSource + " datasourceId =" + datasourceId);
		SEARestResp response = null;
		
		 
		// Narrows the caller's query to this data source's documents, e.g. q=*:* with
		// includedatasource=true and id 12 becomes "*:* AND data_source:12". Without it the query
		// runs against the whole collection the data source points to.
		if (TryParse.bool(delByDataSource, false)) {
			queryParam = queryParam + " AND " + "data_source" + ":" + datasourceId; 
		}
		
		log.info(" changed queryParam" + queryParam);
		
		// An unknown id is reported as INTERNAL_SERVER_ERROR with code 47 inside the body, and no
		// delete is attempted.
		if(ds == null) {
			String msg = String.format("Input dsid [%d] doesnt exists", datasourceId);
               log.info(msg);
               response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 47, msg);
		} else {
			try {
				CvSolrClient solrClient = new CvSolrClient();
				try {
					// Deletes in the data source's collection, then commits so the removals become
					// visible to searches; closing in finally releases the client even when either
					// call throws, and that exception then reaches the catch blocks below.
					solrClient.deleteByQuery(ds.getCollection(), queryParam);
					solrClient.commit(ds.getCollection());
				} finally {
					solrClient.close();
				}
	
				// Reaching this point means delete and commit returned normally, so errorCode
				// stays 0 and the body reports OK with the message Empty.
				int errorCode = 0;
				String errorMsg = "Empty";
				
				response = new SEARestResp((errorCode > 0) ? Response.Status.INTERNAL_SERVER_ERROR : Response.Status.OK,
						errorCode, errorMsg);
			} catch (IOException e) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
						"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
				log.warn("Exception while starting job for datasourceId " + datasourceId.toString(), e);
			} catch (Exception e) {
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
						"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
				log.warn("Exception while starting job for datasourceId " + datasourceId.toString(), e);
			}
		}
		
		return Response.status(200).entity(response).build();
	}
	
	@DELETE
	@Path("/{collectionName}/deleteCollectionData")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response deleteCollectionData(@PathParam("collectionName") String collectionName, 
			@QueryParam("q") @DefaultValue("*:*") String queryParam) {
		SEARestResp response = null;
		try {
			// The collection is named directly by the caller, so no data source lookup or
			// data_source filter applies and the default q=*:* clears the whole collection.
			CvSolrClient solrClient = new CvSolrClient(true);
			try {
				solrClient.deleteByQuery(collectionName, queryParam);
				solrClient.commit(collectionName);
			} finally {
				solrClient.close();
			}

			int errorCode = 0;
			String errorMsg = "Empty";
			
			response = new SEARestResp((errorCode > 0) ? Response.Status.INTERNAL_SERVER_ERROR : Response.Status.OK,
					errorCode, errorMsg);
		} catch (IOException e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.error(MessageFormat.format("Exception while deleting data from collection {0} ", collectionName), e);
		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.error(MessageFormat.format("Exception while deleting data from collection {0} ", collectionName), e);
		}
		return Response.status(200).entity(response).build();
	}
	
	
	@GET
    @Path("/download/fsconfig")
    @Produces(MediaType.TEXT_PLAIN)
    public Response downloadConfig(@QueryParam("datasourceId") Long datasourceId) {
		SEARestResp response = null;
        ResponseBuilder responseBuilder = null;
        // The id must belong to a file-system data source, since the looked-up result is cast to
        // FSDataSource.
        FSDataSource ds = (FSDataSource)collectionManager.getDataSource(datasourceId);
        try {
        	 // Regenerates the ini file from the data source's current settings before the file at
        	 // getIniPath is streamed, so the download reflects the latest configuration.
        	 FSIniFile.UpdateIniFile(ds);
        	 File f = new File(ds.getIniPath());
             responseBuilder = Response.ok(f);
             String downloadfileName = "filename=\"config.ini\"";
             // The attachment is always named config.ini, whatever the file is called on disk.
             responseBuilder.header("Content-Disposition", "attachment;" + downloadfileName);
             response = new SEARestResp(responseBuilder);
        } catch(Exception e) {
        	response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
        	log.warn("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
        }
        // A null builder means the try failed before Response.ok, so the error body is sent as
        // JSON, overriding the TEXT_PLAIN declared on the method.
        if (responseBuilder == null) {
            return Response.status(200).entity(response).type(MediaType.APPLICATION_JSON).build();
        }
        return responseBuilder.build();
	}
	
	
	@GET
    @Path("/download/fscrawler")
    @Produces(MediaType.TEXT_PLAIN)
    public Response downloadCrawler(@PathParam("datasourceId") Long datasourceId) {
		SEARestResp response = null;
		ResponseBuilder responseBuilder = null;
        
        
		String filePath = null;
        try {
        	// Serves the one executable at crawlerPath; the datasourceId argument plays no part in
        	// building the response.
        	filePath = crawlerPath;
            File f = new File(filePath);
            responseBuilder = Response.ok(f);

            String downloadfileName = "filename=\"fscrawler.exe\"";
            responseBuilder.header("Content-Disposition", "attachment;" + downloadfileName);
            response = new SEARestResp(responseBuilder);
        } catch(Exception e) {
        	response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
        	log.warn("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
        }
        return responseBuilder.build();
	}
	
	
	@GET
	@Path("/getPushCounter")
	public Response getPushCounter(@QueryParam("datasourceId") Long datasourceId) {
		SEARestResp response = null;
		int seapushCounter = 0;
		try {
			DataSource ds = collectionManager.getDataSource(datasourceId);
			// Returns the counter's value from before the increment and persists the incremented
			// one, e.g. a stored 5 yields 5 in the response and 6 in the saved data source. A
			// missing data source makes this call throw, which becomes a code-1 error body.
			seapushCounter = ds.getSeaPushCounter();
			ds.incrSeaPushCounter();
			collectionManager.updateDataSource(ds.getCollection(), ds);
			response = new SEARestResp(seapushCounter);
		} catch(Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
        	log.warn("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
		}
		return Response.status(200).entity(response).build();
	}
	
	@POST
	@Path("{datasourceId}/ediscoveryproperty")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateEdiscoveryProperty(@PathParam("datasourceId") Long datasourceId, String ediscPropStr) {
		SEARestResp response = null;
		String function = "DataSourceUtilResource::updateEdiscoveryProperty";
		try {
			DataSource ds = collectionManager.getDataSource(datasourceId);
			if(ds == null) {
				// An unknown id is a BAD_REQUEST with code 47, and the id is echoed in the body.
				response = new SEARestResp(Response.Status.BAD_REQUEST, 47,
						"No data source found for the given data source id", datasourceId);
				log.error("[{}] Datasource not found for the given id {}", function, datasourceId);
			} else {
				// Gson parses the body into a Map<String, Object>, so nested objects become maps
				// and JSON numbers become doubles; malformed JSON lands in the catch below as a
				// code-1 error.
				Object ediscPropObj = new Gson().fromJson(ediscPropStr, new TypeToken<Map<String, Object>>(){}.getType());
				ds.setProperty("ediscoveryproperty", ediscPropObj);
				collectionManager.updateDataSource(ds.getCollection(), ds);
				response = new SEARestResp(datasourceId);
				log.info("Updated the ediscoveryproperty of data source {} successfully. Updated Property : {}",
						datasourceId, ediscPropObj);
			}
		} catch(Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Failed to update ediscovery property", datasourceId);
        	log.error("[{}] Server exception occured , {}", function, StackTraceUtil.getBriefErrorDetail(e));
		}
		
		return Response.status(200).entity(response).build();
	}
}
