/*
 * Holds a web crawl's settings as named properties of the inherited data source and turns them
 * into Nutch-style filter lines and a job name. Property values may be a single String or a list,
 * and getList turns either form into a list. The include and exclude builders prefix entries with
 * '+' or '-', and the include list also gets each seed URL as a "+^" entry. getJobNameKey builds
 * the text used as both crawl id and task name.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.common.util.CvSolrCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class WebDataSource extends DataSource {
	private static final long serialVersionUID = 1L;
	
	public static final String NUTCH_SERVER = "nutchServer";
	public static final String URLS = "urls";
	public static final String COLLECTION = "collection";
	public static final String CRAWL_ID = "crawlID";
	public static final String CRAWL_DEPTH = "crawlDepth";
	public static final String EXCLUDE_PATHS = "excludePaths";
	public static final String INCLUDE_PATHS = "includePaths";
	public static final String ADDITIONAL_OPTIONS = "additionalOptions";
	public static final String INCLUDE_FILETYPES = "includeFileTypes";
	public static final String EXCLUDE_FILETYPES = "excludeFileTypes";
	public static final String TASKNAME = "taskName";
	public static final String DELETE_IF_EXIST = "deleteIfExist";
	public static final String UPDATE_DIRECTLY = "updateDirectly";
	public static final String START_TASK = "startTask";
	public static final String REUSE_IF_EXISTS = "reuseIfExist";
	public static final String SOLR_INDEX_PARAM = "solrindexParams";
	public static final String ACTION = "action";
	public static final String CLEAN = "clean";
	public static final String IS_UPDATED = "isUpdated";
	/**
	 * The key is "fullrun". startJob reads it together with IS_UPDATED to decide how much to
	 * clean.
	 */
	public static final String CLEAR_INDEX_BEFORE_NEXT_RUN = "fullrun";
		
	WebDataSource() {		
	}
	
	public WebDataSource(String crawlerType, String collection) {
		super(Type.web.toString(), crawlerType, collection);
	}

	/**
	 * Drops blank entries and a bare "-". An entry without a leading '-' is trimmed and prefixed,
	 * so " /private " becomes "-/private", while one already starting with '-' is kept untrimmed.
	 */
	public List<String> customExcludePath() {
		
		List<String> args = getExcludePath();
		List<String> customExcludePath = new ArrayList<String>();		
		
		if (args != null && !args.isEmpty()) {
			for (int i = 0;i < args.size(); i++) {
				String exclPath = args.get(i);
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(exclPath) && !exclPath.equalsIgnoreCase("-")) {
					if(!exclPath.startsWith("-")) {
						exclPath = "-" + exclPath.trim();
					} 
					customExcludePath.add(exclPath);
				}
			}
		}		
		return customExcludePath;
	}
	
	/**
	 * Same rules with '+', so "docs" becomes "+docs". Seed URLs are then appended below.
	 */
	public List<String> customIncludePath() {
		
		List<String> args = getIncludePath();
		List<String> customIncludePath = new ArrayList<String>();		
		
		if (args != null && !args.isEmpty()) {
			for (int i = 0;i < args.size(); i++) {
				String inclPath = args.get(i);
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(inclPath) && !inclPath.equalsIgnoreCase("+")) {
					if(!inclPath.startsWith("+")) {
						inclPath = "+" + inclPath.trim();
					} 
					customIncludePath.add(inclPath);
				}
			}
		}
		
		// Every seed URL is also allowed as an include prefix
		List<String> urls = getURLs();
		if (urls != null && !urls.isEmpty()) {
			for (int i = 0;i < urls.size(); i++) {
				// A seed such as abc becomes "+^abc" and is skipped if that exact entry is already
				// present.
				String inclPath = "+^" + urls.get(i);
				if (!customIncludePath.contains(inclPath)) {
					customIncludePath.add(inclPath);
				}
			}
		}
		
		return customIncludePath;
	}
	
	public String getCrawlID() {
		return this.getJobNameKey();
	}
	
	public List<String> getExcludePath() {
		List<String> args = null;
		Object o = getProperty(EXCLUDE_PATHS);
		args = getList(o);
		return args;
	}

	public List<String> getIncludePath() {
		List<String> args = null;
		Object o = getProperty(INCLUDE_PATHS);
		args = getList(o);
		return args;
	}

	/**
	 * Only spaces in the name and collection and dots in the IP are replaced. A blank name or
	 * collection becomes empty, and a blank IP becomes UNKNOWN. For example, id 7, name "My Site",
	 * collection "docs" and no IP give "CVSEA_7_My-Site_docs_UNKNOWN".
	 */
	@Override
	public String getJobNameKey() {
		String dsId = this.getId().toString();
		String dsName = this.getDisplayName();
		String collection = this.getCollection();
		String localIP = CrawlerUtils.getlocalIP();
		
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsName)) {
			dsName = "";
		} else {
			dsName = dsName.replace(' ', '-');
		}
		
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(collection)) {
			collection = "";
		} else {
			collection = collection.replace(' ', '-');
		}
		
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(localIP)) {
			localIP = "UNKNOWN";
		} else {
			localIP = localIP.replace('.', '-');
		}
		return String.format("CVSEA_%s_%s_%s_%s", dsId, dsName,collection, localIP);
	}

	/**
	 * Null gives a new empty list, and a String gives a one-element list. A List is returned as
	 * the same object, with its elements unchecked. Any other type gives null, which is why
	 * callers test for null.
	 */
	public List<String> getList(Object o) {
		List<String> args = null;
		if (o == null) return new ArrayList<String>();
		else if (o instanceof String) {
			args = new ArrayList<String>();
			args.add((String) o);
		} else if (o instanceof List<?>){
			args = (List<String>) o;
		}
		return args;
	}

	/**
	 * Falls back to NutchServer.getDefaultServer() when the property is unset. A non-String value
	 * throws ClassCastException.
	 */
	public String getNutchServer() {
		String server = null;
		Object obj = getProperty(NUTCH_SERVER);
		if (obj != null) server = (String) obj;
		else server = NutchServer.getDefaultServer();
		return server;
	}
		
	public String getTaskName() {
		return this.getJobNameKey();
	}
	
	public List<String> getURLs() {
		List<String> args = null;
		Object o = getProperty(URLS);
		args = getList(o);
		return args;
	}
	
	public void setExcludePath(List<String> args) {
		setProperty(EXCLUDE_PATHS, args);
	}
	
	public void setIncludePath(List<String> args) {
		setProperty(INCLUDE_PATHS, args);
	}
	
	/**
	 * Stores the server only when its health check passes. Otherwise the previous value stays,
	 * with no error.
	 */
	public void setNutchServer(String serverName) {
		if (NutchServer.healthCheck(serverName)) {
			setProperty(NUTCH_SERVER, serverName);
		}
	}
	
	public void setURLs(List<String> args) {
		setProperty(URLS, args);
	}
}
