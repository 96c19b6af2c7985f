package com.telnerex.app.update;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.update.processor.UpdateRequestProcessor;

/**
 * Update processor of the DB analysis chain. Documents need no change on their way into the index,
 * so every command passes on to the next processor unchanged; the request is not used.
 */
public class DBAnalysisUtilProcessor extends UpdateRequestProcessor
{
    public DBAnalysisUtilProcessor(SolrQueryRequest request, UpdateRequestProcessor next)
    {
        super(next);
    }
}
