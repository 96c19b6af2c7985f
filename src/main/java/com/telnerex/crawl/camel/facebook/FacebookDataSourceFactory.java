/*
 * Registers FacebookDataSource under the facebook type name in the inherited impls map, so the
 * base factory's create can build it. The create override only delegates.
 */
package com.telnerex.crawl.camel.facebook;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.crawl.camel.base.CamelDataSourceFactory;

import java.util.Map;

public class FacebookDataSourceFactory extends CamelDataSourceFactory{
	@SuppressWarnings("unchecked")
	public FacebookDataSourceFactory(CrawlerController cc){
		super(cc);
		impls.put(DataSource.Type.facebook.toString(), FacebookDataSource.class);
		
	}
	@Override
	public DataSource create(Map<String, Object> m, String collection) throws Exception {
		return super.create(m, collection);
	}

}
