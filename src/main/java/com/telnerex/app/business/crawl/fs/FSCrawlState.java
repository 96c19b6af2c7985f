/*
 * Job state type that FSCrawlerController creates and casts its states to.
 */
package com.telnerex.app.business.crawl.fs;

import com.telnerex.app.business.crawl.CrawlState;

public class FSCrawlState extends CrawlState {
}
