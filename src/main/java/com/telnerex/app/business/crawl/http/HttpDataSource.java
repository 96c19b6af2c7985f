/*
 * A data source for HTTP crawls. It defines property keys for request, authentication, pagination
 * and incremental settings, and builds a job name key from the id and display name. Its two enums
 * are parsed leniently from stored strings.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CvSolrCommonUtils;

public class HttpDataSource extends DataSource {

	public static final String WEB_URL = "webUrl";
	public static final String SPLIT = "split";
	public static final String REQUEST_TYPE = "reqType";
	public static final String ACCEPT_TYPE = "acceptType";
	public static final String HEADERS = "headers";
	public static final String PAYLOAD = "payload";
	public static final String JSON_FIELDS = "fields";
	public static final String AUTH_INPUTS = "authInputs";
	public static final String IS_PAGINATE = "isPaginate";

	public static final String START_PARAM_NAME = "startParamName";
	public static final String START_PARAM_VALUE = "startParamValue";
	public static final String INCREMENTAL_PARAM_NAME = "incrementalParamName";
	public static final String INCREMENTAL_PARAM_VALUE = "incrementalParamValue";
	public static final String INCREMENTAL_TYPE = "incrementalType";
	public static final String TOTAL_LOOP_TYPE = "totalLoopType";
	public static final String TOTAL_LOOP_VALUE = "totalLoopValue";
	public static final String CURSOR_PARAM_NAME = "cursorParamName";
	public static final String CURSOR_START_VALUE = "cursorStartValue";
	public static final String CURSOR_NEXT_PATH = "cursorNextPath";
	public static final String PRIMARY_KEY = "primary_key";
	public static final String INCREMENTAL_QUERY = "delta_sql_query";
	public static final String HTTP_AUTH_CONFIG = "httpAuthConfig";

	protected HttpDataSource() {
		super();
	}

	/**
	 * The push counter starts at 1; startJob increments it before each run.
	 */
	public HttpDataSource(String crawlerType, String collection) {
		super(DataSource.Type.http.toString(), crawlerType, collection);

		setProperty("sea_push_counter", 1);
	}

	/**
	 * Example: id 12 and name "My Feed" give "Json__12_My-Feed", and a blank name gives
	 * "Json__12_". Only spaces are replaced.
	 */
	@Override
	public String getJobNameKey() {
		String dsId = getId().toString();
		String dsName = getDisplayName();
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsName)) {
			dsName = "";
		} else {
			dsName = dsName.replace(' ', '-');
		}
		return String.format("Json__%s_%s", dsId, dsName);
	}

	public enum IncrementalType {

		Offset, Page, Cursor, Custom;

		/**
		 * valueOf needs the exact, case-sensitive name, so "page", an unknown name or null returns
		 * null instead of throwing; callers must expect null.
		 */
		public static IncrementalType GetEnum(String type) {
			IncrementalType loopType = null;

			try {
				loopType = IncrementalType.valueOf(type);
			} catch (Exception e) {
			}
			return loopType;
		}
	}

	public enum TotalLoopType {

		Count, InlineCount;

		/**
		 * Parsed the same way: the exact constant name, or null for anything else.
		 */
		public static TotalLoopType GetEnum(String type) {
			TotalLoopType totalLoopType = null;

			try {
				totalLoopType = TotalLoopType.valueOf(type);
			} catch (Exception e) {
			}
			return totalLoopType;
		}
	}
}
