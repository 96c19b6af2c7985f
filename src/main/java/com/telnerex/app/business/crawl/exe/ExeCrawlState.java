/*
 * Crawl state type for executable crawls, adding nothing to CrawlState.
 */
package com.telnerex.app.business.crawl.exe;

import com.telnerex.app.business.crawl.CrawlState;

public class ExeCrawlState extends CrawlState
{
}
