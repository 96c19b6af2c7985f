/*
 * Shared string and number constants for the Camel crawl routes: header and property keys, Solr
 * schema attribute names, endpoint URIs and URI templates, and per-crawler names for the Twitter
 * and Facebook routes. A route that sends to a direct endpoint and the route that consumes from it
 * must use the same constant, since direct endpoints are matched by exact name. Values containing
 * %s are String.format templates. The Facebook endpoint prefixes end in "?" so option fragments
 * starting with "&" can be appended to them.
 */
package com.telnerex.crawl.camel;

/**
 * Holds constants only. The nested classes are inner (non-static) classes, which may declare these
 * static final fields because each is a compile-time constant, so they are read as, for example,
 * CamelConstants.TwitterCrawler.DirectEndpoint.GET_TWEETS without any instance.
 */
public class CamelConstants {
	
	/**
	 * Key under which CamelCrawlerController.initializeContext stores the data source id in the
	 * context's custom properties.
	 */
	public static final String DataSourceID = "dsId";
	/**
	 * Header name read by the ${header.id} expressions in FacebookCrawler.USER_ID_IN_BODY and
	 * PAGE_ID_IN_BODY.
	 */
	public static final String ID = "id";
	public static final String OFFSET = "offset";
	public static final String ROUTE = "route";
	public static final String RECORD_TYPE = "recordType";
	/**
	 * Key for the CamelClient instance that initializeContext stores in the context's custom
	 * properties.
	 */
	public static final String CAMEL_CLIENT = "camelClient";
	public static final String FIELD = "field";
	public static final String SPLIT = "split";
	/**
	 * Capitalised suffixes that match the FacebookCrawler keys: entity name plus suffix, e.g. USER
	 * "user" + "Field" gives USER_FIELD "userField", and "user" + OBJECT "Obj" gives
	 * READING_USER_OBJ "userObj".
	 */
	public static final String FIELD_CAMEL_CASE = "Field";
	public static final String SPLIT_CAMEL_CASE = "Split";
	public static final String OBJECT = "Obj";
	/**
	 * This constant and the six after it are the attribute names of a Solr schema field
	 * definition: name, multiValued, type, docValues, stored and indexed.
	 */
	public static final String SCHEMA = "schema";
	public static final String NAME = "name";
	public static final String MULTI_VALUED = "multiValued";
	public static final String TYPE = "type";
	public static final String DOC_VALUES = "docValues";
	public static final String STORED = "stored";
	public static final String INDEXED = "indexed";
	public static final String COLLECTION = "collection";
	
	public class SolrEndpoint {
		
		public static final String SOLR_URI = "solr://%s";
		public static final String SOLR_URL = "solrUrl";
		
		public static final int THROTTLE_LIMIT = 100;
		
	}
	
	/**
	 * Direct endpoints shared by the crawlers. TwitterCrawler and FacebookCrawler declare their
	 * own DirectEndpoint classes, and inside those classes the simple name DirectEndpoint means
	 * the nested one, so code there must reach these as CamelConstants.DirectEndpoint.
	 */
	public class DirectEndpoint {
		
		public static final String WRITE_OBJECT_DATA = "direct:writeObjectData";
		public static final String WRITE_ARRAY_DATA =  "direct:writeArrayData";
		public static final String LOG = "direct:log";
		public static final String IGNORE_EXCEPTION = "direct:ignoreexception";
		public static final String PUSH_OBJECT_TO_SOLR = "direct:pushObjectToSolr";
		public static final String PUSH_ARRAY_TO_SOLR = "direct:pushArrayToSolr";
		public static final String PUSH_DOCS_TO_SOLR = "direct:pushDocsToSolr";
		
	}

	public class TimerEndpoint {
		
		public static final String TIMER_URI = "timer://twitterTimer?period=%s";
		
		
	}

	public class TwitterCrawler {
		
		public static final String SEARCH_KEYWORD = "searchKeyword";
		public static final String STREAMING_KEYWORD = "streamingKeyword";
		public static final String IS_LIVE = "isLive";
		/**
		 * POLLING_TYPE and EVENT_TYPE are values for the type option of Camel twitter consumers,
		 * which the TwitterEndpoint templates take as their first %s.
		 */
		public static final String POLLING_TYPE = "polling";
		public static final String EVENT_TYPE = "event";
		public static final String MAX_ID = "maxId";
		public static final String SINCE_ID = "sinceId";
		public static final String CRAWLING_PROPERTIES = "crawlingProperties";
		public static final String TWITTER_OBJECT = "twitterObject";
		public static final int LIVE_TWEETS_BATCH_SIZE = 50;
		public static final String TIMER_COUNT = "10s";
		public static final String SOLR_EXPORT_OBJECT = "solrExportObject";
		
