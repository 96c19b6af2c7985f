/*
 * Answers metadata requests. Only the request type "getSchemaFieldNames" is handled; any other
 * type, or a missing one, returns an empty response. Field names are collected from the schema
 * arrays in FacebookManager.confObj for the requested selections and returned as one name/value
 * entry called "fieldNames". Any exception is caught, recorded in the response error with code 1,
 * and logged.
 */
package com.telnerex.crawl.camel.facebook;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.meta.BaseMetaInfo;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookMetaInfo extends BaseMetaInfo{

	private static transient Logger log = LoggerFactory.getLogger(FacebookMetaInfo.class);
	
	@Override
	public GenericMetaInfo getInfo(GenericMetaInfo inputInfo) {
		
		GenericMetaInfo response = new GenericMetaInfo();
		
		// Exceptions from the helper, such as a selection with no config object, end here and are
		// turned into the response error instead of being thrown.
		try {
			
			HashMap<String, String> info = inputInfo.additionalInfos;
			if(info != null) {
				String requestType = info.getOrDefault("metaInfoReqType", "");
				
				if(!CommonUtils.StringNullOrWhiteSpace(requestType)) {
					switch (requestType) {
					case "getSchemaFieldNames":
						getSchemaFieldNames(info, response);
						break;

					default:
						break;
					}
				}
			}
			
		} catch (Exception e) {
			response.error = new ErrorObj();
			response.error.AddError(1,e.getMessage() );
			log.error("Exception while processing getInfo " + e.getMessage());
		}
		
		return response;
	}
	
	/**
	 * Lowercases each selection and appends "Obj"; for example, "Photo,video" gives "photoObj" and
	 * "videoObj". Unlike the controller's schema list, no user, page or post object is added.
	 * Blank selections leave the response without nameValueMaps. The names come back in first-seen
	 * order without repeats.
	 */
	private void getSchemaFieldNames(HashMap<String, String> info, GenericMetaInfo response) throws Exception {
		
		String crawlSelections = info.getOrDefault(FacebookDataSource.FACEBOOK_CRAWL_SELECTIONS, null);

		if(CommonUtils.StringNullOrWhiteSpace(crawlSelections)) return;
		
		List<String> listOfselections = Arrays.stream(crawlSelections.split(",")).map(selection -> selection.toLowerCase() + "Obj").collect(Collectors.toList());
		JSONObject configObj = FacebookManager.confObj;
		ArrayList<String> fieldNames = new ArrayList<>();
		listOfselections.forEach(selection -> {
			JSONArray schemaArray = configObj.getJSONObject(selection).getJSONArray("schema");
			int length = schemaArray.length();
			for (int index = 0; index < length; index++) {
				String value = schemaArray.getJSONObject(index).getString("name");
				if(!fieldNames.contains(value)) {
					fieldNames.add(value);
				}
			}
		});
		
		response.nameValueMaps = new ArrayList<>();
		GenericMetaInfo.NameValueMap field = new GenericMetaInfo.NameValueMap();
		field.name = "fieldNames";
		field.values = fieldNames;
		response.nameValueMaps.add(field);
		
	}
}
