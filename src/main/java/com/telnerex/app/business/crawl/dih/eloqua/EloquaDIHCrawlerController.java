/*
 * DIH crawler controller for the eloqua data source type. It hands the injected core container and
 * collection manager to the base controller and supplies an eloqua factory.
 */
package com.telnerex.app.business.crawl.dih.eloqua;

import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.dih.DIHCrawlerController;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

public class EloquaDIHCrawlerController extends DIHCrawlerController {

	@Inject
	public EloquaDIHCrawlerController(CvCoreContainer cores,
	        CollectionManager cm) {
		super(cores, cm);
	}

	@Override
	protected DataSourceFactory createDataSourceFactory() {
		// Gives the factory this controller as its CrawlerController.
		return new EloquaDIHDataSourceFactory(this);
	}

}
