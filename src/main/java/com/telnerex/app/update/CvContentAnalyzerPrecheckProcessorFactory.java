package com.telnerex.app.update;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

/**
 * Content Analyzer implementation factory
 */
public class CvContentAnalyzerPrecheckProcessorFactory extends UpdateRequestProcessorFactory {

    /**
     * Creates the precheck processor for an update request.
     *
     * @param req  SolrQueryRequest
     * @param rsp  SolrQueryResponse
     * @param next Next processor in the chain
     * @return the precheck processor
     */
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) {
        // A new processor is created per request, so each one reads the filterlist parameter of
        // its own request.
        return new CvContentAnalyzerPrecheckProcessor(req, rsp, next);
    }
}
