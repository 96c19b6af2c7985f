/*
 * Crawls an HTTP API paged by start and size parameters, advancing start by the configured
 * increment after each page and posting every response to the collection. getTotalCount supplies
 * the bound. With totalLoopType Count that bound is a number of requests; otherwise the crawl
 * stops once start reaches it.
 */
package com.telnerex.app.business.crawl.http.paginate;

import com.telnerex.app.business.crawl.http.HttpDataSource;
import com.telnerex.app.business.crawl.http.HttpPagination;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.datasource.CoreCollections;

public class HttpOffsetLimitPagination extends HttpPagination {
	
	private String startParamName;
	private String offSetParamName;
	
	private long start	= 1L;
	private long offset = 10L; 
	
	public HttpOffsetLimitPagination(CvConfig cvConfig, CoreCollections cores, HttpDataSource ds, String seaPushCounter) {
		super(cvConfig, cores, ds, seaPushCounter);
		
		startParamName =  ds.getString("startParamName");
		offSetParamName = ds.getString("incrementalParamName");
		// The config values replace the field initialisers, so start defaults to 0 here, not 1.
		start = ds.getLong("startParamValue",0);
		offset = ds.getLong("incrementalParamValue", 10);
		
		totalLoopType = HttpDataSource.TotalLoopType.GetEnum(ds.getString("totalLoopType"));
		endValue = ds.getString("totalLoopValue", "0");
	}

	@Override
	public void runCrawl() throws Exception {
		if(CommonUtils.StringNullOrWhiteSpace(collection))
			throw new CvException(1, "Collection is empty");
		
		setAuthorizationHeader();
		
		long total = getTotalCount(startParamName, offSetParamName, start, offset);
		
		if(totalLoopType == HttpDataSource.TotalLoopType.Count)
			runIterateCrawl(total);
		else
			runObjNumCrawl(total);
	}
	
	private void runIterateCrawl(long total) throws Exception {
		long startcnt = 0;
		// total counts requests: with start 0, offset 10 and total 3 the pages start at 0, 10 and
		// 20; total 0 sends none.
		while(startcnt++ < total) {
			// The result is written back to urlInput.url, so the next page's url is built from
			// this one.
			urlInput.url = appendStartOffsetParam(urlInput.url, startParamName, offSetParamName, start, offset);
			String content = urlInput.execute();
			
			httpJsonPost.postJsonData(collection, split, field, content, ds.getDataSourceId().getId(), seaPushCounter, getUrlParams());
			
			start += offset;
		}
	}
	
	private void runObjNumCrawl(long total) throws Exception {
		// The do-while always sends at least one request; with start 0, offset 10 and total 25 it
		// requests 0, 10 and 20, then start 30 ends the loop.
		do {
			urlInput.url = appendStartOffsetParam(urlInput.url, startParamName, offSetParamName, start, offset);
			String content = urlInput.execute();
			
			httpJsonPost.postJsonData(collection, split, field, content, ds.getDataSourceId().getId(), seaPushCounter, getUrlParams());
			
			start += offset;
		} while(start < total); 
	}

}
