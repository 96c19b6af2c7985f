/*
 * Extends the base data source with key names for credentials, config, shutdown timeout and
 * field-name settings, an in-memory idle counter, and a job-name key built from the id and display
 * name.
 */
package com.telnerex.crawl.camel.base;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CvSolrCommonUtils;

public class CamelDataSource extends DataSource {
	public static String ACCESS_TOKEN_SECRET = "accessTokenSecret";
	public static String ACCESS_TOKEN = "accessToken";
	public static String CONSUMER_KEY = "consumerKey";
	public static String CONSUMER_SECRET = "consumerSecret";
	public static String CONFIG = "config";
	public static String APP_ID = "appId";
	public static String APP_SECRET = "appSecret";
	public static String SHUTDOWN_TIMEOUT = "shutdownTimeout";
	public static final String FIELD_NAMES = "fieldNames";
	public static final String GET_SCHMEA_FIELD_NAMES = "getSchemaFieldNames";
	/**
	 * Starts at zero and changes only through incrementIdleCount and resetIdleCount; it is not
	 * stored as a property.
	 */
	private int idleCount = 0;
	
	public CamelDataSource() {
	}
	
	public CamelDataSource(String source, String sourceType, String collection) {
		super(source, sourceType, collection);
		// Only this constructor seeds sea_push_counter with 1; the no-argument constructor leaves
		// it unset.
		this.setProperty("sea_push_counter", 1);
	}
	
	public int getIdleCount() {
		return idleCount;
	}
	
	@Override
	public String getJobNameKey() {
		String id = this.getId().toString();
		String displayName = this.getDisplayName();
		// Example: id 42 with display name "My Feed" gives "camel_42_My-Feed"; a null or blank
		// name gives "camel_42_".
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(displayName)) {
			displayName = "";
		} else {
			displayName = displayName.replace(' ', '-');
		}
		return String.format("camel_%s_%s", id, displayName);
	}
	
	public void incrementIdleCount() {
		this.idleCount ++;
	}
	
	public void resetIdleCount() {
		this.idleCount = 0;
	}
	
	public void setConfig(String config){
		this.setProperty(CONFIG, config);
	}
}
