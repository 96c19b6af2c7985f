/*
 * Base for HTTP crawls that page through a remote JSON source and push the results into a Solr
 * collection. The constructor reads the data source once and prepares the request template (URL,
 * type, payload, headers), the split paths, the field-to-JSON-path map, extra push parameters and
 * auth state. For incremental sources it also appends a query built from the newest values already
 * indexed. Subclasses supply runCrawl and can use appendStartOffsetParam, getTotalCount and
 * setAuthorizationHeader to page, size and authorize requests. Any setup failure reaches the
 * caller as an IllegalStateException from the constructor.
 */
package com.telnerex.app.business.crawl.http;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.datasource.DataSourceSolrQuery;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.authentication.model.AccessTokenInfo;
import com.telnerex.authentication.util.AuthRequest;
import com.telnerex.authentication.util.AuthUtil;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.datasource.CoreCollections;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the pagination for http data source.
 */
public abstract class HttpPagination {

	private static transient Logger log = LoggerFactory.getLogger(HttpPagination.class);


	/**
	 * Request template for the source. getTotalCount clones it, so the count request leaves this
	 * URL untouched.
	 */
	protected HttpUrlInputs urlInput;
	protected HttpJsonPost httpJsonPost;
	protected Map<String, String> field;
	/**
	 * Split paths after init has dropped every value that is a prefix of another; this stays null
	 * when the data source's split property is not a list.
	 */
	protected List<String> split;
	protected String seaPushCounter;
	protected HttpDataSource ds;
	/**
	 * Read by getTotalCount together with endValue. With Count, endValue holds the number as text;
	 * with InlineCount, it holds a slash-separated path into the response.
	 */
	protected HttpDataSource.TotalLoopType totalLoopType;
	protected String collection;
	protected boolean isIncremental;
	protected String endValue;
	/**
	 * Extra parameters for the Solr push, created by addUrlParams and possibly given lookupparams
	 * and primary_key entries.
	 */
	protected Map<String,String> urlParams;
	protected AuthRequest authRequest;
	/**
	 * Filled by populateAuthInputs and passed with authRequest to AuthUtil when the header is
	 * refreshed.
	 */
	protected AccessTokenInfo tokenInfo;
	private CvConfig cvConfig;
	
	
	/**
	 * cvConfig is assigned before init because populateAuthInputs may need it to decrypt encrypted
	 * auth settings.
	 */
	public HttpPagination(CvConfig cvConfig,CoreCollections cores,HttpDataSource ds,String seaPushCounter) {
		this.cvConfig = cvConfig;
		init(cores,ds,seaPushCounter);
	}
	
	protected void addUrlParams() throws UnsupportedEncodingException{

		// Each call replaces the map, so init must call this before anything else adds entries.
		// lookupparams is added only when the source has a non-blank lookup string.
		urlParams = new HashMap<>();
		String lookupParams = ds.getLookupParamString();
		if(!CommonUtils.StringNullOrWhiteSpace(lookupParams)) 
			urlParams.put("lookupparams", lookupParams);
	}

	/**
	 * Sets or replaces the start and increment query parameters of the url.
	 */
	public String appendStartOffsetParam(String url,String startParam,String incrementalParam,long startValue,long incrementalValue){
		log.debug(MessageFormat.format("startParam = {0} startVal = {1} incParam = {2}  incValue = {3}",startParam,startValue,incrementalParam,incrementalValue));

		// replaceQueryParam overwrites any existing value. For example, "...?start=0&rows=50" with
		// start 100 and rows 50 becomes "...?start=100&rows=50". A blank parameter name leaves
		// that part of the URL as it was.
		UriBuilder uri = UriBuilder.fromUri(url);
		if(!CommonUtils.StringNullOrWhiteSpace(startParam)){
			uri.replaceQueryParam(startParam,startValue);
		}
		if(!CommonUtils.StringNullOrWhiteSpace(incrementalParam)){
			uri.replaceQueryParam(incrementalParam,incrementalValue);
		}
		return uri.build().toString();
		
	}


