/*
 * Binds the NAS data source type to the no-crawl controller base. The injected core container and
 * collection manager go unchanged to the base constructor. The data source factory it creates is a
 * NASDataSourceFactory given this controller instance.
 */
package com.telnerex.app.business.crawl.nocrawl.nas;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseCrawlerController;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

import java.util.Map;

public class NASCrawlerController extends NoCrawlBaseCrawlerController 
{
	/**
	 * Guice supplies both arguments when the controller is obtained through injection.
	 */
	@Inject
	public NASCrawlerController(CvCoreContainer cores, CollectionManager cm)
	{
		super(cores,cm);
	}

	@Override
	protected DataSourceFactory createDataSourceFactory()
	{
		return new NASDataSourceFactory(this);
	}

	@Override
	public void SubClassValidate(String paramString, Map<String, Object> paramMap) throws Exception 
	{
		
	}
	
	@Override
  public void startJob(CrawlId crawlID, RequestParams input) throws Exception 
  {
  	
  }


	
	
}
