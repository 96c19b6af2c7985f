/*
 * Factory that registers JDBCDataSource under the "jdbc" type name, so the base factory creates
 * JDBC data sources. The constructor calls the two protected methods, so a subclass can register a
 * different type and class by overriding them.
 */
package com.telnerex.app.business.crawl.dih;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class DIHDataSourceFactory extends DataSourceFactory {
	
	private static final long serialVersionUID = 1L;
	

	public DIHDataSourceFactory(CrawlerController cc)
    {
        super(cc);
        impls.put(currentType(), currentDataSourceClass());
    }

    @Override
    public DataSource create(Map<String, Object> m, String collection) throws Exception
    {
        return super.create(m, collection);
    }

    protected Class<? extends DataSource> currentDataSourceClass()
    {
        return JDBCDataSource.class;
    }

    protected String currentType()
    {
        return DataSource.Type.jdbc.toString();
    }
    

}
