/*
 * Exposes HTTP endpoints under /job that start or stop the crawl job of a data source, given its
 * numeric id in the path. Each handler looks the data source up through the collection manager,
 * checks that its collection names an existing core, and only then calls the crawler side: the
 * crawler manager to start a crawl, or the registry's controller for the data source's crawler
 * type to stop one. The resulting status map becomes a CrawlStatus, then a DSStatus through
 * DSStatusResource.populateDSStatus, wrapped in an SEARestResp. Failures become an SEARestResp
 * carrying an error code and message, while the HTTP status stays 200.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.DSStatus;
import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Inject;

import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance serves every request, so the injected collaborators are shared across
 * concurrent calls and are only assigned in the constructor.
 */
@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Path("/job")
/*
* This provides Data source related operations
* Like start and stop a job for data source
*/
public class DSJobResource extends BaseResource {

    private static Logger log = LoggerFactory.getLogger(DSJobResource.class);
    private CollectionManager collectionManager;
    private CrawlerManager crawlerManager;
    private CvCoreContainer cores;
    private CrawlerControllerRegistry crawlerControllerFactory;

    @Inject
    public DSJobResource(CollectionManager collectionMgr, CrawlerManager cm,
                         CvCoreContainer cores,
                         CrawlerControllerRegistry crawlerControllerFactory) {
        this.collectionManager = collectionMgr;
        this.crawlerManager = cm;
        this.cores = cores;
        this.crawlerControllerFactory = crawlerControllerFactory;
        // Fails construction early, because every handler checks cores through isCoreExists and
        // could not work without a container.
        if (this.cores == null)
            throw new CvCustomException(14, "core container is null");
    }

    /**
     * Passes the container and name to CoreCollections; a data source whose collection is not a
     * core here is rejected before any crawl call.
     */
    private boolean isCoreExists(String coreName) {
        return CoreCollections.isCoreExists(cores, coreName);
    }

