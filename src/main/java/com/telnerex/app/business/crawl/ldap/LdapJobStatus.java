/*
 * Carries the connector's report on a crawl: its job state, UNKNOWN until set, plus an error
 * message and code.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.business.crawl.CrawlStatus;

public class LdapJobStatus {
	public CrawlStatus.JobState jobState = CrawlStatus.JobState.UNKNOWN;
	public String errorMsg;
    public int errCode;
}
