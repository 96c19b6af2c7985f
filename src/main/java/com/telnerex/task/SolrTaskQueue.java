package com.telnerex.task;

import com.telnerex.solr.client.solrj.impl.CvSolrClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each enqueued batch of documents (a List of SolrInputDocument, or one document) to one
 * core of this node. It does not commit. A failed batch sets getErrorCode() &gt; 0.
 */
public class SolrTaskQueue extends BaseAsyncTaskQueue {

	private static final Logger log = LoggerFactory.getLogger(SolrTaskQueue.class);

	protected final String coreName;

	/** With synchronous true each batch is sent before EnqueueTask returns; otherwise one thread sends. */
	public SolrTaskQueue(String coreName, String taskName, boolean synchronous) {
		super(taskName, synchronous ? 0 : 1);
		this.coreName = coreName;
	}

	public SolrTaskQueue(String coreName, String taskName, int threadCount) {
		super(taskName, threadCount);
		this.coreName = coreName;
	}

	@Override
	protected void doTask(Object task) throws Exception {
		List<SolrInputDocument> docs = new ArrayList<>();
		if (task instanceof SolrInputDocument) {
			docs.add((SolrInputDocument) task);
		} else if (task instanceof Collection) {
			for (Object o : (Collection<?>) task)
				if (o instanceof SolrInputDocument)
					docs.add((SolrInputDocument) o);
		}
		if (docs.isEmpty())
			return;
		UpdateRequest request = new UpdateRequest();
		request.add(docs);
		try (CvSolrClient client = new CvSolrClient()) {
			request.process(client, coreName);
		}
		log.debug("{}: sent {} documents to {}", taskName, docs.size(), coreName);
	}
}
