/*
 * DIH crawler controller for the salesforce data source type. It passes the injected core
 * container and collection manager to the base controller and supplies a salesforce factory.
 */
package com.telnerex.app.business.crawl.dih.salesforce;

import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.dih.DIHCrawlerController;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

public class SFDIHCrawlerController extends DIHCrawlerController {

	@Inject
	public SFDIHCrawlerController(CvCoreContainer cores,
	        CollectionManager cm) {
		super(cores, cm);
	}

	@Override
	protected DataSourceFactory createDataSourceFactory() {
		// Gives the factory this controller as its CrawlerController.
		return new SFDIHDataSourceFactory(this);
	}

}