    /**
     * Starts a crawl with no request parameters; the POST variant below runs the same steps but
     * forwards a request body.
     */
    @GET
    @Path("/start/{dsId}")
    public Response startJob(@PathParam("dsId") Long datasourceId) {

        log.debug("Input datasourceId {}", datasourceId);
        SEARestResp response = null;
        try {
            // A missing data source comes back as null rather than as an exception, hence the
            // explicit null branch with error code 47.
            DataSource ds = collectionManager.getDataSource(datasourceId);
            if (ds == null) {
                String msg = String.format("Input dsid [%d] doesnt exists", datasourceId);
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 47, msg);
            } else if (!isCoreExists(ds.getCollection())) {
                String msg = String.format("Input dsid %d doesnt have valid core %s", datasourceId, ds.getCollection());
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 3, msg);
            } else {
                // Passing null for the parameters is what separates this GET path from the POST
                // handler, which forwards its RequestParams here.
                Map<String, Object> crawlResp = crawlerManager.crawl(ds, null);
                // The crawler's reply is a plain map, so it is turned into a CrawlStatus before
                // populateDSStatus can use it.
                CrawlStatus status = CrawlStatus.fromMap(crawlResp);
                DSStatus jobResp = DSStatusResource.populateDSStatus(status, datasourceId, ds.getDisplayName());
                // getState() is called on the parsed status, so the log line expects fromMap to
                // give a status with a state.
                log.info("Start job for datasourceid {} returned {}", datasourceId, status.getState().toString());
                response = new SEARestResp(jobResp);
            }

        } catch (CvException e) {
            // CvException is caught before the general Exception so that its own error code and
            // message reach the client instead of the generic code 1.
            response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getErrorMessage());
            log.warn("CVException while starting job for datasourceId " + datasourceId.toString() + ".Message : {}, {}", e.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception e) {
            response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
            log.warn("Exception while starting job for datasourceId " + datasourceId.toString(), e);
        }
        // Even error responses go out with HTTP 200; clients must read the status and code inside
        // the SEARestResp to tell success from failure.
        return Response.status(200).entity(response).build();
    }

    /**
     * Same checks, codes and response shape as the GET start handler; the only difference is that
     * the request body is handed to crawl.
     */
    @POST
    @Path("/start/{dsId}")
    public Response startJobPostRequest(@PathParam("dsId") Long datasourceId, RequestParams requestParams) {

        log.debug("Input datasourceId {}", datasourceId);
        SEARestResp response = null;
        try {
            DataSource ds = collectionManager.getDataSource(datasourceId);
            if (ds == null) {
                String msg = String.format("Input dsid [%d] doesnt exists", datasourceId);
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 47, msg);
            } else if (!isCoreExists(ds.getCollection())) {
                String msg = String.format("Input dsid %d doesnt have valid core %s", datasourceId, ds.getCollection());
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 3, msg);
            } else {
                // Here the caller's parameters go to the crawler, where the GET handler passes
                // null.
                Map<String, Object> crawlResp = crawlerManager.crawl(ds, requestParams);
                CrawlStatus status = CrawlStatus.fromMap(crawlResp);
                DSStatus jobResp = DSStatusResource.populateDSStatus(status, datasourceId, ds.getDisplayName());
                log.info("Start job for datasourceid {} returned {}", datasourceId, status.getState().toString());
                response = new SEARestResp(jobResp);
            }

        } catch (CvException e) {
            response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getErrorMessage());
            log.warn("CVException while starting job for datasourceId " + datasourceId.toString() + ".Message : {}, {}", e.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception e) {
            response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
            log.warn("Exception while starting job for datasourceId " + datasourceId.toString(), e);
        }
        return Response.status(200).entity(response).build();
    }

    /**
     * Stops the job of a data source only if its crawler controller still holds an entry for it;
     * otherwise it answers with error code 234 and makes no stop call.
     */
    @GET
    @Path("/stop/{dsId}")
    public Response stopJob(@PathParam("dsId") Long datasourceId) {
        log.debug("Input datasourceId {}", datasourceId);
        SEARestResp response = null;

        try {
            DataSource ds = collectionManager.getDataSource(datasourceId);
            if (ds == null) {
                String msg = String.format("Input dsid [%d] doesnt exists", datasourceId);
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 47, msg);
            } else if (!isCoreExists(ds.getCollection())) {
                String msg = String.format("Input dsid %d doesnt have valid core %s", datasourceId, ds.getCollection());
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 3, msg);
            } else {
                // The controller is chosen by the data source's crawler type, so a stop goes to
                // the same kind of crawler that runs the job.
                CrawlerController cc = crawlerControllerFactory.get(ds.getCrawlerType());
                // The job key is built from the id stored on the data source, not directly from
                // the path parameter.
                CrawlId jobId = new CrawlId(ds.getDataSourceId());
                if (cc.jobExists(jobId)) {
                    log.debug("Job entry in crawlercontroller exists for the datasourceId : " + ds.getDataSourceId());
                    cc.stopJob(jobId);
                    // Waits one second after the stop request, so that the status read next has
                    // time to reflect the stop; an interrupt here ends in the generic Exception
                    // branch with code 1.
                    Thread.sleep(1000);
                    log.info("Job stop request completed.");
                    // Status is read from the same controller and job id used for the stop, then
                    // turned into a DSStatus just as when starting.
                    Map<String, Object> crawlResp = crawlerManager.getStatus(cc, jobId, ds.getDataSourceId());
                    CrawlStatus status = CrawlStatus.fromMap(crawlResp);
                    DSStatus jobResp = DSStatusResource.populateDSStatus(status, datasourceId, ds.getDisplayName());
                    log.info("Stop job for datasourceid {} returned {}", datasourceId, status.getState().toString());
                    response = new SEARestResp(jobResp);
                } else {
                    String message = "No running job exists for the datasourceId : " + ds.getDataSourceId();
                    response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 234, message);
                    log.info(message);
                }
            }
        } catch (CvException e) {
            response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, e.getErrorCode(), e.getErrorMessage());
            log.warn("CVException while stopping job for datasourceId " + datasourceId.toString() + ".Message : {}, {}", e.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception e) {
            response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
            log.warn("Exception while stopping job for datasourceId " + datasourceId.toString(), e);
        }

        // As in the start handlers, both success and error payloads are sent with HTTP 200.
        return Response.status(200).entity(response).build();
    }
}
