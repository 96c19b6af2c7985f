/*
 * Crawls a cursor-paged HTTP API: each request adds the current cursor to the configured url,
 * posts the response to the collection, then reads the next cursor from the response at
 * cursorNextPath. The loop runs until a response yields a blank or missing cursor. Its only other
 * exit is an exception, including the stop request checked inside execute.
 */
package com.telnerex.app.business.crawl.http.paginate;

import com.telnerex.app.business.crawl.http.HttpDataSource;
import com.telnerex.app.business.crawl.http.HttpPagination;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class HttpCursorPagination extends HttpPagination {
	
	private String cursorParamName;
	private String cursorStartValue;
	private String cursorNextPath;
	
	public HttpCursorPagination(CvConfig cvConfig, CoreCollections cores, HttpDataSource ds, String seaPushCounter) {
		super(cvConfig, cores, ds, seaPushCounter);
		
		cursorParamName =  ds.getString("cursorParamName");
		cursorStartValue = ds.getString("cursorStartValue");
		cursorNextPath = ds.getString("cursorNextPath");
	}
	
	/**
	 * append cursor param
	 * @param url
	 * @param cursorParam
	 * @param cursorValue
	 * @return
	 */
	public String appendCursorParam(String url, String cursorParam, String cursorValue) {
		// With a blank parameter name the url is returned unchanged; otherwise the value is
		// appended as given, e.g. url "h/api?x=1", param "cursor", value "abc" gives
		// "h/api?x=1&cursor=abc".
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		
		if(!CommonUtils.StringNullOrWhiteSpace(cursorParam)) {
			sb.append(url.contains("?") ? "&" : "?");
			sb.append(cursorParam);
			sb.append("=");
			sb.append(cursorValue);
		}
		
		return sb.toString();
	}

	@Override
	public void runCrawl() throws Exception {
		if(CommonUtils.StringNullOrWhiteSpace(collection))
			throw new CvException(1, "Collection is empty");
		
		// Segments come from splitting on "/", so a leading slash yields an empty first segment,
		// which the walk below skips.
		String pathArr[] = cursorNextPath.split("/");
		String cursorValue = cursorStartValue;
		
		setAuthorizationHeader();
		
		// each page's cursor is appended to the original url, not to the previous page's url
		String baseUrl = urlInput.url;
		do {
			urlInput.url = appendCursorParam(baseUrl, cursorParamName, cursorValue);
			String content = urlInput.execute();
			
			httpJsonPost.postJsonData(collection, split, field, content, ds.getDataSourceId().getId(), seaPushCounter, getUrlParams());
			
			JsonElement json = new JsonParser().parse(content);
			// Descends one member per segment while the current element is an object; for path
			// "/meta/next", {"meta":{"next":"c2"}} yields "c2".
			for(String pat : pathArr){
				if(!CommonUtils.StringNullOrWhiteSpace(pat) && json != null && json.isJsonObject())
					json = json.getAsJsonObject().get(pat);
			}

			// A last page without a next cursor (absent or null) ends the crawl.
			cursorValue = (json == null || json.isJsonNull()) ? null : json.getAsString();
		} while(!CommonUtils.StringNullOrWhiteSpace(cursorValue));
	}
}
