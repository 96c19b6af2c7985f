/*
 * Solr factory that builds a new CvGetDatasourceProcessor on each call, so each update request
 * looks up its own data source from its own parameters.
 */
package com.telnerex.app.update;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

/**
 * Factory class creating CvGetDatasourceProcessor instances.
 */
public class CvGetDatasourceProcessorFactory extends
		UpdateRequestProcessorFactory {
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.solr.update.processor.UpdateRequestProcessorFactory#getInstance
	 * (org.apache.solr.request.SolrQueryRequest,
	 * org.apache.solr.response.SolrQueryResponse,
	 * org.apache.solr.update.processor.UpdateRequestProcessor)
	 */
	@Override
	public UpdateRequestProcessor getInstance(SolrQueryRequest req,
			SolrQueryResponse rsp, UpdateRequestProcessor next) {
		// Built with new, not through Guice, so the processor finds its manager itself.
		return new CvGetDatasourceProcessor(req, rsp, next);
	}

}
