/*
 * Adds nothing to CrawlState; startJob expects job states of this type.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.business.crawl.CrawlState;

public class HttpCrawlState extends CrawlState {

}
