package com.telnerex.app.business.crawl.http;

import com.telnerex.common.HttpClientPool;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is helper class for posting rest call to Solr for pushing Json content.
 */
public class HttpJsonPost {
	private static transient Logger log = LoggerFactory.getLogger(HttpJsonPost.class);
	private HttpClientPool httpClient;

	public HttpJsonPost() {
		httpClient = CvGuiceServletConfig.getInstance(HttpClientPool.class);
	}
	
	/**
	 * Pushes the Json content once per split value, or once with "/" when no split is given.
	 */
	public void postJsonData(String collection, List<String> splitLst, Map<String, String> field,
			String jsonPayload,String dsId,String seaPushCounter, Map<String, String> urlParams) throws Exception {
		String output = null;
		if (splitLst == null || splitLst.isEmpty()) {
			log.debug("Pushing the data by / ");
			output = postJsonData(collection, "/", field, jsonPayload, dsId, seaPushCounter, urlParams);
			log.debug("Output of json push " + output);
		} else {
			for (String splitValue : splitLst ) {
				log.debug("Pushing the data by " + splitValue);
				output = postJsonData(collection, splitValue, field, jsonPayload, dsId, seaPushCounter, urlParams);
				log.debug("Output of json push " + output);
			}
		}
	}

	
	
	/**
	 * Push Json content to solr by issuing the rest post call.
	 * @param collection  - JSON push destination collection.
	 * @param split - Split value to JSON.
	 * @param field - Field Name to JSON Path mapping.
	 * @param jsonPayload - Input Json Source content.
	 * @param dsId - DataSource Id (to show in client gui).
	 * @param seaPushCounter -  Counter used to track the content during push.
	 * @param urlParams - Extra url parameters to append it for solr push.
	 * @throws Exception
	 */
	public String  postJsonData(String collection, String split, Map<String, String> field, String jsonPayload,String dsId,String seaPushCounter,
								Map<String, String> urlParams)throws Exception{
		String url = null;
		url = CommonUtils.getSolrUrl()+"/"+collection+"/update/json/docs?split="+ URLEncoder.encode(split,"UTF-8");
		if(field != null){
		Set<String> keys = field.keySet();
		for(String key:keys){
			url = url+"&f="+key+":"+ URLEncoder.encode(field.get(key),"UTF-8");
			}
		}else{
			url = url+"&f=/**";	
		}
		url = url+"&fm.ds="+dsId+"&";
		url = url+"cv.literal.sea_push_counter="+seaPushCounter;
		url = url+"&update.chain=cv-update-chain";
		
	    if(urlParams != null){
           for(Entry<String, String> entry: urlParams.entrySet() ){
        	   url = url+"&"+entry.getKey()+"="+URLEncoder.encode(entry.getValue(),"UTF-8");
           }
		}
		/**
		 * Here is the code for appending the split to last. 
		 */
		if(!split.equals("/")){
			JsonElement obj = new JsonParser().parse(jsonPayload);
			if(obj instanceof JsonObject){
				JsParseUtil.appendSplitToLast(split, (JsonObject)obj);
			}
			else if(obj instanceof JsonArray) {
				JsonArray arrayOfJson = (JsonArray)obj;
				arrayOfJson.forEach( jsonObject -> JsParseUtil.appendSplitToLast(split,(JsonObject)jsonObject));
			}
			jsonPayload = obj.toString(); 
		}
		
		log.debug("Posting the json data url - "+url);
		log.debug("Json Payload "+jsonPayload);
		HttpPost httpPost = null;
		if(url != null && !url.isEmpty())
			httpPost = new HttpPost(url);
		String output = httpClient.doPost(httpPost,null,jsonPayload);
		log.debug("Output of json push " + output);
		return output;
	}
}
