package com.telnerex.webanalytics.server;

import com.telnerex.common.HttpClientPool;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query Handler reads the web analytics data of a site core (named by its SiteGUID) and returns
 * it as JSON: top values of a field, actions per page, and navigation flows per session.
 * <p>This class maps to /webanalytics/queryHandler in URI</p>
 * <p>Every request body is a JSON object with "SiteGUID" and an optional Solr "query" (default
 * all documents) that narrows the documents, for example to a time range on _time.</p>
 */
@Path("/webanalytics/queryHandler")
public class QueryHandler extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(QueryHandler.class);
	/** Injected pool for HTTP connections */
	@Inject
	private HttpClientPool httpClient;

	private static final int DEFAULT_ROWS = 10;
	private static final int DEFAULT_SESSION_ROWS = 1000;
	private final String URL = "_url";
	private final String SESSION_ID = "_ssid";
	private final String TIME = "_time";

	/**
	 * Builds the select URL of the site core with the request's query and the given parameters.
	 */
	private static String selectUrl(JSONObject dataReceived, String params) throws JSONException {
		String query = dataReceived.optString("query", "*:*");
		if (query.trim().isEmpty()) {
			query = "*:*";
		}
		return UpdateHandler.solrURL + UpdateHandler.encodePathSegment(dataReceived.getString("SiteGUID")) + "/select?wt=json&q="
				+ UpdateHandler.encodeParam(query) + params;
	}

	/**
	 * getTopData returns the most frequent values of one field, for example browsers (_atbn),
	 * devices (_atdn), operating systems (_atos) or pages (_url).
	 *
	 * @param receivedData
	 *            JSON object with SiteGUID, field, optional rows (default 10) and query
	 * @return response http 200 with a JSON array of {count, data, value}, highest count first
	 */
	@POST
	@Path("/getTopData")
	public Response getTopData(String receivedData) {
		try {
			JSONObject dataReceived = new JSONObject(receivedData);
			String field = dataReceived.getString("field");
			int rows = dataReceived.optInt("rows", DEFAULT_ROWS);
			String uri = selectUrl(dataReceived, "&rows=0&facet=true&facet.mincount=1&facet.field="
					+ UpdateHandler.encodeParam(field) + "&facet.limit=" + rows);
			JSONArray counts = new JSONObject(httpClient.doGet(uri)).getJSONObject("facet_counts")
					.getJSONObject("facet_fields").getJSONArray(field);
			List<ResponseFormat> result = new ArrayList<ResponseFormat>();
			// Facet counts come as a flat list: value, count, value, count, ...
			for (int i = 0; i + 1 < counts.length(); i += 2) {
				result.add(new ResponseFormat(counts.getInt(i + 1), counts.get(i).toString()));
			}
			Collections.sort(result);
			return Response.status(200).entity(new Gson().toJson(result)).build();
		} catch (Exception e) {
			logger.error("Exception occured :", e);
			return Response.status(500).entity("false").build();
		}
	}

	/**
	 * getActions counts the values of an action field (for example _athr, the link followed) on
	 * each page.
	 *
	 * @param receivedData
	 *            JSON object with SiteGUID, field, optional rows (pages, default 10) and query
	 * @return response http 200 with a JSON array of {count, url, field}, pages by descending
	 *         count and, per page, field values by descending count
	 */
	@POST
	@Path("/getActions")
	public Response getActions(String receivedData) {
		try {
			JSONObject dataReceived = new JSONObject(receivedData);
			String field = dataReceived.getString("field");
			int rows = dataReceived.optInt("rows", DEFAULT_ROWS);
			String uri = selectUrl(dataReceived, "&rows=0&facet=true&facet.mincount=1&facet.limit=" + rows
					+ "&facet.pivot=" + UpdateHandler.encodeParam(URL + "," + field));
			JSONArray pages = new JSONObject(httpClient.doGet(uri)).getJSONObject("facet_counts")
					.getJSONObject("facet_pivot").getJSONArray(URL + "," + field);
			List<ActionResponseFormat> result = new ArrayList<ActionResponseFormat>();
			for (int i = 0; i < pages.length(); i++) {
				JSONObject page = pages.getJSONObject(i);
				JSONArray values = page.optJSONArray("pivot");
				if (values == null) {
					continue;
				}
				for (int j = 0; j < values.length(); j++) {
					JSONObject value = values.getJSONObject(j);
					result.add(new ActionResponseFormat(value.getInt("count"), page.get("value").toString(),
							value.get("value").toString()));
				}
			}
			return Response.status(200).entity(new Gson().toJson(result)).build();
		} catch (Exception e) {
			logger.error("Exception occured :", e);
			return Response.status(500).entity("false").build();
		}
	}

	/**
	 * getBehaviour follows each session's pages in time order and counts the moves from page to
	 * page at each step: a session visiting A, B, C gives the links A to B at position 1 and B to C
	 * at position 2. Reloads of the same page are not moves.
	 *
	 * @param receivedData
	 *            JSON object with SiteGUID, optional rows (documents read, default 1000) and query
	 * @return response http 200 with a JSON object: "links" ({source, destination, position,
	 *         weight}, weight = number of sessions), "positions" ({position, data = pages seen at
	 *         that step}) and "colors" ({url, color}, one color per page)
	 */
	@POST
	@Path("/getBehaviour")
	public Response getBehaviour(String receivedData) {
		try {
			JSONObject dataReceived = new JSONObject(receivedData);
			int rows = dataReceived.optInt("rows", DEFAULT_SESSION_ROWS);
			String uri = selectUrl(dataReceived, "&rows=" + rows + "&fl=" + UpdateHandler.encodeParam(SESSION_ID + "," + URL)
					+ "&fq=" + UpdateHandler.encodeParam(URL + ":*") + "&sort=" + UpdateHandler.encodeParam(SESSION_ID + " asc," + TIME + " asc"));
			JSONArray docs = new JSONObject(httpClient.doGet(uri)).getJSONObject("response").getJSONArray("docs");

			Map<String, BehaviourFormat> links = new LinkedHashMap<String, BehaviourFormat>();
			Map<Integer, BehaviourPosition> positions = new LinkedHashMap<Integer, BehaviourPosition>();
			Map<String, BehaviourColor> colors = new LinkedHashMap<String, BehaviourColor>();
			String session = null;
			String previous = null;
			int position = 0;
			for (int i = 0; i < docs.length(); i++) {
				JSONObject doc = docs.getJSONObject(i);
				String currentSession = doc.optString(SESSION_ID, "");
				String url = doc.get(URL).toString();
				if (!currentSession.equals(session)) {
					session = currentSession;
					previous = null;
					position = 0;
				}
				if (url.equals(previous)) {
					continue;
				}
				if (!colors.containsKey(url)) {
					colors.put(url, new BehaviourColor(url, md5Hex(url)));
				}
				BehaviourPosition atPosition = positions.get(position);
				if (atPosition == null) {
					positions.put(position, new BehaviourPosition(position, url));
				} else {
					atPosition.addBehaviourPositionalData(url);
				}
				if (previous != null) {
					String key = position + "\n" + previous + "\n" + url;
					BehaviourFormat link = links.get(key);
					if (link == null) {
						links.put(key, new BehaviourFormat(previous, url, position));
					} else {
						link.setWeight(link.getWeight() + 1);
					}
				}
				previous = url;
				position++;
			}
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("links", new ArrayList<BehaviourFormat>(links.values()));
			result.put("positions", new ArrayList<BehaviourPosition>(positions.values()));
			result.put("colors", new ArrayList<BehaviourColor>(colors.values()));
			return Response.status(200).entity(new Gson().toJson(result)).build();
		} catch (Exception e) {
			logger.error("Exception occured :", e);
			return Response.status(500).entity("false").build();
		}
	}

	// Hex MD5 of the text (32 digits), the source of a stable color per page
	private static String md5Hex(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
