/*
 * Serves GET /handlers/{dsId}, describing the request handlers for a datasource. The id is looked
 * up through the collection manager, then the datasource's collection is checked as a core in the
 * core container. A HandlerInfoResp is built only when both exist. Failures come back as
 * SEARestResp errors under HTTP status 200.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.HandlerInfoResp;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
@Path("/handlers")
public class  SolrHandlersResource extends BaseResource {

    private final static Logger log = LoggerFactory.getLogger(UpdateSchemaResource.class);
    private CollectionManager collectionManager;
    private CvCoreContainer coreContainer;
    /**
     * The crawler controller registry argument is not stored, and a null core container stops
     * construction with error code 14.
     */
    @Inject
    public SolrHandlersResource(CollectionManager collectionMgr,  CrawlerControllerRegistry crawlerControllerFactory, CvCoreContainer cores) {

        collectionManager=collectionMgr;
        coreContainer=cores;
        if(coreContainer==null){
            throw new CvCustomException(14,"core container is null" );
        }
    }


    /**
     * Displays various handlers for a datasource
     * @param datasourceId
     */
    @GET
    @Path("/{dsId}")
    public Response getHandler(@PathParam("dsId") Long datasourceId) {
        // Logged before the lookup, so requests that later fail still record the requested id.
        log.debug("Input datasourceId {}", datasourceId);
        SEARestResp response = null;
        try {
            DataSource ds= collectionManager.getDataSource(datasourceId);
            // A null lookup result means an unknown id and yields code 47; for example, id 5 gives
            // the message "Input dsid [5] doesnt exists".
            if(ds==null){
                String msg=String.format("Input dsid [%d] doesnt exists",datasourceId );
                log.info(msg);
                response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 47,msg);

            }else if(!CoreCollections.isCoreExists(coreContainer,ds.getCollection())){
                String msg=String.format("Input dsid %d doesnt have valid core %s",datasourceId, ds.getCollection() );
                log.info(msg);
                response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 3,msg);

            }else{

                HandlerInfoResp resp = new HandlerInfoResp();
                resp.setDatasourceId(datasourceId);
                resp.setCoreName(ds.getCollection());
                // The handler type map is always empty here; only the datasource id and core name
                // carry data.
                HashMap<String, List<String>> requestHandlerTypeMap=new HashMap<>();
                resp.setRequestHandlerTypeMap(requestHandlerTypeMap);
                response = new SEARestResp(resp);
            }
        } catch (Exception e) {
            // Any exception from the lookup or the core check becomes code 1, with the exception
            // text appended to the message.
            response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 1, 
            		"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
            log.warn("Exception while starting job for datasourceId " + datasourceId.toString(), e);
          }

        return Response.status(200)
                .entity(response)
                .build();


    }

}
