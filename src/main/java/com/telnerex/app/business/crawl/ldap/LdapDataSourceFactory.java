/*
 * Registers LdapDataSource as the class for the ldap data source type in the inherited impls map
 * and leaves creation to the base factory.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class LdapDataSourceFactory extends DataSourceFactory {

	public LdapDataSourceFactory(CrawlerController cc) {
		super(cc);
		impls.put(DataSource.Type.ldap.toString(), LdapDataSource.class);
	}
	
	/**
	 * @see DataSourceFactory#create
	 */
	public DataSource create(Map<String, Object> props, String collection) throws Exception {
		// Adds nothing to the base behaviour.
		return super.create(props, collection);
	}

	
}
