/*
 * Creates a new CvContentAnalyzerProcessor for each update request and hands it that request, that
 * response and the next processor in the chain.
 */
package com.telnerex.app.update;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

public class CvContentAnalyzerProcessorFactory extends UpdateRequestProcessorFactory 
{
	@Override
	public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) 
	{
		return new CvContentAnalyzerProcessor(req,rsp,next);
	}
}