		public static final int 
			CRAWLING_PROFILE_TYPE_ID = 0,
			FOLLOWERS_TYPE_ID = 1,
			FOLLOWING_TYPE_ID = 2;
		
		public class TwitterEndpoint {
			
			public static final String GET_USER_TWEETS = "twitter://search?type=%s&keywords=RAW(%s)";
			public static final String LIVE_STREAMING = "twitter://streaming/filter?type=%s&keywords=RAW(%s)";
			
		}
		
		/**
		 * Field names used in the Solr documents that the Twitter routes write.
		 */
		public class SolrFieldNames {
			
			public static final String TWEET_ID = "tweetId";
			public static final String USER_NAME = "userName";
			public static final String USER_SCREEN_NAME = "userScreenName";
			public static final String TWEET = "tweet";
			public static final String CREATED_AT = "createdAt";
			public static final String URLS_IN_TWEET = "urlsInTweet";
			public static final String HASH_TAGS = "hashTags";
			public static final String USER_MENTIONS = "userMentions";
			public static final String MEDIA_URLS = "mediaUrls";
			public static final String LATITUDE = "latitude";
			public static final String LONGITUDE = "longitude";
			public static final String COUNTRY_NAME = "countryName";
			public static final String COUNTRY_CODE = "countryCode";
			public static final String PLACE_NAME = "placeName";
			public static final String PLACE_TYPE = "placeType";
			public static final String STREET_ADDRESS = "streetAddress";
			public static final String RETWEETS_COUNT = "retweetsCount";
			public static final String FAVORITES_COUNT = "favoritesCount";
			public static final String IS_FAVORITED = "isFavorited";
			public static final String IS_RETWEET = "isRetweet";
			public static final String IS_RETWEETED_BY_ME = "isRetweetedByMe";
			public static final String USER_ID = "userId";
			public static final String USER_DESCRIPTION = "userDescription";
			public static final String URLS_IN_DESCRIPTION = "urlsInDescription";
			public static final String TWEETS_COUNT = "tweetsCount";
			public static final String FOLLOWERS_COUNT = "followersCount";
			public static final String FRIENDS_COUNT = "friendsCount";
			public static final String USER_PREFERRED_LANGUAGE = "userPreferredLanguage";
			public static final String PUBLIC_LISTS_COUNT = "publicListsCount";
			public static final String USER_LOCATION = "userLocation";
			public static final String PROFILE_IMAGE_URL = "profileImageUrl";
			public static final String PROFILE_BANNER_URL = "profileBannerUrl";
			public static final String PROFILE_BACKGROUND_IMAGE_URL = "profileBackgroundImageUrl";
			public static final String USER_WEBSITE = "userWebsite";
			public static final String IS_PROTECTED = "isProtected";
			public static final String IS_VERIFIED = "isVerified";
			public static final String IS_FOLLOWER = "isFollower";
			public static final String IS_TWEET_DOC = "isTweetDoc";
			public static final String IS_CRAWLING_PROFILE = "isCrawlingProfile";
			public static final String IS_TRANSLATOR = "isTranslator";
			public static final String USER_FAVORITES_COUNT = "userFavoritesCount";
			public static final String IS_FOLLOWING = "isFollowing";
		}
		
		/**
		 * Within TwitterCrawler these names shadow CamelConstants.DirectEndpoint. GET_FRIENDS has
		 * the same value, "direct:getFriends", as FacebookCrawler.DirectEndpoint.GET_FRIEND, so in
		 * one context both name one direct endpoint.
		 */
		public class DirectEndpoint {
			
			public static final String EXCEPTION_HANDLER = "direct:handleException";
			public static final String GET_RETWEETS = "direct:getRetweets";
			public static final String GET_TWEETS = "direct:getTweets";
			public static final String GET_PROFILE_DETAILS = "direct:getProfileDetails";
			public static final String GET_FOLLOWERS = "direct:getFollowers";
			public static final String GET_FRIENDS = "direct:getFriends";
			public static final String GET_USER_DETAILS = "direct:getUserDetails";
			
		}
		
		
	}

	public class FacebookCrawler {
		
