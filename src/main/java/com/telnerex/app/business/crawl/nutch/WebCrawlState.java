/*
 * Subclass of CrawlState for web crawls that adds no members.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.app.business.crawl.CrawlState;

public class WebCrawlState  extends CrawlState
{
}
