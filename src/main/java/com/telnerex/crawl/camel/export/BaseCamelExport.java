/*
 * Abstract contract for turning an object into Solr input documents.
 */
package com.telnerex.crawl.camel.export;

import java.util.List;

import org.apache.solr.common.SolrInputDocument;

public abstract class BaseCamelExport {
	public abstract List<SolrInputDocument> getDocuments(Object o);
}
