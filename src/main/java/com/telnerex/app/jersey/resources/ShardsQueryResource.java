/*
 * Rebuilds the core named cvemptyshard on GET /search/shards. The handler deletes the core if the
 * core container reports it, checks again, then creates it through the CoreCollections singleton
 * and checks a third time. Each failure branch sets an SEARestResp with error details and raises
 * isError, so the success response does not overwrite it; unexpected exceptions become code 1. The
 * HTTP status is always 200, with the outcome carried in the body.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.CoreOperationReq;
import com.telnerex.solr.datasource.CoreOperationResp;
import com.google.inject.Inject;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("/search/shards")
public class ShardsQueryResource extends BaseResource{
        private final static Logger log = LoggerFactory.getLogger(UpdateSchemaResource.class);
        private CvCoreContainer coreContainer;


        /**
         * Only the core container is kept, and construction fails with error code 14 if it is
         * null; the config and collection manager arguments are not stored.
         */
        @Inject
        public ShardsQueryResource(CvConfig config,CollectionManager  collectionMgr, CvCoreContainer cores) {
            coreContainer=cores;
            if(coreContainer==null){
                throw new CvCustomException(14,"core container is null" );
            }

         }

        /**
         * Recreates the empty shards core in solr
         * @param uriInfo
         */
        @GET
        @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
        public Response recreateEmptyShardCore(@Context UriInfo uriInfo) {
            SEARestResp response = null;
            try {
                String coreName="cvemptyshard";
                // The template name appears only in the log and error messages; the create request
                // below does not carry it.
                String template="default";
                Boolean isError=false;

                // Deleting first means an existing core is replaced rather than reused.
                if(CoreCollections.isCoreExists(coreContainer,coreName)){
                    CoreOperationReq  req= new  CoreOperationReq ();
                    req.setCoreName(coreName);
                    req.setOperationType(CoreOperationReq.OperationType.DELETE);
                    CoreCollections collections = CoreCollections.getInstance();
                    
                    collections.deleteCore(req);
                }

                // This check runs again after the delete, so a core that survived the delete falls
                // to the else branch with code 11 instead of being created.
                if(!CoreCollections.isCoreExists(coreContainer,coreName)) {

                    CoreOperationReq  req= new  CoreOperationReq ();
                    req.setCoreName(coreName);
                    req.setOperationType(CoreOperationReq.OperationType.CREATE);
                    CoreCollections collections = CoreCollections.getInstance();
                    
                    CoreOperationResp resp = collections.createNewCore(req );
                    // A create error is recognised only when an error object is present with a
                    // positive code, and that code is passed back to the caller. For example, an
                    // error object with code 0 counts as success and falls through to the
                    // existence check.
                    if (resp.getErrorObj() != null && resp.getErrorObj().getErrorCode() > 0) {
                        String msg = String.format("Failed to create shards core.. Corename : %s, template : %s, with error message %s", coreName, template, resp.getErrorObj().getErrorMessage());
                        log.error(msg);
                        response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, resp.getErrorObj().getErrorCode(), msg);
                        isError = true;
                    } else if (!CoreCollections.isCoreExists(coreContainer,coreName)) {
                        String msg = String.format("Failed to create shards core.. Corename : %s, template : %s", coreName, template);
                        log.error(msg);
                        response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 11, msg);
                        isError = true;
                    }
                } else {
                    String msg = String.format("Failed to recreate shards core, existing core was not deleted.. Corename : %s, template : %s", coreName, template);
                    log.error(msg);
                    response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 11, msg);
                    isError = true;
                }

                if(!isError){
                    response=new SEARestResp("Successfully created");
                }

            } catch (Exception e) {
                response = new SEARestResp(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, 1,
                        "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
                log.warn("Exception while processing schema", e);
            }

            return Response.status(200)
                    .entity(response)
                    .build();
        }
    }
