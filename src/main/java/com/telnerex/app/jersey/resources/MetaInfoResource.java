/*
 * Serves POST /metainfo by passing the posted GenericMetaInfo to MetaInfoFactory.getInfo and
 * wrapping the result in an SEARestResp. Any exception is logged and becomes an error response
 * with code 1. The HTTP status is 200 either way, so callers must read the outcome from the body.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.business.meta.MetaInfoFactory;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
@Path("/metainfo")
public class MetaInfoResource extends BaseResource {
	private final static Logger log = LoggerFactory.getLogger(MetaInfoResource.class);

	/**
	 * Set once by the constructor; getInfo does not read it.
	 */
	private CvCoreContainer coreContainer;

	/**
	 * Construction fails with error code 14 when no core container is injected; the collection
	 * manager argument is not kept.
	 */
	@Inject
	public MetaInfoResource(CollectionManager  collectionMgr, CvCoreContainer cores) {
		coreContainer=cores;
		if(coreContainer==null){
			throw new CvCustomException(14,"core container is null" );
		}
	}
	
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@POST
	public Response getInfo(GenericMetaInfo inputInfo) {
		SEARestResp response = null;
		try {
			response = new SEARestResp(MetaInfoFactory.getInfo(inputInfo));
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
