/*
 * A mutable status holder that starts as RUNNING, with error code 0 and no message.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.business.crawl.CrawlStatus;

public class HttpJobStatus {
	
	public CrawlStatus.JobState jobState = CrawlStatus.JobState.RUNNING;
	public String errorMsg;
	public int errorCode;
}
