package org.apache.solr.handler;

import org.apache.solr.handler.loader.CvThreadedCSVLoader;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;

/**
 * Handler /cvcsvupdate, declared in solrconfig.xml as "solr.CvUpdateRequestHandler" (CSVClient adds
 * it). Requests with use_custom_update_handler=true are CSV loads driven by operation_type (start,
 * status, stop, remove.token) and served by CvThreadedCSVLoader; any other request is an ordinary
 * update request.
 */
public class CvUpdateRequestHandler extends UpdateRequestHandler {

	public static final String USE_CUSTOM_UPDATE_HANDLER = "use_custom_update_handler";

	@Override
	public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
		if (req.getParams().getBool(USE_CUSTOM_UPDATE_HANDLER, false)) {
			CvThreadedCSVLoader.handleOperation(req, rsp);
		} else {
			super.handleRequestBody(req, rsp);
		}
	}

	@Override
	public String getDescription() {
		return "CSV loads by token (start, status, stop, remove.token) and ordinary updates";
	}
}
