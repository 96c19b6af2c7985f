/*
 * Data source factory for executable crawls that maps the exe type name to ExeDataSource and
 * otherwise leaves creation to DataSourceFactory.
 */
package com.telnerex.app.business.crawl.exe;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class ExeDataSourceFactory extends DataSourceFactory {
	  private static final long serialVersionUID = 1L;

	  public ExeDataSourceFactory(CrawlerController cc) {
	    super(cc);
	    // Registering this mapping lets the inherited create build an ExeDataSource for the exe
	    // type.
	    impls.put(DataSource.Type.exe.toString(), ExeDataSource.class);
	  }

	  @Override
	  public DataSource create(Map<String, Object> m, String collection) throws Exception {
	    return super.create(m, collection);
	  }
	}
