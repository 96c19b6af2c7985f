/*
 * Crawl state type for CSV datasources; it adds nothing to CrawlState.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.business.crawl.CrawlState;

public class CSVCrawlState extends CrawlState {

}
