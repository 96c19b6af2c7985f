/*
 * Holds a Twitter data source: it names the property keys that the controller reads and writes,
 * and it stores the paging ids for resuming crawls. The two-argument constructor fixes the source
 * type to twitter.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.crawl.camel.base.CamelDataSource;

public class TwitterDataSource extends CamelDataSource {

    private static String dsType = "twitter";
    public static final String SCREEN_NAME = "userScreenName";
    public static final String FROM_DATE = "fromDate";
    public static final String TO_DATE = "toDate";
    public static final String HASH_TAGS = "hashTags";
    public static final String IS_LIVE = "isLive";
    public static final String STREAMING_KEYWORD = "streamingKeyword";
    /**
     * The incremental flag is stored under the key always_incremental.
     */
    public static final String IS_INCREMENTAL = "always_incremental";
    public static final String TRENDING_TOPICS = "trendingTopics";
    public static final String GET_TRENDING_TOPICS = "getTrendingTopics";
    public static final String TOKEN_REQUEST="getTokens";
    public static final String AUTH_INPUTS="authInputs";

    public TwitterDataSource() {}
    public TwitterDataSource(String crawlerType, String collection) {
        super(dsType, crawlerType, collection);
    }
    public TwitterDataSource(String datasourceType, String crawlerType, String collection) {
        super(datasourceType, crawlerType, collection);
    }

        /**
         * Writes maxId and sinceId under the same keys that setProfileCrawlingProperties reads
         * with getLong, so a later incremental crawl resumes from them. Callers then persist the
         * data source through the collection manager.
         */
        public void updateTwitterCrawlerProperties(TwitterCrawlerProperties crawlerProperties) {

            this.setProperty("maxId", crawlerProperties.getMaxId());
            this.setProperty("sinceId", crawlerProperties.getSinceId());
    }
}
