/*
 * Marker subclass of CrawlState for jobs run by CamelCrawlerController; it adds no members.
 */
package com.telnerex.crawl.camel.base;

import com.telnerex.app.business.crawl.CrawlState;

public class CamelCrawlState extends CrawlState {

}
