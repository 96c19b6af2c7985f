/*
 * Turns a stored HTTP source description into field metadata for setting up a crawl. It decrypts
 * the auth settings, gets an auth response, calls the configured URL with those credentials and
 * parses the JSON reply into candidate array paths and per-field descriptors. getAuthResponse
 * feeds getInfo, and getMap turns the stored headers into a map that getInfo then extends with the
 * authorization header. For OAuth sources asking for an authorization URL, getInfo stops after the
 * auth step and returns only that URL and the encrypted token pair. Failures are reported through
 * the returned object's error field rather than thrown.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.bean.GenericMetaInfo.NameValueMap;
import com.telnerex.app.business.crawl.http.HttpUrlInputs.AcceptType;
import com.telnerex.app.business.crawl.http.HttpUrlInputs.RequestType;
import com.telnerex.app.business.crawl.http.JsParseUtil.JsonField;
import com.telnerex.app.business.meta.BaseMetaInfo;
import com.telnerex.app.enumconsts.Constants;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.authentication.factory.AuthFactory;
import com.telnerex.authentication.util.AuthRequest;
import com.telnerex.authentication.util.AuthResponse;
import com.telnerex.authentication.util.AuthUtil;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMetaInfo extends BaseMetaInfo{

	 private static transient Logger log = LoggerFactory.getLogger(HttpMetaInfo.class);

	 
	 /**
	  * Converts the raw input map into an AuthRequest and returns whatever the auth factory
	  * produces for it, which may be null.
	  */
	 public AuthResponse getAuthResponse(Map<String, Object> inputs) throws Exception {
			AuthRequest authRequest = AuthUtil.populateAuthInputs(inputs);
			return AuthFactory.getAuthResponse(authRequest);
	 }	

		@Override
		public GenericMetaInfo getInfo(GenericMetaInfo inputInfo) {
			GenericMetaInfo genInfo = new GenericMetaInfo();
			try {
				// The caller's settings travel in additionalInfos: authInputs, webUrl, acceptType,
				// reqType, payload and headers are all read from this map below.
				HashMap<String, String> info = inputInfo.additionalInfos;
				//authentication
				Map<String,Object> authInputs = AuthUtil.getAuthInputsMap(info.get("authInputs"));
				// The auth inputs go through decryption before the auth request is built from
				// them.
				HttpUtil.CVDecryptAuthInputs(cvConfig,authInputs);
				AuthResponse authResponse = getAuthResponse(authInputs);
				HttpUrlInputs urlInput = new HttpUrlInputs();
				
				if(genInfo.additionalInfos == null){
					genInfo.additionalInfos= new HashMap<String,String>();
				}
				
				String authType = CommonUtils.getString(authInputs.getOrDefault("authType", ""));
				
				// oauth authorization url request;				
				if(authType.equalsIgnoreCase("OAUTH1") || authType.equalsIgnoreCase("OAUTH2")) {
					String oauthRequestType = CommonUtils.getString(authInputs.getOrDefault("oauthRequestType", ""));
					if(oauthRequestType.equalsIgnoreCase("authUrlRequest")) {
						genInfo.additionalInfos.put("authUrl", authResponse.getAuthorizationUrl());
						genInfo.additionalInfos.put("token",HttpUtil.CVEncryptChunks(authResponse.getToken(), Constants.ENCRYPTION_CHUNK_SIZE));
						genInfo.additionalInfos.put("tokenSecret",HttpUtil.CVEncryptChunks(authResponse.getTokenSecret(), Constants.ENCRYPTION_CHUNK_SIZE));
						return genInfo;
					}
				}				
				urlInput.url = info.get("webUrl");
				urlInput.accType = AcceptType.GetEnum(info.get("acceptType"));
				urlInput.reqtype = RequestType.GetEnum(info.get("reqType"));			
				urlInput.payload = info.get("payload");
				urlInput.headers = getMap(info.get("headers"));
				// authorization header
				if(authResponse != null) {
					urlInput.headers.put(AuthUtil.getAuthorizationHeaderName(authType),authResponse.getAuthorizationHeader());
				}
				String output = urlInput.execute();
				
				// Only JSON replies can be turned into field metadata; any other accept type
				// raises CvException with code 1, which the catch below records as an error.
				if(urlInput.accType == AcceptType.JSON){
					 JsParseUtil jsonParse = new JsParseUtil();
					 jsonParse.parseArray(output);			
					 genInfo.dynamicInfo = new ArrayList<List<NameValueMap>>();
					 genInfo.nameValueMaps =   new ArrayList<NameValueMap>();
					 /*The json path, isArray, dataType and fieldName go into the dynamic info.
					 jsonArray and completeJsonData go into the name value maps.*/ 
					 
					 
					 //Json Array 
					 Map<String,String> arrMap = jsonParse.getArrList();
					 List<NameValueMap> fieldinfo = new ArrayList<GenericMetaInfo.NameValueMap>();
					 NameValueMap field = new NameValueMap();
					 field.name = "jsonArray";
					 field.values = new ArrayList<String>();
					 // When the reply has no arrays, "/" is offered as the only split, the same
					 // root value HttpJsonPost uses when no split is given.
					 if(arrMap.keySet().isEmpty())
						 field.values.add("/");
					 else
						 field.values.addAll(arrMap.keySet());
					 
					 genInfo.nameValueMaps.add(field);
					
					 //Json Complete Data 
					 field = new NameValueMap();
					 field.name = "completeJsonData";
					 field.value = output;
					 genInfo.nameValueMaps.add(field);
						
						
					 Map<String,JsonField> fields =  jsonParse.getFields();
					
					 for(String jsonKey: fields.keySet()){
						
						 fieldinfo = new ArrayList<NameValueMap>();
								 
						 field = new NameValueMap();
						 field.name = "fieldName";
						 // The first character of the JSON path is dropped to form the field name,
						 // so "/user/name" becomes "user/name" before special characters are
						 // replaced.
						 field.value = SchemaConfBase.replaceSpecialChar(jsonKey.substring(1,jsonKey.length()));
						 fieldinfo.add(field);
						 
						 field = new NameValueMap();
						 field.name = "dataType";
						 field.value = fields.get(jsonKey).datatype;
						 fieldinfo.add(field);
						 
						 field = new NameValueMap();
						 field.name = "jsonPath";
						 field.value = jsonKey;
						 fieldinfo.add(field);
						 
						 field = new NameValueMap();
						 field.name = "isArray";
						 // isArray is sent as "1" or "0" rather than a boolean.
						 if(fields.get(jsonKey).isArray)
							 field.value = "1";
						 else
							 field.value = "0";
						 fieldinfo.add(field);
						 
						 genInfo.dynamicInfo.add(fieldinfo);
					 }
					
					// Store the encrypted auth tokens.
					 if(authResponse != null) {
						 Long expiresIn = authResponse.getExpiresIn();
						 genInfo.additionalInfos.put("token",HttpUtil.CVEncryptChunks(authResponse.getToken(), Constants.ENCRYPTION_CHUNK_SIZE));
						 genInfo.additionalInfos.put("tokenSecret", HttpUtil.CVEncryptChunks(authResponse.getTokenSecret(), Constants.ENCRYPTION_CHUNK_SIZE));
						 genInfo.additionalInfos.put("refreshToken", HttpUtil.CVEncryptChunks(authResponse.getRefreshToken(), Constants.ENCRYPTION_CHUNK_SIZE));
						 if(expiresIn != null) { 
							genInfo.additionalInfos.put("expiresIn", String.valueOf(expiresIn));
						 }
						 genInfo.additionalInfos.put("authorizationHeader",HttpUtil.CVEncryptChunks(authResponse.getAuthorizationHeader(), Constants.ENCRYPTION_CHUNK_SIZE));
					 }
					
				}else{
					//Should come to know how to handle XML;
					throw new CvException(1,"Accept type is not Json");
				}
			}catch(CvException ce){
				// A CvException keeps its own code and message, and any other exception is
				// recorded with code 1. Fields filled in before the failure stay in genInfo.
				genInfo.error = new ErrorObj();
				genInfo.error.AddError(ce.getErrorCode(), ce.getErrorMessage());
				log.error("cvexception while processing genInfo "+ce.getMessage());
			} catch (Exception e) {
				genInfo.error = new ErrorObj();
				genInfo.error.AddError(1, e.getMessage());
				log.error("UnsupportedEncodingException while processing genInfo "+e.getMessage());
			} 
			return genInfo;
		}
		
		/**
		 * Normalizes the header argument: null gives an empty map, a Map is cast and returned as
		 * is, and a String is parsed as a JSON object by Gson, with an empty map used if parsing
		 * yields null. Any other type gives null.
		 */
		public Map<String,String> getMap(Object o){
			Map<String,String> args=null;
			if(o == null) {
				return new HashMap<String,String>();
			}
			
			if(o instanceof Map){
				args = (Map)o;
			}else if( o instanceof String){
				Gson gson = new Gson();
			   Map<String,String> map = new HashMap<String,String>();
				args = gson.fromJson(o.toString(),map.getClass());
				if(args == null) {
					args = map;
				}
			} 
		    return args;
		}

	
}
