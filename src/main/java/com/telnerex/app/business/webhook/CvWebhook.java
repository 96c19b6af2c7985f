package com.telnerex.app.business.webhook;

import com.telnerex.app.business.webhook.model.WebhookProperties;
import com.telnerex.authentication.factory.AuthFactory;
import com.telnerex.authentication.util.AuthRequest;
import com.telnerex.authentication.util.AuthResponse;
import com.telnerex.authentication.util.AuthUtil;
import com.telnerex.common.CvSchema;
import com.telnerex.common.HttpClientPool;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.solr.datasource.CoreSchema;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a Webhook
 */

public class CvWebhook {


	private static Logger log = LoggerFactory.getLogger(CvWebhook.class);
	@com.google.inject.Inject
	private CoreSchema schema;
	@Inject
    private HttpClientPool httpClient;

    /*
     * Construct a full handler url using input query.
     */
    private String getHandlerUrl(WebhookProperties webhookPropsObj) throws Exception {
        // Builds <solr>/<collection>/cvshardsquery? followed by the handler query. Existing
        // parameters keep their order, and the parameters added here come last.
        String handlerQuery = webhookPropsObj.getHandlerQuery();
        String handlerUrl = new StringBuilder(CommonUtils.getSolrUrl()).append("/").append(webhookPropsObj.getCollectionName()).append("/cvshardsquery?").toString();
        List<NameValuePair> handlerParams = URLEncodedUtils.parse(handlerQuery, Charset.forName("UTF-8"));
        String collectionName = webhookPropsObj.getCollectionName();
        List<NameValuePair> newParams = new ArrayList<NameValuePair>();
    	int indexToDelete =-1;
    	String appendParamNameVal = null;
    	String appendPrefix = "cvappend." +collectionName;
        String invariantPrefix = "cvinvariant." +collectionName;
        boolean hasFlKey = false, hasAppendParamName = false, hasInvariantFq = false, hasAppendFq = false;
        for(NameValuePair param : handlerParams){
        	String paramName = param.getName();
    		// fl, or any name containing ".fl", counts as a field list, checked case-sensitively.
    		// The other names are compared ignoring case.
    		if(paramName.equals("fl") || paramName.contains(".fl")){
    			hasFlKey = true ;
    		}else if(paramName.equalsIgnoreCase(appendPrefix + ".fq")){
    			hasAppendFq = true ;
    		}else if(paramName.equalsIgnoreCase(invariantPrefix + ".fq")){
    			hasInvariantFq = true ;
    		}else if(paramName.equalsIgnoreCase(appendPrefix + ".paramnames")){
    			hasAppendParamName = true ;
    		}
        }
        
        /*
         * Check if sea_push_counter is required in fq parameter.
         */
        if (webhookPropsObj.getSeaPushCounter() !=0) {
        	String key;
        	if(hasInvariantFq){
        		key = invariantPrefix + ".fq";
        	}else {
        		key = appendPrefix + ".fq";
        		// Only an append fq that the query did not already have is recorded for listing in
        		// paramnames.
        		if(!hasAppendFq) 
        			appendParamNameVal = key;
        	}
        	newParams.add(new BasicNameValuePair(key,
                    "sea_push_counter:"  + webhookPropsObj.getSeaPushCounter()));
        }

        /*
         * Check if input query has fl present.
         * If not, use all fields of collection as fl fields.
         */
        if(!hasFlKey) {
        	// The field list is cached on this instance for the last collection, so the schema is
        	// read only when no list exists yet for that collection.
        	if(columns == null || !Objects.equals(collectionName, columnsCollection)){
        		CvSchema cvSchemaObj		=	schema.getSchema(collectionName,true,false);			
        		StringJoiner fieldsList = new StringJoiner(",");
        		cvSchemaObj.getSchemaFields().forEach(schemaObj -> {
        			//Exclude Ignore fields
        			if(!schemaObj.isSkipdelete()) {
        				fieldsList.add(schemaObj.getFieldName());
        			}
        		});
        		columns = fieldsList.toString();
        		columnsCollection = collectionName;
        	}
        	newParams.add(new BasicNameValuePair("fl",columns));
        }
        
        /*
         * Below block of code will append sea_push_counter to paramNames 
         */
        if(!hasAppendParamName && appendParamNameVal != null) {
        	newParams.add(new BasicNameValuePair(appendPrefix + ".paramnames",appendParamNameVal));
        }
        // The query has a paramnames, so queue a copy with the new key appended after a comma,
        // keeping the original name's case. Only the first match is used. Example: a,b becomes
        // a,b,cvappend.docs.fq.
        for (NameValuePair param : handlerParams) {
        	String paramName = param.getName();
        	if(paramName.equalsIgnoreCase(appendPrefix + ".paramnames") && appendParamNameVal != null){
        		String value = param.getValue() + "," + appendParamNameVal;
        		newParams.add(new BasicNameValuePair(paramName,value));
        		indexToDelete = handlerParams.indexOf(param);
        		break;
        	}
        }
        
        // The replaced paramnames entry is dropped so the name is not sent twice.
        if(indexToDelete != -1){
        	handlerParams.remove(indexToDelete);
        }
        
        /*
         * Add new parameters to handlerParams and 
         * append handlerParams to handlerUrl
         */
        handlerParams.addAll(newParams);
        
        // Names and values are re-encoded as UTF-8 form parameters.
        return handlerUrl + URLEncodedUtils.format(handlerParams, "UTF-8");
    }

