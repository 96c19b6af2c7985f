/*
 * Tells the no-crawl factory base which class and which type string to use for NAS data sources.
 */
package com.telnerex.app.business.crawl.nocrawl.nas;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSourceFactory;

public class NASDataSourceFactory extends NoCrawlBaseDataSourceFactory 
{
	private static final long serialVersionUID = 1L;

	public NASDataSourceFactory(CrawlerController cc)
	{
		super(cc);
	}

	@Override
  protected Class<? extends DataSource> currentDataSourceClass() 
  {
    return NASDataSource.class;
  }

	@Override
  protected String currentType() 
  {
    // Must match NASDataSource.currentDSType, since both read the same nas enum value.
    return DataSource.Type.nas.toString();  
  }

  
}
