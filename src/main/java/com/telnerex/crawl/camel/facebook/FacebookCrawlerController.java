/*
 * Runs a Facebook crawl on the Camel crawler base. The constructor creates the data source factory
 * and a FacebookClient, and starts the status poller on a daemon thread. For each crawl,
 * createContext builds the credentials string, registers the context and empty bookkeeping maps
 * with the client, copies reading settings from FacebookManager into the context, adds routes
 * chosen by the comma-separated selections, and sends the Facebook id to direct:getUser. The
 * success and failure counts are the sizes of the client's maps. stopJob stops the job first and
 * then removes the client's state for that data source.
 */
package com.telnerex.crawl.camel.facebook;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelClient;
import com.telnerex.crawl.camel.base.CamelCrawlerController;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.common.routes.UtilityRoutes;
import com.telnerex.crawl.camel.facebook.routes.ExceptionHandler;
import com.telnerex.crawl.camel.facebook.routes.GetAlbum;
import com.telnerex.crawl.camel.facebook.routes.GetEvent;
import com.telnerex.crawl.camel.facebook.routes.GetFeed;
import com.telnerex.crawl.camel.facebook.routes.GetPage;
import com.telnerex.crawl.camel.facebook.routes.GetPhoto;
import com.telnerex.crawl.camel.facebook.routes.GetPost;
import com.telnerex.crawl.camel.facebook.routes.GetTagged;
import com.telnerex.crawl.camel.facebook.routes.GetUser;
import com.telnerex.crawl.camel.facebook.routes.GetVideo;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookCrawlerController extends CamelCrawlerController{
	public static Map<String, HashMap<String, String>> schema = new HashMap<String, HashMap<String,String>>();
	 
	@Inject
	public FacebookCrawlerController(CoreCollections coreCollections, CollectionManager cm) {
		super();
		this.cm = cm;
		this.coreCollection = coreCollections;
		dsFactory = new FacebookDataSourceFactory(this);
		client=new FacebookClient();
		poller = new CamelCrawlerController.StatusPoller(this);
		// The poller runs on a daemon thread, so it does not keep the JVM alive.
		Thread pollerThread = new Thread(poller);
		pollerThread.setDaemon(true);
		pollerThread.start();
	}
	/**
	 * Returns route builders for the optional types only and stores the full list of endpoints to
	 * crawl under "selectedRoutes". Post, feed and tagged are always included. For example,
	 * selections "photo,album" give GetPhoto and GetAlbum plus endpoints getPost, getFeed,
	 * getTagged, getPhoto and getAlbum. Matching is exact and case-sensitive, so " album" with a
	 * leading space adds nothing. Null selections give an empty list and the three default
	 * endpoints.
	 */
	private List<RouteBuilder> addSelectedRoutes(CamelContext ctxt, String[] selectedRoutes) {
		ArrayList<String> crawlRoutes = new ArrayList<>();
		crawlRoutes.add("direct:getPost");
		crawlRoutes.add("direct:getFeed");
		crawlRoutes.add("direct:getTagged");		
		List<RouteBuilder> routes = new ArrayList<>();
		if(selectedRoutes!=null)
			for(String route : selectedRoutes){
				if(route.equals("event")){
					routes.add(new GetEvent());
					crawlRoutes.add("direct:getEvent");
				}else if(route.equals("photo")){
					routes.add(new GetPhoto());
					crawlRoutes.add("direct:getPhoto");
				}else if(route.equals("video")){
					routes.add(new GetVideo());
					crawlRoutes.add("direct:getVideo");
				}else if(route.equals("album")){
					routes.add(new GetAlbum());
					crawlRoutes.add("direct:getAlbum");
				}				
			}
		((CVDefaultCamelContext) ctxt).getCustomProperties().put("selectedRoutes", crawlRoutes);	
		return routes;		
	}
	@Override
	protected void createContext(CrawlId crawlId) {
		CrawlState state = jobStateMgr.get(crawlId);
		FacebookDataSource ds = (FacebookDataSource) state.getDataSource();

		// Every Facebook crawl gets max_threads set to 5 here, before the context is created.
		ds.setProperty("max_threads", 5);

		ds.setConfig(getConfig(ds));
		CVDefaultCamelContext ctxt = (CVDefaultCamelContext) initializeContext(ds);
		initializeClient(ctxt, ds);
		readConfigInitializeProperties(ctxt);
		String[] crawlSelection = null;
		if(!CvSolrCommonUtils.StringNullOrWhiteSpace(ds.getString(FacebookDataSource.FACEBOOK_CRAWL_SELECTIONS)))
			crawlSelection  = ds.getString(FacebookDataSource.FACEBOOK_CRAWL_SELECTIONS).split(",");
		Object body = null;
		if(!CvSolrCommonUtils.StringNullOrWhiteSpace(ds.getString(FacebookDataSource.FACEBOOK_ID))){
			body = ds.getString(FacebookDataSource.FACEBOOK_ID);
		}
		if(ctxt != null && addRoutes(ctxt, addSelectedRoutes(ctxt, crawlSelection), new GetUser(), new GetFeed(), new GetPost(), new GetTagged(), new GetPage(), new UtilityRoutes(), new ExceptionHandler()) && startContext(ctxt))
			sendDataToEndPoint(ctxt, "direct:getUser", body);
	}
	@Override
	protected CamelClient getCamelClient() {
		return client;
	}
	/**
	 * Builds "oAuthAppId=…&oAuthAppSecret=…&oAuthAccessToken=…". The secret is decrypted with
	 * CVDecrypt and the token with the chunked decryption, both using cvConfig. Values are
	 * appended as they are, without URL encoding.
	 */
	private String getConfig(DataSource ds) {
		StringBuilder config= new StringBuilder("oAuthAppId=");
		config.append(ds.getString(CamelDataSource.APP_ID));
		config.append("&oAuthAppSecret=");
		config.append(CommonUtils.CVDecrypt(cvConfig, ds.getString(CamelDataSource.APP_SECRET)));
		config.append("&oAuthAccessToken=");
		config.append(HttpUtil.CVDecryptChunks(cvConfig,ds.getString(CamelDataSource.ACCESS_TOKEN)));
		return config.toString();
	}
	@Override
	public DataSourceFactory getDataSourceFactory() {
		return dsFactory;
	}
	@Override
	public Long getFailedDocuments(CrawlId crawlId) {
		FacebookClient client = (FacebookClient) this.client;
		Integer size = client.getFailedData(Long.parseLong(crawlId.toString())).size();
		return size.longValue();
	}
	@Override
	protected List<CvSchemaField> getSchemaFieldList(DataSource ds) {
		
		String[] crawlSelection = null;
		if(!CvSolrCommonUtils.StringNullOrWhiteSpace(ds.getString(FacebookDataSource.FACEBOOK_CRAWL_SELECTIONS)))
			crawlSelection  = ds.getString(FacebookDataSource.FACEBOOK_CRAWL_SELECTIONS).split(",");
		
		HashMap<String,JSONObject> customSchema = new HashMap<>();
		for(int i=0;i<FacebookManager.readingProperty.length;i++){
			// isSelected strips "Obj" before comparing, so "eventObj" matches the selection
			// "event".
			if(FacebookManager.readingProperty[i][1].equals("userObj") || FacebookManager.readingProperty[i][1].equals("pageObj") || FacebookManager.readingProperty[i][1].equals("postObj") || isSelected(FacebookManager.readingProperty[i][1], crawlSelection)){
				JSONArray schema = FacebookManager.confObj.getJSONObject(FacebookManager.readingProperty[i][1]).getJSONArray("schema");
				for(int j=0;j<schema.length();j++){
					JSONObject obj = schema.getJSONObject(j);
					
					if(!customSchema.containsKey(obj.getString("name"))){
						customSchema.put(obj.getString("name"), obj);
					}
						
				}
			}		
		}
		List<CvSchemaField> newFields = new ArrayList<CvSchemaField>();
		for(String schema: customSchema.keySet())
		{
			CvSchemaField field = new CvSchemaField();
			JSONObject obj = customSchema.get(schema);
			if(obj.has("name"))
				field.setFieldName(obj.getString("name"));
			if(obj.has("multiValued"))
				field.setMultiValued(obj.getBoolean("multiValued"));
			if(obj.has("type"))
			field.setType(obj.getString("type"));
			if(obj.has("docValues"))
			field.setDocValues(obj.getBoolean("docValues"));
			if(obj.has("stored"))
			field.setStored(obj.getBoolean("stored"));
			if(obj.has("indexed"))
			field.setIndexed(obj.getBoolean("indexed"));
			newFields.add(field);
		}
		
		return newFields;
	}
	@Override
	public Long getSuccessDocuments(CrawlId crawlId) {
		FacebookClient client = (FacebookClient) this.client;
		Integer size = client.getProcessData(Long.parseLong(crawlId.toString())).size();
		return size.longValue();
	}
	/**
	 * Keys the context and both bookkeeping maps by the data source id. Installing fresh empty
	 * maps here resets any earlier counts for that id.
	 */
	private void initializeClient(CVDefaultCamelContext ctxt, FacebookDataSource ds) {
		FacebookClient client = (FacebookClient) this.client;
		Long dsId = ds.getId();
		client.addContext(dsId, ctxt);
		client.addProcessData(dsId, new HashMap<>());
		client.addFailedData(dsId, new HashMap<>());
	}
	/**
	 * Removes every "Obj" from the target and looks for an exact, case-sensitive match. A null
	 * list gives false.
	 */
	private boolean isSelected(String target, String[] selectionList) {
		if(selectionList!=null){
			for(int i=0;i<selectionList.length;i++){
				if(selectionList[i].equals(target.replace("Obj", "")))
					return true;
			}
		}
		return false;
	}
	/**
	 * For each of the seven readingProperty rows, stores the config's "reading" array under the
	 * object key (for example "pageObj"), a string map of "field" under the field key
	 * ("pageField"), and the "split" array under the split key ("pageSplit"). All seven are loaded
	 * whatever the selections are. A missing key in the config makes getJSONObject throw.
	 */
	private void readConfigInitializeProperties(CVDefaultCamelContext ctxt){
		for (int i = 0; i < FacebookManager.readingProperty.length; i++) {
			ctxt.getCustomProperties().put(FacebookManager.readingProperty[i][1],FacebookManager.confObj.getJSONObject(FacebookManager.readingProperty[i][1]).getJSONArray("reading"));
			JSONObject fieldObj = FacebookManager.confObj.getJSONObject(FacebookManager.readingProperty[i][1]).getJSONObject("field");
			Map<String, String> fieldMap = new HashMap<String, String>();
			for (String key : fieldObj.keySet()) {
				fieldMap.put(key, fieldObj.getString(key));
			}
			ctxt.getCustomProperties().put(FacebookManager.readingProperty[i][2], fieldMap);
			JSONArray splitObj = FacebookManager.confObj.getJSONObject(FacebookManager.readingProperty[i][1]).getJSONArray("split");
			ctxt.getCustomProperties().put(FacebookManager.readingProperty[i][3], splitObj);
		}
	}
	@Override
	public void stopJob(CrawlId crawlId) throws Exception {
		CrawlState state = jobStateMgr.get(crawlId);
		FacebookDataSource ds = (FacebookDataSource) state.getDataSource();
		FacebookClient client = (FacebookClient) this.client;
		Long dsId = ds.getId();
		defaultStopJob(crawlId);
		client.removeFailedData(dsId);
		client.removeProcessData(dsId);
		client.removeContext(dsId);
	}

}
