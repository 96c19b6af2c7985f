/*
 * Holds the settings for one webhook: where the result is posted, which query is run against which
 * collection, the auth inputs, and the optional sea_push_counter value. Instances can only be made
 * through the nested WebhookPropsBuilder, and there are no setters, so the values stay fixed once
 * built. CvWebhook reads these getters to build the handler URL and to choose which part of the
 * query response is posted.
 */
package com.telnerex.app.business.webhook.model;

import java.util.Map;

/**
 * This class models a webhook.
 */

public class WebhookProperties {
	
	private String webhookUrl;
	/**
	 * When true, CvWebhook posts only the response.docs array; when false, it posts the whole
	 * response object.
	 */
	private boolean isWebconsoleUrl;
	private String handlerQuery;
	private Map<String, Object> authProperties;
	/**
	 * Zero, the builder default, makes CvWebhook add no sea_push_counter filter; any other value,
	 * such as 5, is sent as the fq value "sea_push_counter:5".
	 */
	private int seaPushCounter;
	private String collectionName;

    /**
     * Private, so WebhookPropsBuilder.createWebhookProps is the only way to create an instance.
     */
    private WebhookProperties(String webhookUrl, boolean isWebconsoleUrl, String handlerQuery, Map<String, Object> authProperties, int seaPushCounter, String collectionName) {
        this.webhookUrl = webhookUrl;
        this.isWebconsoleUrl = isWebconsoleUrl;
        this.handlerQuery = handlerQuery;
        this.authProperties = authProperties;
        this.seaPushCounter = seaPushCounter;
        this.collectionName = collectionName;
    }

    public Map<String, Object> getAuthProperties() {
        return authProperties;
    }
    
    public String getCollectionName() {
        return collectionName;
    }

    public String getHandlerQuery() {
        return handlerQuery;
    }

    public int getSeaPushCounter() {
        return seaPushCounter;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public boolean isWebconsoleUrl() {
        return isWebconsoleUrl;
    }

    /**
     * Each setter returns the builder so calls can be chained; a field that is never set keeps its
     * Java default (null, false or 0).
     */
    public static class WebhookPropsBuilder {
        
        private String webhookUrl;
        private boolean isWebconsoleUrl;
        private String handlerQuery;
        private Map<String, Object> authProperties;
        private int seaPushCounter;
        private String collectionName;

        public WebhookPropsBuilder authProperties(Map<String, Object> authProperties) {
            this.authProperties = authProperties;
            return this;
        }
        
        public WebhookPropsBuilder collectionName(String collectionName) {
            this.collectionName = collectionName;
            return this;
        }

        /**
         * Copies the builder's current values and does no checks of its own; CvWebhookUtil checks
         * that the required keys exist before it calls this.
         */
        public WebhookProperties createWebhookProps() {
            return new WebhookProperties(webhookUrl, isWebconsoleUrl, handlerQuery, authProperties, seaPushCounter, collectionName);
        }

        public WebhookPropsBuilder handlerQuery(String handlerQuery) {
            this.handlerQuery = handlerQuery;
            return this;
        }

        public WebhookPropsBuilder seaPushCounter(int seaPushCounter) {
            this.seaPushCounter = seaPushCounter;
            return this;
        }

        public WebhookPropsBuilder webconsoleUrl(boolean isWebconsoleUrl) {
            this.isWebconsoleUrl = isWebconsoleUrl;
            return this;
        }

        public WebhookPropsBuilder webhookUrl(String webhookUrl) {
            this.webhookUrl = webhookUrl;
            return this;
        }
    }
}
