/*
 * Turns crawled Twitter data into Solr input documents. getDocuments accepts either a list of
 * tweets or a CustomUser batch and emits one document per tweet or user, each stamped with the
 * current push counter. Four helper methods flatten the entity arrays and return null when an
 * array is empty. All timestamps are rendered as UTC strings. setSeaPushCounter must be called
 * before getDocuments for a new counter value to reach the documents.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.crawl.camel.export.BaseCamelExport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.solr.common.SolrInputDocument;

import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterSolrExport extends BaseCamelExport {

	/**
	 * Copied into every document as sea_push_counter; it starts at 0 and changes only through
	 * setSeaPushCounter.
	 */
	private int seaPushCounter = 0;
	
	@Override
	public List<SolrInputDocument> getDocuments(Object inputObj) {
		// A new formatter is made on each call, so concurrent calls share none, which matters
		// because SimpleDateFormat is not thread-safe. The literal 'Z' is correct only because the
		// next line forces UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		if (inputObj instanceof List) {
			// Only the first element is checked, so a list whose first item is a Status is treated
			// as all Status; an empty list, or any list of another type, yields no documents.
			if (!((List) inputObj).isEmpty() && ((List) inputObj).get(0) instanceof Status) {
				List<Status> statusObj = (List<Status>) inputObj;
				for (Status obj : statusObj) {
					SolrInputDocument doc = new SolrInputDocument();
					User userObj = obj.getUser();
					String tweetId = String.valueOf(obj.getId());
					// contentid and tweetId carry the same value; tweet id 123 gives "123" in
					// both.
					doc.addField("contentid", tweetId);
					doc.addField("tweetId", tweetId);
					doc.addField("userName", userObj.getName());
					doc.addField("userScreenName", userObj.getScreenName());
					doc.addField("isVerified", userObj.isVerified());
					doc.addField("isTranslator", userObj.isTranslator());
					doc.addField("tweet", obj.getText());
					doc.addField("createdAt", sdf.format(obj.getCreatedAt()));
					doc.addField("urlsInTweet", getUrls(obj.getURLEntities()));
					doc.addField("hashTags", getHashtags(obj.getHashtagEntities()));
					doc.addField("userMentions", getUserMentions(obj.getUserMentionEntities()));
					doc.addField("mediaUrls", getMediaUrls(obj.getMediaEntities()));
					GeoLocation geoLocationObj = obj.getGeoLocation();
					// Geo and place values fall back to null when the tweet has no coordinates or
					// place, instead of throwing.
					doc.addField("longitude", geoLocationObj != null ? geoLocationObj.getLongitude() : null);
					doc.addField("latitude", geoLocationObj != null ? geoLocationObj.getLatitude() : null);
					Place placeObj = obj.getPlace();
					doc.addField("countryName", placeObj != null ? placeObj.getCountry() : null);
					doc.addField("countryCode", placeObj != null ? placeObj.getCountryCode() : null);
					doc.addField("placeName", placeObj != null ? placeObj.getFullName() : null);
					doc.addField("placeType", placeObj != null ? placeObj.getPlaceType() : null);
					doc.addField("streetAddress", placeObj != null ? placeObj.getStreetAddress() : null);
					doc.addField("isFavorited", obj.isFavorited());
					doc.addField("retweetsCount", obj.getRetweetCount());
					doc.addField("favoritesCount", obj.getFavoriteCount());
					doc.addField("isRetweet", obj.isRetweet());
					// isRetweet marks the tweet itself as a retweet, while isRetweetedByMe takes
					// Status.isRetweeted, which twitter4j ties to the authenticating account.
					doc.addField("isRetweetedByMe", obj.isRetweeted());
					// Only tweet documents set this field, so its presence separates them from
					// user documents.
					doc.addField("isTweetDoc", true);
					doc.addField("sea_push_counter", seaPushCounter);
					docs.add(doc);
				}
			}
		} else if (inputObj instanceof CustomUser) {
			CustomUser customUserObject = (CustomUser) inputObj;
			// These three flags and userTypeId belong to the whole batch and are copied onto every
			// user document in it.
			boolean isFollower = customUserObject.isFollower;
			boolean isCrawlingProfile = customUserObject.isCrawlingProfile;
			boolean isFollowing = customUserObject.isFollowing;
			int userTypeId = customUserObject.userTypeId;
			List<User> usersObj = customUserObject.userList;
			for (User user : usersObj) {
				SolrInputDocument doc = new SolrInputDocument();
				String userId = String.valueOf(user.getId());
				// The id and the type are joined as strings with no separator; user 42 with
				// userTypeId 7 gives contentid "427". The same user can therefore be stored once
				// per user type.
				doc.addField("contentid", userId + userTypeId);
				doc.addField("userId", userId);
				doc.addField("userName", user.getName());
				doc.addField("userScreenName", user.getScreenName());
				// Uses the same UTC formatter as tweets, so user and tweet createdAt values sort
				// alike.
				doc.addField("createdAt", sdf.format(user.getCreatedAt()));
				doc.addField("userDescription", user.getDescription());
				doc.addField("urlsInDescription", getUrls(user.getDescriptionURLEntities()));
				doc.addField("tweetsCount", user.getStatusesCount());
				doc.addField("userFavoritesCount", user.getFavouritesCount());
				doc.addField("followersCount", user.getFollowersCount());
				doc.addField("friendsCount", user.getFriendsCount());
				doc.addField("userPreferredLanguage", user.getLang());
				doc.addField("publicListsCount", user.getListedCount());
				doc.addField("userLocation", user.getLocation());
				doc.addField("profileImageUrl", user.getProfileImageURL());
				doc.addField("profileBannerUrl", user.getProfileBannerURL());
				doc.addField("profileBackgroundImageUrl", user.getProfileBackgroundImageURL());
				doc.addField("userWebsite", user.getURL());
				doc.addField("isProtected", user.isProtected());
				doc.addField("isVerified", user.isVerified());
				doc.addField("isTranslator", user.isTranslator());
				doc.addField("isFollower", isFollower);
				doc.addField("isFollowing", isFollowing);
				doc.addField("isCrawlingProfile", isCrawlingProfile);
				doc.addField("sea_push_counter", seaPushCounter);
				docs.add(doc);
			}

		}
		return docs;
	}

	/**
	 * Returns each hashtag's text in array order, or null instead of an empty array when there are
	 * none. The argument itself must not be null, because its length is read directly.
	 */
	public String[] getHashtags(HashtagEntity[] hashtagEntity) {
		List<String> hashTags = new ArrayList<>();
		for (int index = 0; index < hashtagEntity.length; index++) {
			hashTags.add(hashtagEntity[index].getText());
		}
		if (hashTags.isEmpty())
			return null;
		return hashTags.toArray(new String[0]);
	}

	/**
	 * Same pattern as getHashtags: one getURL value per media entity, in order, and null when the
	 * tweet has no media.
	 */
	public String[] getMediaUrls(MediaEntity[] mediaEntities) {
		List<String> mediaUrls = new ArrayList<>();
		for (int index = 0; index < mediaEntities.length; index++) {
			mediaUrls.add(mediaEntities[index].getURL());
		}
		if (mediaUrls.isEmpty())
			return null;
		return mediaUrls.toArray(new String[0]);
	}

	/**
	 * Used for both tweet URLs and user description URLs; two entities give a two-element array,
	 * and zero give null.
	 */
	public String[] getUrls(URLEntity[] urlEntity) {
		List<String> urls = new ArrayList<>();
		for (int index = 0; index < urlEntity.length; index++) {
			urls.add(urlEntity[index].getURL());
		}
		if (urls.isEmpty())
			return null;

		return urls.toArray(new String[0]);
	}

	/**
	 * Stores the mentioned accounts' screen names, not their ids, in mention order, and null when
	 * there are none.
	 */
	public String[] getUserMentions(UserMentionEntity[] userMentionEntity) {
		List<String> userMentions = new ArrayList<>();
		for (int index = 0; index < userMentionEntity.length; index++) {
			userMentions.add(userMentionEntity[index].getScreenName());
		}
		if (userMentions.isEmpty())
			return null;

		return userMentions.toArray(new String[0]);
	}

    /**
     * Affects only documents built by later getDocuments calls; documents already returned keep
     * the old value.
     */
    public void setSeaPushCounter(int seaPushCounter)
    {
        this.seaPushCounter = seaPushCounter;
    }

}
