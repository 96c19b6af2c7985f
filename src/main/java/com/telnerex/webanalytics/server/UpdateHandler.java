/*
 * Receives JSON posted by a web-analytics client, adds fields parsed from the user-agent string,
 * and posts the result to a per-site search core at solrURL plus the site id plus "/update/json".
 * It also creates and unloads those cores through core-admin URLs. The static solrURL is built
 * once when the class loads, and every outgoing URI is formed by appending a path to it. All
 * outgoing calls share the injected httpClient pool. Some calls must run in order: createCore
 * checks isCoreAvailable before creating a core, and pruneData removes backup documents before it
 * unloads a core.
 */
package com.telnerex.webanalytics.server;

import com.telnerex.common.HttpClientPool;
import com.telnerex.common.util.CommonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update Handler contains all the methods to add the data in the sites cores.
 * <p>This class maps to /webanalytics/updateHandler in URI</p>
 */
@Path("/webanalytics/updateHandler")
public class UpdateHandler extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(UpdateHandler.class);
	/**
	 * Set only by the static initializer below and always ending in '/', so the code builds each
	 * URI by appending a relative path directly; if fetching the URL throws, it stays null.
	 */
	public static String solrURL = null, version = null, path = null;
	/** Injected pool for HTTP connections */
	@Inject
	private HttpClientPool httpClient;
	/** Injects servlet context */
	@Context
	ServletContext context;

	/**
	 * These constants are the JSON keys shared by the incoming payloads and the documents that get
	 * stored.
	 */
	private final String USER_AGENT = new String("_atua");
	private final String VISITOR_ID = new String("_viid");
	private final String TYPE = new String("_type");
	private final String USER_ACTION_ARRAY = new String("_uaar");
	private final String BROWSER_NAME = new String("_atbn");
	private final String BROWSER_VERSION = new String("_atbv");
	private final String DEVICE_NAME = new String("_atdn");
	private final String CLIENT_TYPE = new String("_client");
	private final String OPERATING_SYSTEM = new String("_atos");
	private final String UNIQUE_KEY = new String("contentid");
	private final String SESSION_ID = new String("_ssid");
	private final String TIME = new String("_time");
	private final String DOMAIN_VISITOR_ID = new String("_dvid");
	ArrayList<String> domain;

	// Fetches solr url once for all the future callers
	static {
		if (solrURL == null) {
			try {
				String url = CommonUtils.getSolrUrl();
				// Ensures a trailing slash, so a URL ending in "solr" becomes "solr/"; any
				// exception from fetching or checking the URL is caught and leaves solrURL null.
				if (url.charAt(url.length() - 1) != '/') {
					url += "/";
				}

				solrURL = url;
			} catch (Exception e) {
				logger.error("Exeption occured during fetching Solr URL ",
						e);
			}
		}
		logger.debug("SolrUrl is " + solrURL);		
	}

	// Encodes a value for use as a URL query parameter
	static String encodeParam(String value) {
		try {
			// URLEncoder form-encodes the value, so a space becomes "+" and "/" becomes "%2F".
			// UTF-8 is a charset every Java platform must support, so the fallback that returns
			// the raw value is not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	// Encodes a value for use as a single URL path segment
	static String encodePathSegment(String value) {
		// Form encoding turns spaces into "+", which a path would read as a literal plus, so "+"
		// is rewritten to "%20". A real plus in the input was already encoded as "%2B" and is not
		// affected. URLEncoder leaves dots alone, so an id of "." or ".." would be a dot-segment
		// that moves up the path; for example ".." becomes "%2E%2E".
		String encoded = encodeParam(value).replace("+", "%20");
		if (encoded.equals(".") || encoded.equals("..")) {
			encoded = encoded.replace(".", "%2E");
		}
		return encoded;
	}

	/**
	 * addActionDetail is a service method used for adding the action details of
	 * the user
	 * 
	 * @param receivedData
	 *            JSON object contains all the information about the user to add
	 * @param request
	 *            HTTP servlet request
	 * @param response
	 *            HTTP servlet response
	 * @return response http 200 "true" in case the records have been pushed,
	 *         otherwise "false"
	 * @throws JSONException
	 */
	@POST
	@Path("/addAction")
	public Response addActionDetail(String receivedData,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) throws JSONException {

		JSONObject dataReceived = null;
		try {
			// Malformed JSON still gets HTTP 200 with the body "false". A missing "_id" or "urls"
			// below throws JSONException out of the method instead.
			dataReceived = new JSONObject(receivedData);
		} catch (JSONException e) {
			logger.error("JSON Exception occured :" + e);
			return Response.status(200).entity("false").build();
		}

		String uri = solrURL + encodePathSegment(dataReceived.getString("_id")) + "/update/json";
		// List of site domain prefixes that are stripped from the URLs in each action, which makes
		// the stored URLs site-relative.
		JSONArray domain = (JSONArray) dataReceived.get("urls");
		String replyMessage = "true";
		JSONObject visitor_add = new JSONObject();
		JSONArray visitor_doc = new JSONArray();
		JSONObject user_actions = new JSONObject();
		JSONArray user_clicks = new JSONArray();
		JSONObject visitorObject = new JSONObject();
		String domainVisitorID = "";
		JSONObject obj = null;

		try {
			JSONObject received = dataReceived.getJSONObject("_data");
			user_actions = (JSONObject) received.get(USER_ACTION_ARRAY);
			visitorObject = received.getJSONObject("visitor");
			// The domain visitor id is copied onto actions only when it arrives as a JSON string;
			// a boolean or number is ignored.
			if(received.has(DOMAIN_VISITOR_ID)){
				if (received.get(DOMAIN_VISITOR_ID).getClass().equals(String.class)) {
					domainVisitorID = received.getString(DOMAIN_VISITOR_ID);
				}			
			}

			user_clicks = (JSONArray) user_actions.get("actions");
			UserAgentStringParser parser = UADetectorServiceFactory
					.getResourceModuleParser();
			ReadableUserAgent agent = parser.parse(dataReceived.getString("user-agent"));
			logger.debug("Agent Data : "
					+ agent.getOperatingSystem().getName() + " "
					+ agent.getDeviceCategory().getName() + " "
					+ agent.getFamily().getName() + " "
					+ agent.getTypeName() + " "
					+ agent.getVersionNumber().getMajor());			
			// Every action in the batch is rewritten in place, and only actions that pass the
			// domain check at the end are added to visitor_doc.
			for (int i = 0; i < user_clicks.length(); i++) {
				obj = (JSONObject) user_clicks.get(i);
				// Removes every occurrence of the first domain found in the referrer, and setting
				// j to the length ends the scan. For example, with urls ["shop.test"],
				// "shop.test/cart" becomes "/cart". The same pattern is repeated for _athr and
				// _asrc.
				if (obj.has("_atdr")) {
					for (int j = 0; j < domain.length(); j++) {
						if (obj.getString("_atdr").contains(
								domain.getString(j))) {
							obj.put("_atdr", obj.getString("_atdr").replace(
									domain.getString(j), ""));
							j = domain.length();

						}
					}
				}
				if (obj.has("_athr")) {
					for (int j = 0; j < domain.length(); j++) {
						if (obj.getString("_athr").contains(
								domain.getString(j))) {
							obj.put("_athr", obj.getString("_athr").replace(
									domain.getString(j), ""));
							j = domain.length();

						}
					}
				}
				if (obj.has("_asrc")) {
					for (int j = 0; j < domain.length(); j++) {
						if (obj.getString("_asrc").contains(
								domain.getString(j))) {
							obj.put("_asrc", obj.getString("_asrc").replace(
									domain.getString(j), ""));
							j = domain.length();

						}
					}
				}
				// A _load value whose text contains "-" (such as a negative timing) is dropped
				// rather than stored.
				if (obj.has("_load")) {
					if (obj.get("_load").toString().contains("-")) {
						obj.remove("_load");
					}
				}
				// The session id is prefixed with the visitor id, and the unique key is that
				// prefixed session id plus _time. For example, visitor "v1", session "s3" and time
				// "1700" give _ssid "v1s3" and contentid "v1s31700". A missing _viid, _ssid or
				// _time throws, and the whole request then returns "false".
				obj.put(VISITOR_ID, received.get(VISITOR_ID).toString());
				obj.put(SESSION_ID, received.get(VISITOR_ID).toString()
						+ obj.get(SESSION_ID).toString());
				obj.put(UNIQUE_KEY,
						obj.get(SESSION_ID).toString()
								+ obj.get(TIME).toString());
				if(domainVisitorID != ""){
					obj.put(DOMAIN_VISITOR_ID, domainVisitorID);
				}
				
				// Type "0" actions get the agent fields and copy location only when the action has
				// no _atip of its own. Other types also require _atln and _atsr, always take the
				// visitor's location, and receive the geo coordinates and custom parameters.
				if (obj.get(TYPE).toString().equals("0")) {
					obj.put(USER_AGENT,dataReceived.getString("user-agent"));
					obj.put(BROWSER_NAME, agent.getFamily().getName());
					obj.put(DEVICE_NAME, agent.getDeviceCategory().getName());
					obj.put(CLIENT_TYPE, agent.getTypeName());
					obj.put(BROWSER_VERSION, agent.getVersionNumber().getMajor());
					obj.put(OPERATING_SYSTEM, agent.getOperatingSystem().getName());	
					if (!obj.has("_atip") && visitorObject.has("_atip")) {
						obj.put("_atip", visitorObject.getString("_atip"));
						obj.put("_atcc", visitorObject.getString("_atcc"));
						obj.put("_atcn", visitorObject.getString("_atcn"));
						obj.put("_lat", visitorObject.getString("_lat"));
						obj.put("_lon", visitorObject.getString("_lon"));			
					}
				} else {
					obj.put(USER_AGENT,dataReceived.getString("user-agent"));
					obj.put(BROWSER_NAME, agent.getFamily().getName());
					obj.put(DEVICE_NAME, agent.getDeviceCategory().getName());
					obj.put(CLIENT_TYPE, agent.getTypeName());
					obj.put(BROWSER_VERSION, agent.getVersionNumber().getMajor());
					obj.put(OPERATING_SYSTEM, agent.getOperatingSystem().getName());	
					obj.put("_atln", visitorObject.getString("_atln"));
					obj.put("_atsr", visitorObject.getString("_atsr"));
					if(visitorObject.has("_atip")){
						obj.put("_atip", visitorObject.getString("_atip"));
						obj.put("_atcc", visitorObject.getString("_atcc"));
						obj.put("_atcn", visitorObject.getString("_atcn"));
						obj.put("_lat", visitorObject.getString("_lat"));
						obj.put("_lon", visitorObject.getString("_lon"));			
					}
					if(visitorObject.has("_glat")){
						obj.put("_glat", visitorObject.getString("_glat"));
						obj.put("_glon", visitorObject.getString("_glon"));
					}	
					if (visitorObject.has("_cp")) {
						JSONObject customParams = visitorObject.getJSONObject("_cp");
						@SuppressWarnings("rawtypes")
						Iterator cp_keys = customParams.keys();
						while( cp_keys.hasNext() ){
						    String key = (String)cp_keys.next();
						    JSONObject key_obj = customParams.getJSONObject(key); 
						    String type = key_obj.getString("type");	   
						    Object value;
						    // Each custom parameter becomes a field named "_" + key + "_cp_" +
						    // type. Type "i" is stored as an int and anything else as a string.
						    // For example, key "plan" with type "s" and value 3 gives "_plan_cp_s"
						    // = "3". A non-numeric value with type "i" throws.
						    if(type.equals("i")){
						    	value = key_obj.getInt("value");
						    }else{
						    	value = String.valueOf(key_obj.get("value"));
						    }		    	    
						    String field_name = "_" + key +"_cp_" + type;
						    obj.put(field_name, value);
						}
					}
				}								
                
				// Keeps the full URL in _furl and stores _url without the domain. An action whose
				// _url matches none of the domains is never added, so it is silently dropped.
				for (int j = 0; j < domain.length(); j++) {
					if (obj.getString("_url").contains(domain.getString(j))) {
						obj.put("_furl", obj.getString("_url"));
						obj.put("_url", obj.getString("_url").replace(
								domain.getString(j), ""));
						visitor_doc.put(obj);
						j = domain.length();
					}
				}

			}
			// All kept actions go out as one JSON body under the "add" key, in a single POST.
			visitor_add.put("add", visitor_doc);
			logger.debug("Pushing records ");

		} catch (Exception e) {
			logger.error("JSON Exception occured :" + e);

			// Any exception while building the batch returns "false" without posting anything, so
			// one bad action discards the whole batch.
			return Response.status(200).entity("false").build();

		}
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpClient.doPost(httpPost, null, visitor_add.toString());
		} catch (Exception e) {
			logger.error("Exception occured :" + e);
			// Only a failure of the POST itself turns the reply into "false"; the status is still
			// 200.
			replyMessage = "false";

		}

		return Response.status(200).entity(replyMessage).build();
	}

	/**
	 * addEmailStats is a service method used for adding the email stats
	 * destined to a visitor
	 * 
	 * @param receivedData
	 *            JSON object contains all the information about the user to add
	 * @param request
	 *            HTTP servlet request
	 * @param response
	 *            HTTP servlet response
	 * @return response http 200
	 * @throws JSONException
	 */
	@POST
	@Path("/addEmailStats")
	public Response addEmailStats(String receivedData,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) throws JSONException {
		JSONObject dataReceived = null;
		// Unlike addActionDetail, malformed JSON or a missing "siteid" or "_atua" throws
		// JSONException out of the method.
		dataReceived = new JSONObject(receivedData);
		String uri = solrURL + encodePathSegment(dataReceived.getString("siteid"))
				+ "/update/json";

		Date date = new Date();
		JSONObject visitor_add = new JSONObject();
		JSONArray visitor_doc = new JSONArray();

		UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
		ReadableUserAgent agent = parser.parse(dataReceived.getString("_atua"));

        logger.debug("Agent Data : " +
                agent.getOperatingSystem().getName() + " " + 
                agent.getDeviceCategory().getName() + " " +
                agent.getFamily().getName() + " " +
                agent.getTypeName() + " " + 
                agent.getVersionNumber().getMajor()); 
   
		try {
			    
			 
			 dataReceived.put(BROWSER_NAME,agent.getFamily().getName()  );
			 dataReceived.put(DEVICE_NAME,agent.getDeviceCategory().getName());
			 dataReceived.put (CLIENT_TYPE,agent.getTypeName()  );
			 dataReceived.put (BROWSER_VERSION,agent.getVersionNumber().getMajor()  );
			 dataReceived.put(OPERATING_SYSTEM,agent.getOperatingSystem().getName()  );
			 // _time is the server's clock in milliseconds, not a client value. The unique key
			 // joins siteid, cv_emailid and that time, so two posts for the same email in the same
			 // millisecond share a key.
			 dataReceived.put( "_time",date.getTime()  );
			 dataReceived.put ( UNIQUE_KEY, dataReceived.getString("siteid").toString()+ dataReceived.getString("cv_emailid").toString()+date.getTime());
			 visitor_doc.put(dataReceived);
			 visitor_add.put("add", visitor_doc);
				
		      
		        
         
			logger.debug("Pushing records ");

		} catch (Exception e) {
			// An enrichment error is only logged, and the code still posts whatever visitor_add
			// holds at that point.
			logger.error("JSON Exception occured :" + e);
		}
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpClient.doPost(httpPost, null, visitor_add.toString());
		} catch (Exception e) {
			logger.error("Exception occured :", e);
		}

		// Always answers 200 with no body, whether or not the post succeeded.
		return Response.status(200).build();

	}

	/**
	 * addVisitorDetail is a service method used for adding the visitor details
	 * like the caller id , name of the visitor ,his email
	 * 
	 * @param receivedData
	 *            JSON object contains all the information about the visitor to
	 *            add
	 * @param request
	 *            HTTP servlet request
	 * @param response
	 *            HTTP servlet response
	 * @return response http 200 with the new visitor id or "true", prefixed
	 *         with "false" in case of failure
	 * @throws JSONException
	 */
	@POST
	@Path("/addVisitor")
	public Response addVisitorDetail(String receivedData,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) throws JSONException {
		JSONObject dataReceived = null;
		dataReceived = new JSONObject(receivedData);

		// Missing "_id", "urls" or "user-agent" throws JSONException out of the method before any
		// reply is built.
		String uri = solrURL + encodePathSegment(dataReceived.getString("_id")) + "/update/json";

		JSONArray domain = (JSONArray) dataReceived.get("urls");
		Date date = new Date();
		String replyMessage = "true";
		JSONObject visitor_add = new JSONObject();
		JSONArray visitor_doc = new JSONArray();

		UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
		ReadableUserAgent agent = parser.parse(dataReceived.getString("user-agent"));

        logger.debug("Agent Data : " +
                agent.getOperatingSystem().getName() + " " + 
                agent.getDeviceCategory().getName() + " " +
                agent.getFamily().getName() + " " +
                agent.getTypeName() + " " + 
                agent.getVersionNumber().getMajor()); 

		try {

			JSONObject visitor = dataReceived.getJSONObject("_data");
			String visitorID = visitor.getString(VISITOR_ID);
			// A visitor id equal to the site id marks a new visitor, who gets site id plus current
			// milliseconds as the id, for example "abc" becomes "abc1700000000000". That id is the
			// reply. A _dvid sent as boolean false takes the same new id.
			if (dataReceived.getString("_id").equals(visitorID)) {
				replyMessage = visitorID + date.getTime();
				visitor.put(VISITOR_ID, replyMessage);	
				if(visitor.has(DOMAIN_VISITOR_ID)){
					if(visitor.get(DOMAIN_VISITOR_ID).getClass().equals(Boolean.class)){
						if(!visitor.getBoolean(DOMAIN_VISITOR_ID)){
							visitor.put(DOMAIN_VISITOR_ID, replyMessage);
						}
					}						
				}							 
		         
			}
			
			visitor.put(USER_AGENT,dataReceived.getString("user-agent"));
			visitor.put(BROWSER_NAME,agent.getFamily().getName()  );
			visitor.put(DEVICE_NAME,agent.getDeviceCategory().getName());
			visitor.put (CLIENT_TYPE,agent.getTypeName()  );
			visitor.put (BROWSER_VERSION,agent.getVersionNumber().getMajor()  );
			visitor.put(OPERATING_SYSTEM,agent.getOperatingSystem().getName()  );
			// Runs after the id swap above, so the session id and the unique key use the newly
			// issued visitor id.
			visitor.put(SESSION_ID, visitor.get(VISITOR_ID).toString()
					+ visitor.get(SESSION_ID).toString());
			visitor.put(UNIQUE_KEY,visitor.get(SESSION_ID).toString()+ visitor.get(TIME).toString());
			if (visitor.has("_atdr")) {
				for (int j = 0; j < domain.length(); j++) {
					if (visitor.getString("_atdr").contains(
							domain.getString(j))) {
						visitor.put(
								"_atdr",
								visitor.getString("_atdr").replace(
										domain.getString(j), ""));
						j = domain.length();

					}
				}
			}
			// The visitor document is added only if _url contains one of the domains; otherwise an
			// empty "add" array is posted.
			for (int j = 0; j < domain.length(); j++) {
				if (visitor.getString("_url").contains(domain.getString(j))) {
					visitor.put("_furl", visitor.getString("_url"));
					visitor.put("_url", visitor.getString("_url").replace(
							domain.getString(j), ""));
					visitor_doc.put(visitor);
					j = domain.length();
				}
			}
			visitor_add.put("add", visitor_doc);

			logger.debug("Pushing records ");

		} catch (Exception e) {
			logger.error("JSON Exception occured :" + e);
			// A failure does not suppress the post; it prefixes "false", so the caller may see
			// "falsetrue", or "falsefalsetrue" when both steps fail.
			replyMessage = "false" + replyMessage;
		}
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpClient.doPost(httpPost, null, visitor_add.toString());
		} catch (Exception e) {
			logger.error("Exception occured :", e);
			replyMessage = "false" + replyMessage;
		}

		return Response.status(200).entity(replyMessage).build();
	}

	/**
	 * backupPushData
     *
	 * @param data
	 *            data that app received
	 * @param id
	 *            SiteGUID
	 */
	private void backupPushData(String data, String id) {
		// Wraps the raw payload and the site id in one document stored in the "webanalytics" core.
		// Its key is milliseconds followed by a random int, which may be negative, for example
		// "1700000000000-42". Each failing step is logged, and the method goes on to the next
		// step.
		Date date = new Date();
		Random rn = new Random();
		JSONObject visitor_add = new JSONObject();
		JSONObject dataObj = new JSONObject();
		try {

			dataObj.put("backupJSON", data);
			dataObj.put("backupGUID", id);
			dataObj.put(UNIQUE_KEY, "" + date.getTime() + rn.nextInt());

		} catch (JSONException e) {
			logger.error("JSONException occured :" + e);
		}

		JSONArray visitor_doc = new JSONArray();
		String uri = solrURL + "webanalytics" + "/update/json";
		visitor_doc.put(dataObj);
		try {
			visitor_add.put("add", visitor_doc);
		} catch (JSONException e) {
			logger.error("JSONException occured :" + e);
		}
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpClient.doPost(httpPost, null, visitor_add.toString());
		} catch (Exception e) {
			logger.error("Exception occured :" + e);
		}

	}

	/**
	 * createCore
     *
	 * @param receivedData
	 *            Create a core dynamically when the new site is added
	 * @param request
	 *            HTTP servlet request
	 * @param response
	 *            HTTP servlet response
	 * @return response http 200 "true" if the core was created, otherwise "false"
	 * @throws JSONException
	 */
	@POST
	@Path("/createCore")
	public Response createCore(String receivedData,
			@Context HttpServletRequest request,
			@Context HttpServletResponse response) throws JSONException {
		String SiteGUID = "";
		// A null or empty body leaves SiteGUID as "", so the check below fails and the reply is
		// "false".
		if (receivedData != null && !receivedData.isEmpty()) {
			JSONObject dataReceived = new JSONObject(receivedData);
			SiteGUID = dataReceived.getString("id");
		}
		// Creation is attempted only when the status check says the core is absent. Because
		// isCoreAvailable also returns false on errors, a failed status call still leads to a
		// create attempt.
		if (SiteGUID != null && !SiteGUID.trim().isEmpty() && !isCoreAvailable(SiteGUID)) {
			// The new core uses the "webanalytics" config set, and the GUID is form-encoded as a
			// query parameter.
			String uri = solrURL
					+ "servlets/collection?type=CREATECORE&corename="
					+ encodeParam(SiteGUID) + "&configSet=webanalytics";
			try {
				httpClient.doGet(uri);
				logger.info("Core with name " + SiteGUID
						+ " is successfully created.");
				return Response.status(200).entity("true").build();
			} catch (Exception e) {
				logger.error("Exception occured :" + e);
			}

		}
		// Reached when the GUID is blank, the core already exists, or the create request threw.
		logger.info("Failed to create core with name " + SiteGUID);
		return Response.status(200).entity("false").build();
	}

	/**
	 * isCoreAvailable
     *
	 * @param SiteGUID
     * @return boolean which telss core is available or not
	 */
	private Boolean isCoreAvailable(String SiteGUID) {
		// The core-admin STATUS call is asked for JSON output so that the reply can be parsed
		// below.
		String uri = solrURL + "admin/cores?action=STATUS&core=" + encodeParam(SiteGUID)
				+ "&wt=json";
		try {
			String res = httpClient.doGet(uri);
			JSONObject jsonObject = new JSONObject(res);
			// The core counts as present only if its entry under "status" has a "name" key. A
			// missing entry, a bad reply or a network error is logged and yields false, never an
			// exception.
			if (((JSONObject) ((JSONObject) jsonObject.get("status"))
					.get(SiteGUID)).has("name")) {
				logger.info("Core with name " + SiteGUID
						+ " is available.");
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			logger.error("JSONException occured :" + e);
		} catch (Exception e) {
			logger.error("Exception occured :" + e);
		}
		return false;
	}

	/**
	 * pruneBackupData
     *
	 * @param id
	 *            Code that deals with actual deletion of the data depending
	 *            upon the SiteGUID sent by the core
	 */
	private Boolean pruneBackupData(String id) {
		// Builds a delete-by-query body of the form {"delete":{"query":"backupGUID:<id>"}}. It is
		// sent to the shared "webanalytics" core, which removes that site's backup documents.
		String uri = solrURL + "webanalytics" + "/update";
		JsonObject deleteObj = new JsonObject();
		JsonObject queryObj = new JsonObject();
		queryObj.add("query", new JsonPrimitive("backupGUID:" + id));
        deleteObj.add("delete", queryObj);
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpClient.doPost(httpPost, null, deleteObj.toString());
			logger.info("pruneBackupData is successful for " + id);
			// Success means only that the POST did not throw; the response body is not examined.
			return true;
		} catch (Exception e) {
			logger.error("Exception occured :" + e);
			return false;
		}

	}

	/**
	 * pruneData
     *
	 * @param receivedData
     * @param response
     * @return pruning is success or not
	 * @throws JSONException
	 */
	@POST
	@Path("/pruneData")
	public Response pruneData(String receivedData,
			@Context HttpServletResponse response) throws JSONException {

		JSONObject dataReceived = null;
		dataReceived = new JSONObject(receivedData);
		String SiteGUID = dataReceived.getString("SiteGUID");
		String replyMessage = "false";

		// Backups are deleted before the core is unloaded, and the unload runs only if both the
		// status check and that deletion succeed.
		Boolean coreAvailability = isCoreAvailable(SiteGUID);
		if (coreAvailability && pruneBackupData(SiteGUID)) {
			// UNLOAD with the three delete flags removes the core's index, data directory and
			// instance directory, not only its registration.
			String uri = solrURL + "admin/cores?action=UNLOAD&core="
					+ encodeParam(SiteGUID)
					+ "&deleteIndex=true&deleteDataDir=true&deleteInstanceDir=true";

			try {
				httpClient.doGet(uri);
				replyMessage = "true";
				logger.info("pruneData is successful for " + SiteGUID
						+ " and core is deleted.");
			} catch (Exception e) {
				logger.error("Exception occured :" + e);
			}

		} else if (!isCoreAvailable(SiteGUID)) {
			replyMessage = "true";
		}
		return Response.status(200).entity(replyMessage).build();
	}

}
