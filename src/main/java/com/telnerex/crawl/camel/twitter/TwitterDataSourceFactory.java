/*
 * Registers TwitterDataSource as the implementation for the twitter data source type on top of the
 * base Camel factory; create adds nothing and defers to the base class.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.crawl.camel.base.CamelDataSourceFactory;

import java.util.Map;

public class TwitterDataSourceFactory extends CamelDataSourceFactory {

    public TwitterDataSourceFactory(CrawlerController cc) {
        super(cc);
        this.impls.put(DataSource.Type.twitter.toString(), TwitterDataSource.class);
    }

    @Override
    public DataSource create(Map<String, Object> dsProps, String collection) throws Exception {
        return super.create(dsProps, collection);
    }

}
