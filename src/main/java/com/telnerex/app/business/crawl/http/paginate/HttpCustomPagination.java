/*
 * Pagination strategy whose runCrawl has an empty body, so choosing it sends no request and posts
 * no data; the constructor only hands its arguments to the base class.
 */
package com.telnerex.app.business.crawl.http.paginate;

import com.telnerex.app.business.crawl.http.HttpDataSource;
import com.telnerex.app.business.crawl.http.HttpPagination;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.datasource.CoreCollections;

public class HttpCustomPagination extends HttpPagination {

	public HttpCustomPagination(CvConfig cvConfig, CoreCollections cores, HttpDataSource ds, String seaPushCounter) {
		super(cvConfig, cores, ds, seaPushCounter);
	}

	@Override
	public void runCrawl() throws Exception {

	}

}
