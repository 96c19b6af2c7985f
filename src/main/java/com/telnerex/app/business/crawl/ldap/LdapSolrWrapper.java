package com.telnerex.app.business.crawl.ldap;

import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.task.SolrTaskQueue;

import java.util.Collection;

import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task queue of an LDAP crawl: each enqueued batch of documents (a List of SolrInputDocument) is
 * sent to the collection by the queue's threads, with the crawl's update parameters
 * (update.chain, fm.ds, cv.literal.sea_push_counter, lookupparams). Dispose waits for the batches
 * still queued.
 */
public class LdapSolrWrapper extends SolrTaskQueue {

    private static final Logger log = LoggerFactory.getLogger(LdapSolrWrapper.class);

    private final ModifiableSolrParams solrParams = new ModifiableSolrParams();
    /**
     * Attributes the crawl asked the directory for; documents are sent with whatever fields the
     * connection built, so this is kept for reference only.
     */
    private String[] returnedAtts;

    public LdapSolrWrapper(String collection, String taskName, int threadCount) {
        super(collection, taskName, threadCount);
    }

    public void setReturnedAtts(String[] returnedAtts) {
        this.returnedAtts = returnedAtts;
    }

    /**
     * Adds the parameters to those sent with every batch; a name given twice keeps both values.
     */
    public void addSolrParams(ModifiableSolrParams params) {
        synchronized (solrParams) {
            solrParams.add(params);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doTask(Object task) throws Exception {
        if (!(task instanceof Collection) || ((Collection<?>) task).isEmpty()) {
            return;
        }
        Collection<SolrInputDocument> docs = (Collection<SolrInputDocument>) task;
        UpdateRequest request = new UpdateRequest();
        request.add(docs);
        synchronized (solrParams) {
            request.setParams(new ModifiableSolrParams(solrParams));
        }
        try (CvSolrClient client = new CvSolrClient()) {
            request.process(client, coreName);
        }
        log.debug("{}: sent {} documents to {}", taskName, docs.size(), coreName);
    }
}
