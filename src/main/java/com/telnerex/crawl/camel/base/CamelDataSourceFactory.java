/*
 * Adds no behavior and only passes the crawler controller to the base data-source factory.
 */
package com.telnerex.crawl.camel.base;

import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

public class CamelDataSourceFactory extends DataSourceFactory{
	public CamelDataSourceFactory(CrawlerController crawlerController) {
		super(crawlerController);
	}
}
