/*
 * Holds the settings of one REST call (url, method, headers, payload, expected format) and runs it
 * through a pooled HTTP client, returning the response body as text. execute first honours a stop
 * request on the crawl thread. It then sends a GET or POST according to reqtype, and checks that
 * the body parses when accType is JSON. Inside the try, failures surface as CvException: 511 for
 * an unset method, 512 for non-JSON output, 501 for any other exception.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.common.HttpClientPool;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUrlInputs implements Cloneable{

	public static enum RequestType {
		GET,
		POST;
		
		/**
		 * Matching is exact and case-sensitive: "GET" gives GET, while "get", an unknown name or
		 * null gives null rather than an exception.
		 */
		public static RequestType GetEnum (String type) {
			RequestType reqType = null;
			try {
				reqType = RequestType.valueOf(type);
			} catch(Exception ex) {
				
			}
			
			return reqType;
		}
	}
	
	public static enum AcceptType {
		JSON,
		XML;
		
		public static AcceptType GetEnum (String type) {
			AcceptType reqType = null;
			try {
				reqType = AcceptType.valueOf(type);
			} catch(Exception ex) {
				
			}
			
			return reqType;
		}
	}
	
	private static transient Logger log = LoggerFactory.getLogger(HttpUrlInputs.class);
	
	/**
	 * Fetched from the servlet's injector each time an instance is constructed.
	 */
	private HttpClientPool httpClient = CvGuiceServletConfig.getInstance(HttpClientPool.class);
	
	public String url;
	public RequestType reqtype;
	public AcceptType accType;
	public Map<String,String> headers = new HashMap<String,String>();
	public String payload;
	/**
	 * super.clone copies fields by reference, so a clone shares this object's headers map and
	 * client.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * execute the api url
	 * @return
	 * @throws CvException 
	 */
	public String execute() throws CvException {
		String content = null;
		// A stop request of the crawl thread ends the crawl before its next request.
		if (Thread.currentThread() instanceof HttpClient.HttpThread && ((HttpClient.HttpThread) Thread.currentThread()).isStopRequest()) {
			throw new CvException(1, "Crawl stopped");
		}
		// The stop check sits outside this try, so its CvException reaches the caller as is rather
		// than being rewrapped.
		try {
			log.debug("Exceuting the URL for http rest api "+url);
			if(reqtype == RequestType.GET){
				HttpGet httpGet = null;
				if(url != null && !url.isEmpty())
					httpGet = new HttpGet(url);
				content = httpClient.doGet(httpGet, headers);
			} else if(reqtype == RequestType.POST) {
				HttpPost httpPost = null;
				if(url != null && !url.isEmpty())
					httpPost = new HttpPost(url);
				content = httpClient.doPost(httpPost, null, headers, payload);
			} else {
				throw new CvException(511,"Invalid Request type");
			}
			log.debug("Output "+content);
			if(accType==AcceptType.JSON && !isJSONValid(content)){
				throw new CvException(512,"output of the APi is not Json");
			}
			return content;
		} catch (CvException ce) {
			// Rethrows CvExceptions raised above, such as 511 and 512, with their own code and
			// message, so the generic handler below does not turn them into 501.
			throw new CvException(ce.getErrorCode(),ce.getErrorMessage());
		} catch (Exception e) {
			log.error("exception while executing url "+StackTraceUtil.getBriefErrorDetail(e, 5));
			throw new CvException(501,e.getMessage());
		}
	}
	
	/**
	 * to Validate JSON
	 * @param jsonInString
	 * @return
	 */
	public boolean isJSONValid(String jsonInString) {
		try {
	       final ObjectMapper mapper = new ObjectMapper();
	       mapper.readTree(jsonInString);
	       return true;
		} catch (IOException e) {
		   return false;
		}
	}

}
