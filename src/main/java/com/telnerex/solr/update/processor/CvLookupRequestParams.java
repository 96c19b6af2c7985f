package com.telnerex.solr.update.processor;

import java.util.Map;

/**
 * One lookup that enriches an incoming document (element of the "lookupparams" JSON list).
 * <ul>
 * <li>sourcetype: "solr" (default), a core of this node, or "external", an HTTP URL answering
 * JSON;</li>
 * <li>source: the core name, or the URL;</li>
 * <li>query: for solr the query (q) run on the core; for external it is appended to the URL.
 * $field$ stands for the first value of that field of the incoming document (escaped for the
 * query, URL-encoded for external; not ${field}, which Solr expands from the request parameters
 * before the processor sees them);</li>
 * <li>fieldmap: field of the found record to field of the incoming document; the source name
 * "$count$" gives the number of records found;</li>
 * <li>dolookup: false turns this lookup off (default on).</li>
 * </ul>
 * The setters take the raw values Gson produces (strings, booleans, maps), since the processor
 * factory may fill the bean reflectively from a parsed map.
 */
public class CvLookupRequestParams {

	public static final String SOURCE_TYPE_SOLR = "solr";
	public static final String SOURCE_TYPE_EXTERNAL = "external";
	public static final String META_PARAM_COUNT = "$count$";

	private String sourcetype;
	private String source;
	private String query;
	private Map<String, Object> fieldmap;
	private Object dolookup;

	public CvLookupRequestParams() {
	}

	public String getSourcetype() {
		return sourcetype;
	}

	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Map<String, Object> getFieldmap() {
		return fieldmap;
	}

	public void setFieldmap(Map<String, Object> fieldmap) {
		this.fieldmap = fieldmap;
	}

	public Object getDolookup() {
		return dolookup;
	}

	public void setDolookup(Object dolookup) {
		this.dolookup = dolookup;
	}

	/** True unless dolookup is false (Boolean or text). */
	public boolean isLookupEnabled() {
		return dolookup == null || !"false".equalsIgnoreCase(dolookup.toString().trim());
	}

	/** True when sourcetype is "external"; anything else means a Solr core. */
	public boolean isExternal() {
		return sourcetype != null && SOURCE_TYPE_EXTERNAL.equalsIgnoreCase(sourcetype.trim());
	}
}
