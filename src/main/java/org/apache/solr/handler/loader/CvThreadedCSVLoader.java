package org.apache.solr.handler.loader;

import java.io.IOException;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.update.processor.UpdateRequestProcessor;

/**
 * CSV loader behind handler /cvcsvupdate. It lives in Solr's package because CSVLoaderBase is
 * package-private. Each CSV line becomes one document, added in the calling thread.
 */
public class CvThreadedCSVLoader extends CSVLoaderBase {

	/**
	 * States reported as "jobState" of a load; the names are those of CrawlStatus.JobState, which
	 * the client parses them into.
	 */
	public enum loaderStatus {
		UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED, FINISHED, EXCEPTION
	}

	public CvThreadedCSVLoader(SolrQueryRequest req, UpdateRequestProcessor processor) {
		super(req, processor);
	}

	@Override
	void addDoc(int line, String[] vals) throws IOException {
		templateAdd.clear();
		doAdd(line, vals, new SolrInputDocument(), templateAdd);
	}
}
