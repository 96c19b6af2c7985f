/*
 * Abstract data source factory that, as soon as it is constructed, registers one type string and
 * one DataSource class, both supplied by the subclass, in the inherited impls table.
 */
package com.telnerex.app.business.crawl.nocrawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public abstract class NoCrawlBaseDataSourceFactory extends DataSourceFactory {

    private static final long serialVersionUID = 1L;

    public NoCrawlBaseDataSourceFactory(CrawlerController cc) {
        super(cc);
        // currentType and currentDataSourceClass are overridden methods called during superclass
        // construction; the shown overrides return constants, so they give correct values before
        // subclass fields exist.
        impls.put(currentType(), currentDataSourceClass()); 
    }

    @Override
    public DataSource create(Map<String, Object> m, String entity) throws Exception {
        return super.create(m, entity);
    }

    protected abstract Class<? extends DataSource> currentDataSourceClass();

    protected abstract String currentType();
}
