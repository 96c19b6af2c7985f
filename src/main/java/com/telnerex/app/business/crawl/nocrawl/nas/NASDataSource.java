/*
 * Fixes the data source type to nas, both in the value passed to the base constructor and in
 * currentDSType, and builds the job name key from that type and the id.
 */
package com.telnerex.app.business.crawl.nocrawl.nas;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSource;

public class NASDataSource extends NoCrawlBaseDataSource
{
  private static final long serialVersionUID = 1L;

	NASDataSource()
	{
		super();
	}
	    
    public NASDataSource(String crawlerType, String collection)
  	{
      super(DataSource.Type.nas.toString(), crawlerType, collection);
  	}
    
    @Override
    protected String currentDSType()
    {
     return DataSource.Type.nas.toString();
    }
    @Override
		public String getJobNameKey()
		{
			// The key is the type string, an underscore, then id, so an id of 7 gives a key ending
			// in _7.
			return currentDSType() + "_" + id;
		}
}
