package com.telnerex.app.business.crawl.dih;

import com.telnerex.app.business.crawl.CrawlState;

/**
 * Crawl state for DIH based crawls.
 */
public class DIHCrawlState extends CrawlState {
}
