/*
 * Flattens nested JSON into one level. A nested object's keys become parent_child. An array of
 * objects becomes parent_child_array entries, each an array of that key's values gathered across
 * the elements. getJSONObjectData and getJSONArrayData call each other to recurse, and the object
 * passed in is changed in place.
 */
package com.telnerex.crawl.camel.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parse input JSON and flatten it.
 */
public class SimplifyJSON {

	public SimplifyJSON() {
	}

	/**
	 * Gets the JSON data from a JSON Array
	 */
	public JSONObject getJSONArrayData(JSONArray obj) {
		JSONObject simplifiedObj = new JSONObject();
		for (int arrayCount = 0; arrayCount < obj.length(); arrayCount++) {
			// A non-object element ends the merge and stores the whole array under "value", so
			// [1,2] gives {"value":[1,2]}; keys merged from earlier elements stay.
			if (!obj.get(arrayCount).getClass().equals(JSONObject.class)) {
				simplifiedObj.put("value", obj);
				break;
			}
			// Example: [{"a":1},{"a":2,"b":3}] gives {"a":[1,2],"b":[3]}.
			JSONObject processedObj = getJSONObjectData(obj.getJSONObject(arrayCount));
			String[] processedKeys = JSONObject.getNames(processedObj);
			for (int itemCount = 0; processedKeys != null && itemCount < processedKeys.length; itemCount++) {
				if (!simplifiedObj.has(processedKeys[itemCount])) {
					simplifiedObj.put(processedKeys[itemCount],
							new JSONArray().put(processedObj.get(processedKeys[itemCount])));
				} else if (simplifiedObj.has(processedKeys[itemCount])) {
					simplifiedObj.put(processedKeys[itemCount], simplifiedObj.getJSONArray(processedKeys[itemCount])
							.put(processedObj.get(processedKeys[itemCount])));
				}
			}
		}
		return simplifiedObj;
	}

	/**
	 * Gets the JSON data from a JSON Object
	 */
	public JSONObject getJSONObjectData(JSONObject obj) {
		// The key list is taken once before the loop, so keys added or removed inside it do not
		// change what is visited.
		String[] keys = JSONObject.getNames(obj);
		for (int j = 0; keys != null && j < keys.length; j++) {
			if (obj.get(keys[j]).getClass().equals(JSONObject.class)) {
				if (obj.getJSONObject(keys[j]).length() > 0) {
					JSONObject processedObj = getJSONObjectData(obj.getJSONObject(keys[j]));
					String[] processedKeys = JSONObject.getNames(processedObj);
					for (int itemCount = 0; processedKeys != null && itemCount < processedKeys.length; itemCount++) {
						// Example: {"u":{"n":"x"}} becomes {"u_n":"x"}.
						obj.put(keys[j] + "_" + processedKeys[itemCount], processedObj.get(processedKeys[itemCount]));
					}
				}
				// Runs even when the nested object is empty, so empty objects disappear.
				obj.remove(keys[j]);
			} else if (obj.get(keys[j]).getClass().equals(JSONArray.class)) {
				if (obj.getJSONArray(keys[j]).length() > 0) {
					JSONObject processedObj = getJSONArrayData(obj.getJSONArray(keys[j]));
					String[] processedKeys = JSONObject.getNames(processedObj);
					for (int itemCount = 0; processedKeys != null && itemCount < processedKeys.length; itemCount++) {
						// Example: {"t":[{"h":"a"},{"h":"b"}]} becomes {"t_h_array":["a","b"]},
						// and {"t":[1,2]} becomes {"t_value_array":[1,2]}.
						obj.put(keys[j] + "_" + processedKeys[itemCount] + "_array",
								processedObj.get(processedKeys[itemCount]));
					}
				}
				obj.remove(keys[j]);
			}
		}
		return obj;
	}
}