    /**
     * Comma-separated fl value, filled by getHandlerUrl and reused by later calls on this
     * instance for the same collection.
     */
    private String columns = null;

    /**
     * Collection whose fields are held in columns.
     */
    private String columnsCollection = null;
   
    /**
     * This function will start Webhook if multiple webhooks are configured in SEA
    * @param webhookProps
     * @throws CvException 
    */
    public void initiateWebhook(List<WebhookProperties> webhookProps) throws CvException 
    {
         // Webhooks run one after another. The first failure throws, and the remaining entries are
         // not started.
         for(WebhookProperties webhookObj: webhookProps) 
         {
           initiateWebhook(webhookObj);
         }
    }

   /**
     * This function will start Webhook and push data to webhookUrl.
    * @param webhookPropObj
     * @throws CvException 
    */
    public void initiateWebhook(WebhookProperties webhookPropObj) throws CvException 
    { 
    	try {
	    	// A null entry is skipped without error.
	    	if(webhookPropObj!=null)
			{
	    		
			    log.info("Starting the webhook for url - " + webhookPropObj.getWebhookUrl());
			    AuthRequest authReq = AuthUtil.populateAuthInputs(webhookPropObj.getAuthProperties());
			    AuthResponse resp = AuthFactory.getAuthResponse(authReq);
			    Map<String, String> headers = new HashMap<String, String>();
			    // No authorization header is sent when the auth factory returns null.
			    if (resp != null) {
    				headers.put(AuthUtil.getAuthorizationHeaderName(authReq.authType.name()), resp.getAuthorizationHeader());
			    }
			    String handlerUrl = getHandlerUrl(webhookPropObj);
			    log.debug("Executing the Handler " + handlerUrl);
			    String content = httpClient.doGet(handlerUrl);
    			JsonObject respObj = new JsonParser().parse(content).getAsJsonObject();
    			String payload;
    			// The handler reply must be a JSON object with a response member. Webconsole URLs
    			// receive only its docs array, while other URLs receive the whole response object.
    			if (webhookPropObj.isWebconsoleUrl()) {
    				payload = respObj.get("response").getAsJsonObject().get("docs").toString();
    			} else {
    				payload = respObj.get("response").toString();
    			}
    			sendDataToWebhookUrl(payload, webhookPropObj.getWebhookUrl(), headers);
			    log.info("Webhook transmission finished");
			}

    	} catch (Exception e) {
    		// Every failure, whether auth, query, parse or post, surfaces as CvException code 1
    		// carrying only the message.
    		throw new CvException(1, e.getMessage());
    	}
    }

        /**
     * This function will send the payload to a webhook url
    * @param payload
    * @param webhookUrl
    * @param headers
     * @throws Exception
    */

    public void sendDataToWebhookUrl(String payload, String webhookUrl, Map<String, String> headers) throws Exception {
        HttpPost httpPost = null;
        if (webhookUrl != null && !webhookUrl.isEmpty()) {
            httpPost = new HttpPost(webhookUrl);
        }

        String resp = httpClient.doPost(httpPost, null, headers, payload);
        
        log.debug("Data is posted to the webhook url - " + webhookUrl + " with payload : " + payload);
        log.debug("Response returned is - " + resp);
    }
}
