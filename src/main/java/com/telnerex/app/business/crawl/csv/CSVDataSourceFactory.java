/*
 * Registers CSVDataSource under the csv type name so the base factory can build CSV datasources
 * for its controller; create only delegates to the base implementation.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.DataSourceFactory;

import java.util.Map;

public class CSVDataSourceFactory extends DataSourceFactory {
  private static final long serialVersionUID = 1L;
  
  
  public CSVDataSourceFactory(CrawlerController cc) {
    super(cc);
    impls.put(DataSource.Type.csv.toString(), CSVDataSource.class);
  }

  @Override
  public DataSource create(Map<String, Object> dsparams, String collection) throws Exception {
    return super.create(dsparams, collection);
  }
}
