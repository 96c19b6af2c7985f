/*
 * Mutable result holder: jobState starts UNKNOWN, statusFlag false and message null.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.app.business.crawl.CrawlStatus.JobState;

public class NutchJobStatus
{
	public JobState jobState = JobState.UNKNOWN;
	public String message;
	public boolean statusFlag;
}