	/**
	 * Returns the number of items to crawl, either the configured count or the inline count read from the response.
	 */
	public long getTotalCount(String startParam,String incrementalParam,long startValue,long incrementalValue) throws Exception{
		// Any loop type other than Count or InlineCount keeps this default of 1.
		long total =1;
		
		if(totalLoopType == HttpDataSource.TotalLoopType.Count){
			total =  Long.parseLong(endValue);
		}else if(totalLoopType == HttpDataSource.TotalLoopType.InlineCount){
			//Handles InlineCount.
			HttpUrlInputs tempURLInput = (HttpUrlInputs)urlInput.clone();
			tempURLInput.url = appendStartOffsetParam(tempURLInput.url,startParam, incrementalParam,startValue,incrementalValue);

			String content = tempURLInput.execute();
			JsonElement json = (new JsonParser()).parse(content);
			// endValue is walked one object key at a time, and empty segments are skipped. For
			// example, "/meta/total" reads response.meta.total, which must be a number.
			String[] pathArr =  endValue.split("/");
			for(String pat :pathArr){
				if(!CommonUtils.StringNullOrWhiteSpace(pat))
					json = json.getAsJsonObject().get(pat);
			}
			total = json.getAsLong();
		}

		log.info("Total Number of json to crawl "+total);
		return total;
	}
	
	protected Map<String,String> getUrlParams(){
		return urlParams;
	}

