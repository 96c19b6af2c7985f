/*
 * Serves GET /dshistory/{dsId}, which returns a data source's recent crawl history as a list of
 * status beans. It runs the same existence and core checks as the status endpoint and reads up to
 * count records from the history manager. Each record is converted through CrawlStatus.fromMap and
 * DSStatusResource.populateDSStatus, so history entries and live status share one JSON shape.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.DSStatus;
import com.telnerex.app.business.api.DataSourceHistoryManager;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Path("/dshistory/{dsId}")
public class DataSourceHistoryResource extends BaseResource {

	private static Logger log = LoggerFactory.getLogger(DSStatusResource.class);
	private CollectionManager collectionManager;
	private CvCoreContainer cores;
	
	@Inject private DataSourceHistoryManager dataSourceHistoryManager;

	@Inject
	public DataSourceHistoryResource(CollectionManager collectionMgr, CvCoreContainer cores) {
		this.collectionManager = collectionMgr;
		this.cores = cores;
		
		// Failing here guarantees that cores is non-null in getDSStatus; the error code is 14.
		if(this.cores == null) {
			throw new CvCustomException(14, "core container is null");
		}
		
	}

	/**
	 * count defaults to 10 when omitted and is also forced to 10 when zero or negative; for
	 * example count=-3 fetches 10 records.
	 */
	@GET
	public Response getDSStatus(@PathParam("dsId") Long dsId, @DefaultValue("10")@QueryParam("count") int count) {

		SEARestResp response = null;
		try {
			DataSource ds = collectionManager.getDataSource(dsId);

			if (ds == null) {
				String msg = String.format("Input dsid [%d] doesnt exists", dsId);
				log.info(msg);
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 47, msg);
			} else if (!CoreCollections.isCoreExists(cores, ds.getCollection())) {
				String msg = String.format("Input dsid %d doesnt have valid core %s", dsId, ds.getCollection());
				log.info(msg);
				response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 3, msg);
			} else {

				List<DSStatus> dsStatusList = new ArrayList<DSStatus>();
				List<Map<String, Object>> historyList = dataSourceHistoryManager.getHistory(ds, count <= 0 ? 10 : count);

				// No history is not an error: the response still succeeds and carries an empty
				// list.
				if (historyList != null && !historyList.isEmpty()) {
					
					CrawlStatus status = null;
					DSStatus dsStatus = null;
					
					// Entries keep the order in which the history manager returned them; each gets
					// the path dsId and the current display name, not values from the record.
					for (int i = 0; i < historyList.size(); i++) {

						status = CrawlStatus.fromMap(historyList.get(i));
						dsStatus = DSStatusResource.populateDSStatus(status, dsId, ds.getDisplayName());

						dsStatusList.add(dsStatus);
					}
					
					log.debug("Total number of entry {} for dsid {}", dsStatusList.size(), dsId);
				} else {
					String msg = String.format("No history found for dsid %d ", dsId);
					log.info(msg);
				}
				
				response = new SEARestResp(dsStatusList);
			}
		} catch (Exception e) {
			// Any failure, including a conversion error in a single record, drops the whole list
			// and returns code 1 inside an HTTP 200 response.
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while fetching datasource history, {}", StackTraceUtil.getBriefErrorDetail(e));
		}

		return Response.status(200).entity(response).build();
	}
}
