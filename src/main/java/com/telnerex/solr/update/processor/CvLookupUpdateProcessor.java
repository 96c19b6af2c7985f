package com.telnerex.solr.update.processor;

import com.telnerex.solr.datasource.CoreCollections;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.request.SolrQueryRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enriches documents from lookups ({@link CvLookupRequestParams}): for each lookup it finds the
 * first record matching the query built from the document and copies the mapped fields of that
 * record into the document (replacing their values), and the number of records found into the
 * field mapped from "$count$". Lookups that are off, or lack a source or a field map, are dropped;
 * when none is left {@link #getRequestParams()} is null.
 */
public class CvLookupUpdateProcessor {

	private static final Logger log = LoggerFactory.getLogger(CvLookupUpdateProcessor.class);

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$([\\w.-]+)\\$");

	private static final CloseableHttpClient httpClient = HttpClients.createSystem();

	private final SolrQueryRequest request;
	private final List<CvLookupRequestParams> requestParams;

	public CvLookupUpdateProcessor(SolrQueryRequest request, List<CvLookupRequestParams> params) {
		this.request = request;
		List<CvLookupRequestParams> usable = new ArrayList<>();
		if (params != null) {
			for (CvLookupRequestParams p : params) {
				if (p != null && p.isLookupEnabled() && p.getSource() != null && !p.getSource().trim().isEmpty()
						&& p.getFieldmap() != null && !p.getFieldmap().isEmpty())
					usable.add(p);
				else
					log.debug("Lookup skipped, it is off or lacks source or fieldmap");
			}
		}
		this.requestParams = usable.isEmpty() ? null : usable;
	}

	/** The lookups in use, or null when there is none. */
	public List<CvLookupRequestParams> getRequestParams() {
		return requestParams;
	}

	/**
	 * Runs every lookup on the document. A lookup whose query needs a field the document lacks is
	 * skipped for it.
	 */
	public void ProcessDocument(SolrInputDocument doc) throws Exception {
		if (requestParams == null || doc == null)
			return;
		for (CvLookupRequestParams p : requestParams) {
			boolean external = p.isExternal();
			String query = fill(p.getQuery(), doc, external);
			if (query == null) {
				log.debug("Lookup on {} skipped, the document lacks a field of query {}", p.getSource(), p.getQuery());
				continue;
			}
			LookupResult result = external ? lookupExternal(p, query) : lookupSolr(p, query);
			for (Map.Entry<String, Object> map : p.getFieldmap().entrySet()) {
				if (map.getValue() == null)
					continue;
				String dest = map.getValue().toString();
				if (CvLookupRequestParams.META_PARAM_COUNT.equals(map.getKey())) {
					doc.setField(dest, result.count);
				} else if (result.record != null && result.record.get(map.getKey()) != null) {
					doc.removeField(dest);
					Object value = result.record.get(map.getKey());
					if (value instanceof Collection) {
						for (Object v : (Collection<?>) value)
							doc.addField(dest, v);
					} else {
						doc.addField(dest, value);
					}
				}
			}
		}
	}

	/** The first record found (field to value) and the number of records found. */
	private static class LookupResult {
		Map<String, Object> record;
		long count;
	}

	/** Replaces $field$ by the document's first value; null when the document lacks a field. */
	private static String fill(String template, SolrInputDocument doc, boolean external) {
		if (template == null)
			return external ? "" : "*:*";
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = doc.getFieldValue(m.group(1).trim());
			if (value == null)
				return null;
			String text = external ? URLEncoder.encode(value.toString(), StandardCharsets.UTF_8)
					: ClientUtils.escapeQueryChars(value.toString());
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private LookupResult lookupSolr(CvLookupRequestParams p, String query) throws Exception {
		CoreContainer cores = request != null && request.getCore() != null ? request.getCore().getCoreContainer()
				: CoreCollections.getInstance().getCoreContainer();
		SolrQuery q = new SolrQuery(query);
		q.setRows(1);
		for (String field : p.getFieldmap().keySet())
			if (!CvLookupRequestParams.META_PARAM_COUNT.equals(field))
				q.addField(field);
		// Not closed: closing an EmbeddedSolrServer shuts its core container down.
		EmbeddedSolrServer server = new EmbeddedSolrServer(cores, p.getSource().trim());
		QueryResponse rsp = server.query(q);
		LookupResult result = new LookupResult();
		result.count = rsp.getResults().getNumFound();
		if (!rsp.getResults().isEmpty()) {
			SolrDocument found = rsp.getResults().get(0);
			result.record = new LinkedHashMap<>();
			for (String name : found.getFieldNames())
				result.record.put(name, found.getFieldValues(name));
		}
		return result;
	}

	/**
	 * GETs source + query. A JSON object is the record; a JSON array gives its first element as the
	 * record and its size as the count.
	 */
	private static LookupResult lookupExternal(CvLookupRequestParams p, String query) throws IOException {
		HttpGet get = new HttpGet(p.getSource().trim() + query);
		String body;
		try (CloseableHttpResponse rsp = httpClient.execute(get)) {
			int status = rsp.getStatusLine().getStatusCode();
			body = rsp.getEntity() == null ? "" : EntityUtils.toString(rsp.getEntity(), StandardCharsets.UTF_8);
			if (status != 200)
				throw new IOException("Lookup " + get.getURI() + " answered HTTP " + status);
		}
		LookupResult result = new LookupResult();
		JsonElement json = JsonParser.parseString(body);
		JsonObject record = null;
		if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			result.count = array.size();
			if (array.size() > 0 && array.get(0).isJsonObject())
				record = array.get(0).getAsJsonObject();
		} else if (json.isJsonObject()) {
			record = json.getAsJsonObject();
			result.count = 1;
		}
		if (record != null) {
			result.record = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : record.entrySet())
				result.record.put(e.getKey(), toValue(e.getValue()));
		}
		return result;
	}

	private static Object toValue(JsonElement e) {
		if (e == null || e.isJsonNull())
			return null;
		if (e.isJsonArray()) {
			List<Object> values = new ArrayList<>();
			for (JsonElement item : e.getAsJsonArray())
				values.add(toValue(item));
			return values;
		}
		if (e.isJsonPrimitive()) {
			if (e.getAsJsonPrimitive().isBoolean())
				return e.getAsBoolean();
			if (e.getAsJsonPrimitive().isNumber())
				return e.getAsNumber();
			return e.getAsString();
		}
		return e.toString();
	}
}
