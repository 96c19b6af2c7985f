/*
 * Parses JSON body text into an object or into the objects of an array, tags each with a record
 * type, and posts it through one shared HttpJsonPost. processJSONArray and processJSONObject fetch
 * the context by data-source id and call processJSONAndPost. That method reads the field map and
 * target list for the record type from the context's custom properties. It posts once per target.
 */
package com.telnerex.crawl.camel.common;

import com.telnerex.app.business.crawl.http.HttpJsonPost;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelClient;
import com.telnerex.crawl.camel.base.CamelCrawlerController;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONProcessor {
	private HttpJsonPost httpJsonPost;

	public JSONProcessor() {
		this.httpJsonPost = new HttpJsonPost();
	}

	public synchronized void processJSONAndPost(CVDefaultCamelContext ctxt, String dsId, JSONObject obj)
			throws UnsupportedEncodingException {
		// The record type picks both lookups: "tweetObj" reads "tweetField" and "tweetSplit" from
		// the custom properties.
		String fieldType = obj.getString("recordType").replace("Obj", "Field");
		String splitType = obj.getString("recordType").replace("Obj", "Split");
		// Encodes the text as ISO-8859-1 bytes and decodes those bytes as UTF-8; characters
		// outside Latin-1 become '?' before decoding.
		String jsonString = new String(obj.toString().getBytes("ISO-8859-1"), "UTF-8");
		Map<String, String> fields = (Map<String, String>) ctxt.getCustomProperties().get(fieldType);
		JSONArray split = (JSONArray) ctxt.getCustomProperties().get(splitType);
		// With no split list for this record type, nothing is posted and no error is raised.
		if (split != null) {
			for (int i = 0; i < split.length(); i++) {
				try {
					this.httpJsonPost.postJsonData(ctxt.getGlobalOption("collection"),
							split.getString(i), fields, jsonString, dsId,
							ctxt.getGlobalOption("sea_push_counter"), null);
				} catch (Exception e) {
					// A failed post is logged and the loop moves on to the next target.
					CamelCrawlerController.log.error("Posting JSON failed ", e);
				}
			}
		}
	}

	public void processJSONArray(CamelClient client, String inBody, Long id, Object recordType) throws Exception {
		if (inBody != null) {
			JSONArray pushData = new JSONArray(inBody);
			for (int i = 0; i < pushData.length(); i++) {
				// Mutates the parsed element in place so the recordType it carries drives the
				// lookups in processJSONAndPost.
				pushData.getJSONObject(i).put("recordType", recordType);
				CamelContext ctxt = client.getContext(id);
				this.processJSONAndPost((CVDefaultCamelContext) ctxt, id.toString(), pushData.getJSONObject(i));
			}
		}
	}

	public void processJSONObject(CamelClient client, String inBody, Long id, Object recordType) throws Exception {
		if (inBody != null) {
			JSONObject pushData = new JSONObject(inBody);
			pushData.put("recordType", recordType);
			CamelContext ctxt = client.getContext(id);
			this.processJSONAndPost((CVDefaultCamelContext) ctxt, id.toString(), pushData);
		}
	}
}
