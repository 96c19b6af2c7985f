/*
 * Registers HttpDataSource as the class for the http type in the base factory's map, so create
 * builds HTTP data sources through the base implementation.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

/**
 * Creates right DS class based on the type.
 */
public class HttpDataSourceFactory extends DataSourceFactory {

	public HttpDataSourceFactory(CrawlerController cc) {
		super(cc);
		impls.put(DataSource.Type.http.toString(), HttpDataSource.class);
	}

	@Override
	public DataSource create(Map<String, Object> m, String collection) throws Exception {

		return super.create(m, collection);
	}
}
