/*
 * Crawls an HTTP API paged by page number and page size, moving to the next page after each
 * request and posting every response to the collection. The bound from getTotalCount is a page
 * count when totalLoopType is Count. Otherwise it is a number of objects, compared against pages
 * fetched times page size.
 */
package com.telnerex.app.business.crawl.http.paginate;

import com.telnerex.app.business.crawl.http.HttpDataSource;
import com.telnerex.app.business.crawl.http.HttpPagination;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.datasource.CoreCollections;

public class HttpPageNumPagination extends HttpPagination {

	private String pageNoParamName;
	private String pageSizeParamName;
	
	private long pageNo	= 1L;
	private long pageSize = 10L; 
	
	public HttpPageNumPagination(CvConfig cvConfig, CoreCollections cores, HttpDataSource ds, String seaPushCounter) {
		super(cvConfig, cores, ds, seaPushCounter);
		
		pageNoParamName =  ds.getString("startParamName");
		pageSizeParamName =  ds.getString("incrementalParamName");
		// Pages start at 1 unless startParamValue is configured.
		pageNo = ds.getLong("startParamValue", 1);
		pageSize = ds.getLong("incrementalParamValue", 10);
		
		totalLoopType = HttpDataSource.TotalLoopType.GetEnum(ds.getString("totalLoopType"));
		endValue = ds.getString("totalLoopValue", "0");
	}


	@Override
	public void runCrawl() throws Exception {
		if(CommonUtils.StringNullOrWhiteSpace(collection))
			throw new CvException(1, "Solr URL is empty");
		
		setAuthorizationHeader();
		
		long total = getTotalCount(pageNoParamName, pageSizeParamName, pageNo, pageSize);
		
		if(totalLoopType == HttpDataSource.TotalLoopType.Count)
			runIterateCrawl(total);
		else
			runObjNumCrawl(total);
		
	}

	private void runIterateCrawl(long total) throws Exception {
		long startcnt = 0;
		// Sends exactly total requests; starting at page 1 with total 3 it fetches pages 1, 2 and
		// 3.
		while(startcnt++ < total) {
			urlInput.url = appendStartOffsetParam(urlInput.url, pageNoParamName, pageSizeParamName, pageNo, pageSize);
			String content = urlInput.execute();

			httpJsonPost.postJsonData(collection, split, field, content, ds.getDataSourceId().getId(), seaPushCounter, getUrlParams());
			pageNo ++;
		}
	}
	
	private void runObjNumCrawl(long total) throws Exception {
		// Objects covered so far are pages done times pageSize, with the first page re-read from
		// config because pageNo has moved on; start 1, size 10 and total 25 fetch pages 1 to 3,
		// then 30 ends the loop.
		do {
			urlInput.url = appendStartOffsetParam(urlInput.url, pageNoParamName, pageSizeParamName, pageNo, pageSize);
			String content = urlInput.execute();

			httpJsonPost.postJsonData(collection, split, field, content, ds.getDataSourceId().getId(), seaPushCounter, getUrlParams());
			pageNo ++;
		} while((pageNo - ds.getLong("startParamValue", 1))*pageSize < total); 
	}

}
