/*
 * Crawls an HTTP API that returns everything in one response. After checking that a target
 * collection is set, it applies the authorization header, runs the configured request once and
 * posts the whole body to that collection.
 */
package com.telnerex.app.business.crawl.http.paginate;

import com.telnerex.app.business.crawl.http.HttpDataSource;
import com.telnerex.app.business.crawl.http.HttpPagination;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.datasource.CoreCollections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNoPaginate extends HttpPagination {

	private static transient Logger log = LoggerFactory.getLogger(HttpNoPaginate.class);
	
	public HttpNoPaginate(CvConfig cvConfig, CoreCollections cores, HttpDataSource ds, String seaPushCounter) {
		super(cvConfig, cores, ds, seaPushCounter);
	}

	@Override
	public void runCrawl() throws Exception {
		log.info("Http No Pagination Crawl ");
		if(CommonUtils.StringNullOrWhiteSpace(collection))
			throw new CvException(1, "Collection is empty");
		
		setAuthorizationHeader();
		String content = urlInput.execute();
			
		httpJsonPost.postJsonData(collection, split, field, content, ds.getDataSourceId().getId(), seaPushCounter, getUrlParams());
	}

}