	/**
	 * This method is responsible for initializing the http pagination.
	 * @param cores - Core Collection info
	 * @param ds - HTTP Data source
	 * @param seaPushCounter - Insight Push counter
	 */
	private void init(CoreCollections cores, HttpDataSource ds,String seaPushCounter)  {


		try{
			this.ds = ds;
			this.seaPushCounter = seaPushCounter;
			this.collection = ds.getCollection();
			// The request template is filled from the data source properties; the URL set here is
			// the base that the incremental query is appended to below.
			urlInput = new HttpUrlInputs(); 
			httpJsonPost = new HttpJsonPost();

			urlInput.url = ds.getString("webUrl");
			urlInput.accType = HttpUrlInputs.AcceptType.GetEnum(ds.getString("acceptType"));
			urlInput.reqtype =  HttpUrlInputs.RequestType.GetEnum(ds.getString("reqType"));
			urlInput.payload = ds.getString("payload");
			urlInput.headers = ds.getHashMap("headers");

			// This must run before the fields loop, which may add primary_key to the map this call
			// creates.
			addUrlParams();

			// populating the auth request.
			authRequest = populateAuthInputs(ds.getString("httpAuthConfig",null));

			Object objSplit = ds.getProperty("split");
			// Every value that another value starts with is collected and then removed, so
			// ["/a","/a/b","/c"] becomes ["/a/b","/c"]. Two equal values each start with the
			// other, so all copies of that value are removed. removeAll changes the list held by
			// the data source itself.
			if(objSplit != null && objSplit instanceof List){
				List<String> temSplit = (List<String>)objSplit;
				List<String> splitLst = new ArrayList<>();
				int n =temSplit.size();
				for(int i=0;i<n;i++){
					for(int j=0; j<n;j++){
						if(i != j){
							if(temSplit.get(i).startsWith(temSplit.get(j))){
								splitLst.add(temSplit.get(j));	
							}
						}
					}
				}
				split =temSplit;
				if(split!=null){
					split.removeAll(splitLst);
					log.info("DS Name "+ds.getDisplayName()+" split values "+StringUtils.join(split,","));
				}
			}

			ObjectMapper mapper = new ObjectMapper();
			// Each entry in fields is a list of name/value maps, the per-field shape HttpMetaInfo
			// produces. Only the fieldName and jsonPath entries are used here.
			List<?> path = (List<?>)ds.getProperty("fields");
			// Parsing the primary key info.
			String primaryKey  = ds.getString("primary_key",null);
			boolean primaryKeyExists = false;
			// The value "None" means the source has no primary key, just as a blank value does.
			if(!CommonUtils.StringNullOrWhiteSpace(primaryKey) && !primaryKey.equals("None")){
				primaryKeyExists = true;
			}

			String jsonPath = null;
			String fieldName = null;
			field = new HashMap<String,String>();
			if(!CommonUtils.CollectionNullOrEmpty(path)){
				for(int index =0; index < path.size(); index++){
					jsonPath = null;
					fieldName = null;
					List<?> info = (List<?>)path.get(index);
					for(int dynList=0; dynList <info.size();dynList++){
						GenericMetaInfo.NameValueMap nameValueMap =	(GenericMetaInfo.NameValueMap)mapper.convertValue(info.get(dynList),GenericMetaInfo.NameValueMap.class);
						if(nameValueMap.name.equalsIgnoreCase("fieldName")){
							fieldName = nameValueMap.value;
						}else if(nameValueMap.name.equalsIgnoreCase("jsonPath")){
							jsonPath = nameValueMap.value;
						}
					}

					// An entry is used only when it has both a field name and a JSON path; a
					// repeated field name keeps the later path.
					if(!CommonUtils.StringNullOrWhiteSpace(fieldName)
							&& !CommonUtils.StringNullOrWhiteSpace(jsonPath)) {
						
						field.put(fieldName,jsonPath);
						// The primary key must match the field name exactly, case included, before
						// it is passed on as a push parameter.
						if(primaryKeyExists &&  primaryKey.compareTo(fieldName) == 0){
							urlParams.put("primary_key",fieldName);
						}
					}
				}
			}

			// populating the incremental URL details.

			isIncremental = ds.getBoolean("always_incremental",false);

			boolean hasPlaceHolder = false;
			boolean isValidQuery = true;
			if(isIncremental){
				String incrementalUrl =ds.getString("delta_sql_query",null); 
				if(!CommonUtils.StringNullOrWhiteSpace(incrementalUrl)){

					Map<String,String> paramSubMap = new HashMap<String, String>();
					// Matches ${...} placeholders and captures the text between the braces.
					Pattern p = Pattern.compile("\\$\\{([^\\}]*)\\}");

					Matcher m = p.matcher(incrementalUrl);

					while (m.find()) {
						hasPlaceHolder = true;
						String key = m.group(1);
						String value = null;
						String[] values = key.split("\\.");

						if(values == null || values.length <= 0)
							continue;
						// ${field.X} becomes the literal X, while ${X} and ${this.X} become the
						// largest X in this source's collection and ${coll.X} the largest X in
						// collection coll. A key with three or more dot-separated parts resolves
						// to nothing.
						if(values[0].equalsIgnoreCase("field") && values.length == 2)
							value = values[1];
						else if(values.length == 1)
							value = maxIncrementalFieldValue(values[0], ds.getCollection());
						else if(values.length == 2)
							if(values[0].equalsIgnoreCase("this"))
								value =  maxIncrementalFieldValue(values[1], ds.getCollection());
							else //Multiple Collection Approach.
								value =  maxIncrementalFieldValue(values[1],values[0]);

						// The first placeholder that cannot be resolved stops the loop, and the
						// URL is then left without any incremental query.
						if(CommonUtils.StringNullOrWhiteSpace(value)){
							isValidQuery = false;
							log.info(MessageFormat.format("No such key found for the placeholder [{0}]", key));
							break;
						}

						if(!paramSubMap.containsKey(key))
							paramSubMap.put("${"+key+"}", value);
					}

					if(isValidQuery){
						if(hasPlaceHolder){
							log.debug("Incremental parameter substitution map "+DataSourceSolrQuery.serialize(paramSubMap));
							for(String key:paramSubMap.keySet())
								incrementalUrl = incrementalUrl.replace(key, paramSubMap.get(key));
						}

						// Only the part after the first "=" of each parameter is URL-encoded, so
						// "q=a b&raw" becomes "q=a+b&raw".
						StringBuilder encodedQuery = new StringBuilder();
						String[] params = incrementalUrl.split("&");
						for(String param:params){
							String[] keyValuePair = param.split("=", 2);
							if(encodedQuery.length() > 0)
								encodedQuery.append("&");
							encodedQuery.append(keyValuePair[0]);
							if(keyValuePair.length > 1){
								encodedQuery.append("=");
								encodedQuery.append(URLEncoder.encode(keyValuePair[1],"UTF-8"));
							}
						}

						URL urlObj = new URL(urlInput.url);
						//This snippet adds ? or & to the url depending on query string or not.
						String querySeparator = (urlObj.getQuery()!=null ? "&":"?"); 

						urlInput.url = MessageFormat.format("{0}{1}{2}", urlInput.url,querySeparator,encodedQuery.toString());
						log.info("Incremental URL after subtitution "+urlInput.url);
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception while initializing http pagination "+ StackTraceUtil.getBriefErrorDetail(e, 5));
			throw new IllegalStateException("Exception while initializing http pagination", e);
		}
	}
	
	/**
	 * Returns the largest indexed value of a field in the given collection as text, or null when
	 * no document has it.
	 */
	public String maxIncrementalFieldValue(String field,String collectionName){

		String output = null;
		CvSolrClient solrClient=null;
		try {
			SolrQuery query = new SolrQuery();
			// Sorting on the field in descending order and taking one row gives its maximum.
			query.setRows(1);
			query.setQuery("*:*");
			query.setSort(field,SolrQuery.ORDER.desc);
			query.setFields(field);
			
			solrClient = new CvSolrClient();
			
			QueryResponse response = solrClient.query(collectionName, query);
			
			SolrDocumentList list = response.getResults();
			for(SolrDocument doc :list){
				if(doc.containsKey(field)){
					Object obj = doc.get(field);
					// Date values are formatted as UTC timestamps ending in Z; all other values
					// use toString.
					if(obj instanceof java.util.Date){
						try {
							Date parsedData = (Date)obj;
							log.info("Date is retrieved for incremental "+parsedData);
							SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
							formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
							output = formatUTC.format(parsedData);
						} catch (Exception e) {
							log.error(StackTraceUtil.getBriefErrorDetail(e, 5));
							output = obj.toString();
						}
					}else{
						output = obj.toString();	
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the method returns null, which init treats as
			// an unresolved placeholder.
			log.error("Exception in fetching maximum incremental field value "+StackTraceUtil.getErrorMessage(e));
		}finally{
			if(solrClient != null){
				try {
					solrClient.close();
				} catch (IOException e) {}
			}
		}
		
		log.info(MessageFormat.format("Incremental Maximum Field Name {0} value {1} collection {2}", field ,output,collectionName));
		
		return output;
	}
	

    /**
     * Parses the JSON auth config into a map and returns null for a blank config, leaving
     * tokenInfo unchanged.
     */
    protected AuthRequest populateAuthInputs(String authConfigString) throws Exception {
    	AuthRequest authReq = null;
    	if(!CommonUtils.StringNullOrWhiteSpace(authConfigString)) {
	    	Gson gson = new Gson();
	    	Map<String,Object> map = new HashMap<String,Object>();
			Map<String,Object> inputs = (Map<String,Object>)gson.fromJson(authConfigString,map.getClass());
			// Gson gives a Boolean for a JSON true or false, which the cast relies on; when the
			// flag is missing, the inputs are used as they are.
			boolean isEncrypted = (boolean) inputs.getOrDefault("isEncrypted", false);
			if(isEncrypted) {
				HttpUtil.CVDecryptAuthInputs(cvConfig,inputs);
			}
			String authType = CommonUtils.getString(inputs.getOrDefault("authType", ""));
			
			// OAuth 1 is switched to building an authorization header, and OAuth 2 to a
			// refresh-token request, whatever request type was saved.
			if(authType.equalsIgnoreCase("OAUTH1")) {
				inputs.put("oauthRequestType", "authorizationHeader");
			}else if(authType.equalsIgnoreCase("OAUTH2")) {
				inputs.put("oauthRequestType", "refreshTokenRequest");
			}
			authReq = AuthUtil.populateAuthInputs(inputs);
			// tokenInfo is set here as a side effect and is needed later by
			// setAuthorizationHeader.
			tokenInfo = AuthUtil.getAccessTokenInfo(authReq);
    	}
    	return authReq;
    }

	/**
	 * Runs the crawl.
	 * @throws Exception
	 */
	public abstract void runCrawl() throws Exception;

	/**
	 * Needs a non-null authRequest, which exists only when the source has an auth config. The
	 * header in the template is replaced only when AuthUtil returns a non-blank value.
	 */
	protected void setAuthorizationHeader() throws Exception {
		String authHeader = AuthUtil.getUpdatedAuthHeader(authRequest,tokenInfo);
		if(!CommonUtils.StringNullOrWhiteSpace(authHeader)){
			urlInput.headers.put(AuthUtil.getAuthorizationHeaderName(authRequest.authType.name()), authHeader);
		}
	
	}

}
