/*
 * Registers FSDataSource as the class for the "file" data-source type in the inherited impls map,
 * so the base create can build file-system sources. The create override only delegates.
 */
package com.telnerex.app.business.crawl.fs;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class FSDataSourceFactory extends DataSourceFactory {
    private static final long serialVersionUID = 1L;

    public FSDataSourceFactory(CrawlerController controller) {
        super(controller);
        impls.put(DataSource.Type.file.toString(), FSDataSource.class);
    }

    @Override
    public DataSource create(Map<String, Object> properties, String collection) throws Exception {

        return super.create(properties, collection);
    }
}
