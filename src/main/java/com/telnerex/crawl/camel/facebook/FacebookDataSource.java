/*
 * Facebook data source: it holds the property key names for the page id to crawl, the
 * comma-separated crawl selections, and the per-type property names that
 * FacebookManager.readingProperty uses in its first column.
 */
package com.telnerex.crawl.camel.facebook;

import com.telnerex.crawl.camel.base.CamelDataSource;

public class FacebookDataSource extends CamelDataSource{
	private static String dsType = "facebook";
	public static String FACEBOOK_ID = "fbId";
	public static String FACEBOOK_CRAWL_SELECTIONS = "fbCrawlSelections";
	public static String pageProperties= "pageProperty";
	public static String postProperties= "postProperty";
	public static String userProperties= "userProperty";
	public static String eventProperties= "eventProperty";
	public static String photoProperties= "photoProperty";
	public static String videoProperties= "videoProperty";
	public static String albumProperties= "albumProperty";
	
	public FacebookDataSource() {
		super();
	}
	/**
	 * Uses the fixed type "facebook" together with the given crawler type and collection.
	 */
	public FacebookDataSource(String crawlerType, String collection) {
		super(dsType, crawlerType, collection);
	}
	public FacebookDataSource(String dsType, String crawlerType, String collection) {
		super(dsType, crawlerType, collection);
	}
	
}
