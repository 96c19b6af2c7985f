/*
 * Solr update-processor factory that builds a DBAnalysisUtilProcessor from the request and the
 * next processor on every update request, with no core setup in inform.
 */
package com.telnerex.app.update;

import org.apache.solr.core.SolrCore;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.apache.solr.util.plugin.SolrCoreAware;

public class DBAnalysisUtilFactory extends UpdateRequestProcessorFactory implements SolrCoreAware
{

    /* (non-Javadoc)
     * @see org.apache.solr.util.plugin.SolrCoreAware#inform(org.apache.solr.core.SolrCore)
     */
    @Override
    public void inform(SolrCore core)
    {

    }

    /* (non-Javadoc)
     * @see org.apache.solr.update.processor.UpdateRequestProcessorFactory#getInstance(org.apache.solr.request.SolrQueryRequest, org.apache.solr.response.SolrQueryResponse, org.apache.solr.update.processor.UpdateRequestProcessor)
     */
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest request, SolrQueryResponse response,
            UpdateRequestProcessor next)
    {
        // No request parameter gates this factory, and the response object is not passed to the
        // processor.
        return new DBAnalysisUtilProcessor(request, next);
    }

}