		public static final String READING = "reading";
		public static final String READING_IN_BODY = "&inBody=" + READING;
		/**
		 * Camel Simple expression. Where the URI is evaluated per message, as with toD, the value
		 * of the "id" header is inserted as userId or pageId.
		 */
		public static final String USER_ID_IN_BODY = "&userId=${header.id}";
		public static final String PAGE_ID_IN_BODY = "&pageId=${header.id}";
		/**
		 * Each reading key is the entity name plus OBJECT, e.g. "photo" + "Obj" gives "photoObj".
		 */
		public static final String READING_USER_OBJ = "userObj";
		public static final String READING_PAGE_OBJ = "pageObj";
		public static final String READING_POST_OBJ = "postObj";
		public static final String READING_EVENT_OBJ = "eventObj";
		public static final String READING_PHOTO_OBJ = "photoObj";
		public static final String READING_VIDEO_OBJ = "videoObj";
		public static final String READING_ALBUM_OBJ = "albumObj";
		/**
		 * The field keys are entity name plus FIELD_CAMEL_CASE, and the split keys below are
		 * entity name plus SPLIT_CAMEL_CASE, so a key built as PAGE + FIELD_CAMEL_CASE equals
		 * PAGE_FIELD.
		 */
		public static final String USER_FIELD = "userField";
		public static final String PAGE_FIELD = "pageField";
		public static final String POST_FIELD = "postField";
		public static final String EVENT_FIELD = "eventField";
		public static final String PHOTO_FIELD = "photoField";
		public static final String VIDEO_FIELD = "videoField";
		public static final String ALBUM_FIELD = "albumField";
		public static final String USER_SPLIT = "userSplit";
		public static final String PAGE_SPLIT = "pageSplit";
		public static final String POST_SPLIT = "postSplit";
		public static final String EVENT_SPLIT = "eventSplit";
		public static final String PHOTO_SPLIT = "photoSplit";
		public static final String VIDEO_SPLIT = "videoSplit";
		public static final String ALBUM_SPLIT = "albumSplit";
		public static final String SELECTED_ROUTES = "selectedRoutes";
		public static final String PAGE = "page";
		public static final String POST = "post";
		public static final String USER = "user";
		public static final String ALBUM = "album";
		public static final String EVENT = "event";
		public static final String PHOTO = "photo";
		public static final String VIDEO = "video";
		
		/**
		 * Some constant names differ from their values in number, e.g. GET_FRIEND is
		 * "direct:getFriends" and GET_CONNECTION is "direct:getConnections", so refer to these
		 * endpoints by constant.
		 */
		public class DirectEndpoint {
			
			public static final String HANDLE_EXCEPTIONS = "direct:facebookExceptions";
			public static final String GET_USER = "direct:getUser";
			public static final String GET_FEED = "direct:getFeed";
			public static final String GET_POST = "direct:getPost";
			public static final String GET_TAGGED = "direct:getTagged";
			public static final String GET_EVENT = "direct:getEvent";
			public static final String GET_PHOTO = "direct:getPhoto";
			public static final String GET_VIDEO = "direct:getVideo";
			public static final String GET_ALBUM = "direct:getAlbum";
			public static final String PROCESS_USER = "direct:processUser";
			public static final String GET_LOGGED_IN_USER = "direct:getLoggedInUser";
			public static final String GET_FRIENDS_DETAIL = "direct:getFriendsDetail";
			public static final String GET_USER_INFO = "direct:getUserInfo";
			public static final String GET_FRIEND = "direct:getFriends";
			public static final String GET_CONNECTION = "direct:getConnections";
			public static final String PAGINATE_POST = "direct:paginatePost";
			public static final String PROCESS_FEED = "direct:processFeed";
			public static final String CRAWL_CONNECTION = "direct:crawlConnections";
			public static final String GET_PAGE_INFO = "direct:getPageInfo";
			public static final String GET_PAGE_DETAIL = "direct:getPageDetails";
			public static final String PROCESS_POST = "direct:processPost";
			public static final String PROCESS_TAGS = "direct:processTagged";
			public static final String PROCESS_EVENT = "direct:processEvent";
			public static final String PROCESS_PHOTO = "direct:processPhoto";
			public static final String PROCESS_VIDEO = "direct:processVideo";
			public static final String PROCESS_ALBUM = "direct:processAlbum";
			
		}
		
		public class FacebookEndpoint {
			
			/**
			 * Prefixes only: each ends in "?" with no options and is completed by appending
			 * fragments such as READING_IN_BODY or PAGE_ID_IN_BODY.
			 */
			public static final String ME = "facebook://me?";
			public static final String GET_USER = "facebook://getUser?";
			public static final String GET_FEED = "facebook://getFeed?";
			public static final String GET_PAGE = "facebook://getPage?";
			public static final String GET_POST = "facebook://getPosts?";
			public static final String GET_TAGGED = "facebook://getTagged?";
			public static final String GET_FRIEND = "facebook://getFriends?";
			public static final String GET_EVENT = "facebook://getEvents?";
			public static final String GET_PHOTO = "facebook://getPhotos?";
			public static final String GET_VIDEO = "facebook://getVideos?";
			public static final String GET_ALBUM = "facebook://getAlbums?";
			
		}

		
		
	}
	
	
	
	

}
