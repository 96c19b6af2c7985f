package com.telnerex.app.business.webhook.model;

/**
 * This class lists out the constants used by Webhook model class
 */
public class WebhookConstants {
	
    /**
     * These are the keys of a webhook configuration map. CvWebhookUtil reads the same names as
     * string literals, so a rename must change both.
     */
    public final static String WEBHOOK_URL = "webhookUrl";
    public final static String IS_WEBCONSOLE_URL = "isWebconsoleUrl";
    public final static String HANDLER_QUERY = "handlerQuery";
    public final static String AUTH_PROPERTIES = "authProperties";
    public final static String WEBHOOK_SEA_PUSH_COUNTER = "webhookSeaPushCounter";
    public final static String WEBHOOK_COLLECTION_NAME = "collectionName";
}
