/*
 * Turns webhook config maps into WebhookProperties objects. The list overload passes each map to
 * the single-map overload and keeps the list order. The single-map overload requires five keys,
 * casts their values, decrypts the auth inputs when they are flagged as encrypted, and then fills
 * the builder. Any failure surfaces as a CvException with code 1.
 */
package com.telnerex.app.business.webhook.util;

import com.telnerex.app.business.webhook.model.WebhookProperties;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.authentication.util.AuthUtil;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.config.CvConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is a utility to handle webhook calls.
 */

public class CvWebhookUtil {
	
    /**
     * This function will parse & populate WebhookProperties from each map in the list
     *
     * @param cvConfig
     * @param obj
     * @return
     * @throws CvException
     */
    public static List<WebhookProperties> populateWebhookProps(CvConfig cvConfig, List<Map<String, Object>> obj) throws CvException {
    	// A single invalid map throws a CvException, which stops the loop, so no partial list is
    	// returned.
    	List<WebhookProperties> webhookPorps = new ArrayList<WebhookProperties>();
    	for(Map<String, Object> webhookObj : obj)
    	{
    		webhookPorps.add(populateWebhookProps(cvConfig, webhookObj));
    	}
    	return webhookPorps;

     }
    
    /**
     * This function will parse & populate WebhookProperties from a map
     *
     * @param cvConfig
     * @param obj
     * @return
     * @throws CvException
     */
    public static WebhookProperties populateWebhookProps(CvConfig cvConfig, Map<String, Object> obj) throws CvException {
        // Presence is tested with containsKey, so a key mapped to null passes this check and fails
        // later at the cast; webhookSeaPushCounter is the one optional key.
        if (obj == null || ! ( obj.containsKey("webhookUrl") && (obj.containsKey("isWebconsoleUrl")) && (obj.containsKey("handlerQuery"))
                        && (obj.containsKey("authProperties")) && (obj.containsKey("collectionName")) )) {
            throw new CvException(1, "Missing parameter(s) to populate Webhook Properties");
        } else {
            try {
                String webhookUrl = CommonUtils.getString(obj.get("webhookUrl"));
                // The value must be a Boolean. A null value throws a NullPointerException when
                // unboxed, and any other type throws a ClassCastException; the catch below turns
                // both into a CvException.
                boolean isWebconsoleUrl = (boolean) obj.get("isWebconsoleUrl");
                String handlerQuery = CommonUtils.getString(obj.get("handlerQuery"));
                Map<String, Object> authProps = AuthUtil.getAuthInputsMap((Object) obj.get("authProperties"));
                String collectionName = CommonUtils.getString(obj.get("collectionName"));
                
                // A missing isEncrypted entry counts as false; if the entry is present, it must be
                // a Boolean.
                boolean isEncrypted = (boolean) authProps.getOrDefault("isEncrypted", false);
                if(isEncrypted) {
                	// Runs before the builder step, so the map handed to the builder is the same
                	// authProps map passed to this call.
                	HttpUtil.CVDecryptAuthInputs(cvConfig, authProps);
                }
                WebhookProperties.WebhookPropsBuilder builder = new WebhookProperties.WebhookPropsBuilder().webhookUrl(webhookUrl)
                        .webconsoleUrl(isWebconsoleUrl).handlerQuery(handlerQuery).authProperties(authProps).collectionName(collectionName);
                // When the key is absent, the counter stays 0, which CvWebhook treats as no
                // filter; when present, the value must be an Integer for the cast.
                if (obj.containsKey("webhookSeaPushCounter")) {
                    builder.seaPushCounter((int) obj.get("webhookSeaPushCounter"));
                }
                return builder.createWebhookProps();
            } catch (Exception e) {
                // Only the message of the caught exception is carried into the CvException.
                throw new CvException(1, e.getMessage());
            }
        }
    }
}
