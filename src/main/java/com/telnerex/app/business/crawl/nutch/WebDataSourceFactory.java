/*
 * Registers WebDataSource as the class for the web data source type, so the inherited create
 * builds web data sources. The create override only delegates to the parent.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class WebDataSourceFactory extends DataSourceFactory {
	private static final long serialVersionUID = 1L;

	public WebDataSourceFactory(CrawlerController cc) {
        super(cc);
        impls.put(DataSource.Type.web.toString(), WebDataSource.class);
    }
	
	@Override
	public DataSource create(Map<String, Object> map, String collection)
			throws Exception {
		return super.create(map, collection);
	}
}
