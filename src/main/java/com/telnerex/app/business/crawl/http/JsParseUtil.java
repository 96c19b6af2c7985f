/*
 * Walks a JSON document and records its structure keyed by slash-separated paths such as /a/b.
 * Leaf values go into fields with their Java type name and whether they sit in an array. Paths of
 * arrays of objects go into arrList and paths of nested objects into objList. Callers run
 * parseArray and then read getFields and getArrList; the maps keep growing across calls on one
 * instance.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.common.util.CvSolrCommonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class JsParseUtil {

	private Map<String, String> arrList;
	private Map<String, JsParseUtil.JsonField> fields;
	private Map<String,String> objList;

	public class JsonField {
		public String datatype;
		public boolean isArray;
	}

	/**
	 * Takes the first segment of a path like "/data/items" (here "data") and re-adds that member
	 * so it becomes the last property of obj; split needs at least one character.
	 */
	public static void appendSplitToLast(String split, JsonObject obj) {
		split = split.substring(1);
		split = split.split("/")[0];
		if (obj.has(split)) {
			JsonElement jsonElem = obj.get(split);
			obj.remove(split);
			obj.add(split, jsonElem);
		}
	}

	public JsParseUtil() {
		arrList = new HashMap<String, String>();
		fields = new HashMap<String, JsParseUtil.JsonField>();
		objList= new HashMap<String, String>();
	}

	/**
	 * Merges array and object paths, then drops each object path that is a string prefix of an
	 * array path or has one as its prefix; for example arrList /items with objList /items/meta
	 * leaves only /items.
	 */
	public Map<String, String> getArrList() {
		Map<String, String> tem = new HashMap<String, String>();
		tem.putAll(arrList);
		tem.putAll(objList);
		List<String> arrTem = new ArrayList<String>();
		arrTem.addAll(arrList.keySet());
		for (String key:objList.keySet()) {
			for (int i = 0; i < arrTem.size(); i++) {
				if (arrTem.get(i).startsWith(key) || key.startsWith(arrTem.get(i)))
					tem.remove(key);
			}
		}
		return tem;
	}

	public Map<String, JsonField> getFields() {
		return fields;
	}

	/**parseArray
	 * @param jsonStr
	 * a JSON object, or a JSON array whose elements are parsed one by one
	 */
	public <T> void parseArray(String jsonStr) {
		JsonElement json = new JsonParser().parse(jsonStr);
		if (json instanceof JsonArray) {
			JsonArray jsonArr = json.getAsJsonArray();
			for (int i=0; i<jsonArr.size(); i++)
				parseArray(new GsonBuilder().create().toJson(jsonArr.get(i)), "");
		} else
			parseArray(jsonStr, "");
	}

	private <T> void parseArray(String jsonStr, String path) {
		JsonElement json = new JsonParser().parse(jsonStr);
		Gson gsonParam = new GsonBuilder().create();
		// Gson turns JSON objects into maps, arrays into ArrayList and numbers into Double, so
		// leaf datatypes come out as names like Double, String or Boolean; HashMap leaves the
		// entry order unspecified.
		Map<String, Object> map = gsonParam.fromJson(json,HashMap.class);
		Set<Entry<String, Object>> itObject = map.entrySet();
		for (Entry<String, Object> entry:itObject) {
			String pathCat = path + "/" + entry.getKey();
			if (entry.getValue() instanceof ArrayList) {
				List<LinkedTreeMap> items=(ArrayList<LinkedTreeMap>) entry.getValue();
				// An empty array is recorded in no map.
				if (items.size() != 0) {
					if (items.get(0) instanceof LinkedTreeMap) {
						// Every element of an array of objects is parsed under the same path, so
						// their fields merge and a later element overwrites an earlier one's entry
						// for a shared path.
						for (LinkedTreeMap tMap:items) {
							if(!CvSolrCommonUtils.StringNullOrWhiteSpace(tMap.toString())){
								arrList.put(pathCat, "");
								Gson gson = new GsonBuilder().create();
								parseArray(gson.toJson(tMap), pathCat);
							}
						}
					} else {
						JsonField tem = new JsonField();
						tem.isArray = true;
						if (CvSolrCommonUtils.CollectionNullOrEmpty((List<T>) entry.getValue()))
							tem.datatype = "public static final String";
						else
							tem.datatype = ((List<T>) entry.getValue()).get(0).getClass().getSimpleName();
						fields.put(pathCat, tem);
					}
				}
			} else if (entry.getValue() instanceof Map) {
				Gson gson = new GsonBuilder().create();
				objList.put(pathCat, "");
				parseArray(gson.toJson(entry.getValue()), pathCat);
			} else {
				JsonField tem = new JsonField();
				tem.isArray = false;
				// A null leaf gets the placeholder type text instead of a class name.
				if (entry.getValue() != null)
					tem.datatype = entry.getValue().getClass().getSimpleName();
				else
					tem.datatype="public static final String";
				fields.put(pathCat, tem);
			}
		}
	}
}
