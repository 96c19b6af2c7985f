/*
 * Answers metadata requests for a Twitter source. getInfo reads the request kind from
 * additionalInfos under "metaInfoReqType" and routes it to one of three private handlers, each of
 * which fills the response it is given. The handlers list schema field names from the static
 * TwitterManager configuration, run an auth exchange and return its token data, or build a
 * twitter4j client from request credentials to list trend names. Any exception becomes an error on
 * the returned response instead of being thrown.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.meta.BaseMetaInfo;
import com.telnerex.app.enumconsts.Constants;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.authentication.factory.AuthFactory;
import com.telnerex.authentication.util.AuthRequest;
import com.telnerex.authentication.util.AuthResponse;
import com.telnerex.authentication.util.AuthUtil;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.crawl.camel.base.CamelDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Trend;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterMetaInfo extends BaseMetaInfo {

	private static transient Logger log = LoggerFactory.getLogger(TwitterMetaInfo.class);

	/**
	 * Builds an AuthRequest from the raw input map and hands it to AuthFactory; getTokenInfo calls
	 * it after the inputs have passed through CVDecryptAuthInputs.
	 */
	public AuthResponse getAuthResponse(Map<String, Object> inputs) throws Exception {
		AuthRequest authRequest = AuthUtil.populateAuthInputs(inputs);
		return AuthFactory.getAuthResponse(authRequest);
	}

	@Override
	public GenericMetaInfo getInfo(GenericMetaInfo inputInfo) {
		GenericMetaInfo response = new GenericMetaInfo();
		try {
			HashMap<String, String> info = inputInfo.additionalInfos;
			if (info != null) {
				// A missing key yields "", which the blank check treats as no request; a non-blank
				// value that matches no branch returns an empty response with no error.
				String requestType = info.getOrDefault("metaInfoReqType", "");
				if (!CommonUtils.StringNullOrWhiteSpace(requestType)) {
					if (requestType.equals("getTrendingTopics"))
						this.getTrendingTopics(info, response);
					else if (requestType.equals("getSchemaFieldNames"))
						this.getSchemaFieldNames(response);
					else if (requestType.equals("getTokens"))
						this.getTokenInfo(info, response);
				}
			}
		} catch (Exception e) {
			// A handler may have filled part of the response before failing, so the caller can
			// receive both data and an error.
			response.error = new ErrorObj();
			response.error.AddError(1, e.getMessage());
			log.error("Exception while processing getInfo " + e.getMessage());
		}
		return response;
	}

	private void getSchemaFieldNames(GenericMetaInfo response) throws Exception {
		ArrayList<String> fieldNames = new ArrayList<>();
		// configObjects is static state held by TwitterManager; if it is not loaded, the stream
		// calls below throw and getInfo reports the error.
		ConfigFileTemplate configObj = TwitterManager.configObjects;
		// Tweet field names come first, then user field names, with no de-duplication.
		fieldNames.addAll(configObj.getTweetsObj().stream().map(field -> field.getFieldName()).collect(Collectors.toList()));
		fieldNames.addAll(configObj.getUsersObj().stream().map(field -> field.getFieldName()).collect(Collectors.toList()));
		response.nameValueMaps = new ArrayList<>();
		GenericMetaInfo.NameValueMap field = new GenericMetaInfo.NameValueMap();
		field.name = "fieldNames";
		field.values = fieldNames;
		response.nameValueMaps.add(field);
	}

	private void getTokenInfo(HashMap<String, String> info, GenericMetaInfo response) throws Exception {
		// The "authInputs" string is parsed into a map, and CVDecryptAuthInputs works on that same
		// map, since its result is not reassigned.
		Map<String, Object> authInputs = AuthUtil.getAuthInputsMap(info.get("authInputs"));
		HttpUtil.CVDecryptAuthInputs(cvConfig, authInputs);
		AuthResponse authResponse = getAuthResponse(authInputs);
		if (response.additionalInfos == null) {
			response.additionalInfos = new HashMap<>();
		}
		// A null auth response leaves additionalInfos as an empty map rather than failing.
		if (authResponse != null) {
			response.additionalInfos.put("authUrl", authResponse.getAuthorizationUrl());
			response.additionalInfos.put("token", HttpUtil.CVEncryptChunks(authResponse.getToken(), Constants.ENCRYPTION_CHUNK_SIZE));
			response.additionalInfos.put("tokenSecret", HttpUtil.CVEncryptChunks(authResponse.getTokenSecret(), Constants.ENCRYPTION_CHUNK_SIZE));

			// The raw OAuth response carries the logged-in account as "screen_name=<name>"
			String rawResponse = authResponse.getRawResponse();
			if (!CommonUtils.StringNullOrWhiteSpace(rawResponse)) {
				// \w* stops at the first non-word character, so a raw reply
				// "oauth_token=a&screen_name=x_user&user_id=1" matches "screen_name=x_user", and
				// splitting on '=' stores "x_user".
				Pattern pattern = Pattern.compile("screen_name=\\w*");
				Matcher matcher = pattern.matcher(rawResponse);
				if (matcher.find()) {
					String loggedInUser = matcher.group(0);
					response.additionalInfos.put("loggedInUser", loggedInUser.split("=")[1]);
				}
			}
		}
	}

	private void getTrendingTopics(HashMap<String, String> info, GenericMetaInfo response) throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		// The consumer key is used as given; the consumer secret goes through CVDecrypt and both
		// access-token parts through CVDecryptChunks, the chunked counterpart of the encryption in
		// getTokenInfo.
		twitter.setOAuthConsumer(info.getOrDefault(CamelDataSource.CONSUMER_KEY, null), CommonUtils.CVDecrypt(cvConfig, info.getOrDefault(CamelDataSource.CONSUMER_SECRET, null)));
		twitter.setOAuthAccessToken(new AccessToken(HttpUtil.CVDecryptChunks(cvConfig, info.getOrDefault(CamelDataSource.ACCESS_TOKEN, null)), HttpUtil.CVDecryptChunks(cvConfig, info.getOrDefault(CamelDataSource.ACCESS_TOKEN_SECRET, null))));
		Trend[] trends = twitter.getPlaceTrends(1).getTrends();
		// Each trend contributes only its name, in the order the API returns them.
		ArrayList<String> trendingTopics = (ArrayList<String>) Arrays.stream(trends).map(topic -> topic.getName()).collect(Collectors.toList());
		response.nameValueMaps = new ArrayList<>();
		GenericMetaInfo.NameValueMap field = new GenericMetaInfo.NameValueMap();
		field.name = "trendingTopics";
		field.values = trendingTopics;
		response.nameValueMaps.add(field);
	}
}
