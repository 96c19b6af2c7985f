/*
 * DIH data source factory for the eloqua type. Through two overrides it names EloquaJDBCDataSource
 * as the class to create and DataSource.Type.eloqua as the type string.
 */
package com.telnerex.app.business.crawl.dih.eloqua;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.dih.DIHDataSourceFactory;

public class EloquaDIHDataSourceFactory extends DIHDataSourceFactory {
  private static final long serialVersionUID = 1L;

  public EloquaDIHDataSourceFactory(CrawlerController cc) {
    super(cc);
  }

  @Override
  protected Class<? extends DataSource> currentDataSourceClass() {
    return EloquaJDBCDataSource.class;
  }

  @Override
  protected String currentType() { 
    return DataSource.Type.eloqua.toString();
  }
}
