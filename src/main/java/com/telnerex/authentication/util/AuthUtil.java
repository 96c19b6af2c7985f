package com.telnerex.authentication.util;

import com.telnerex.authentication.factory.AuthFactory;
import com.telnerex.authentication.model.AccessTokenInfo;
import com.telnerex.authentication.util.AuthRequest.AuthType;
import com.telnerex.authentication.util.AuthRequest.OAuthRequestType;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.TryParse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds AuthRequests from auth-input maps and keeps a crawl's authorization header current.
 *
 * Auth-input keys: authType (HEADER, BASIC, OAUTH1, OAUTH2; blank for none), oauthRequestType
 * (authUrlRequest, accessTokenRequest, authorizationHeader, refreshTokenRequest), apiKey, apiSecret,
 * callback, scope, requestTokenUrl, authorizationUrl, accessTokenUrl, requestToken, verifier,
 * code, token, tokenSecret, refreshToken, expiresIn (seconds), authorizationHeader, username,
 * password, url, httpMethod.
 */
public class AuthUtil {

    private static final Logger log = LoggerFactory.getLogger(AuthUtil.class);

    private static final String AUTHORIZATION_HEADER = "Authorization";

    /** an access token is renewed this long before it runs out */
    private static final long EXPIRY_MARGIN_MILLIS = 60_000L;

    /**
     * Reads the auth inputs into an AuthRequest. A blank or absent authType gives authType NONE;
     * an unknown authType or oauthRequestType throws IllegalArgumentException.
     */
    public static AuthRequest populateAuthInputs(Map<String, Object> inputs) {
        AuthRequest request = new AuthRequest();
        if (inputs == null) {
            return request;
        }
        String authType = CommonUtils.getString(inputs.get("authType"));
        if (!CommonUtils.StringNullOrWhiteSpace(authType)) {
            try {
                request.authType = AuthType.valueOf(authType.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unsupported authType " + authType);
            }
        }
        String requestType = CommonUtils.getString(inputs.get("oauthRequestType"));
        if (!CommonUtils.StringNullOrWhiteSpace(requestType)) {
            for (OAuthRequestType type : OAuthRequestType.values()) {
                if (type.name().equalsIgnoreCase(requestType.trim())) {
                    request.oauthRequestType = type;
                }
            }
            if (request.oauthRequestType == null) {
                throw new IllegalArgumentException("Unsupported oauthRequestType " + requestType);
            }
        }
        request.apiKey = getValue(inputs, "apiKey");
        request.apiSecret = getValue(inputs, "apiSecret");
        request.callback = getValue(inputs, "callback");
        request.scope = getValue(inputs, "scope");
        request.requestTokenUrl = getValue(inputs, "requestTokenUrl");
        request.authorizationUrl = getValue(inputs, "authorizationUrl");
        request.accessTokenUrl = getValue(inputs, "accessTokenUrl");
        request.requestToken = getValue(inputs, "requestToken");
        request.verifier = getValue(inputs, "verifier");
        request.code = getValue(inputs, "code");
        request.token = getValue(inputs, "token");
        request.tokenSecret = getValue(inputs, "tokenSecret");
        request.refreshToken = getValue(inputs, "refreshToken");
        request.authorizationHeader = getValue(inputs, "authorizationHeader");
        request.username = getValue(inputs, "username");
        request.password = getValue(inputs, "password");
        request.url = getValue(inputs, "url");
        request.httpMethod = getValue(inputs, "httpMethod");
        Object expiresIn = inputs.get("expiresIn");
        request.expiresIn = expiresIn instanceof Number ? Long.valueOf(((Number) expiresIn).longValue())
                : TryParse.longvalue(CommonUtils.getString(expiresIn));
        return request;
    }

    /** the value as text; blank gives null */
    private static String getValue(Map<String, Object> inputs, String key) {
        String value = CommonUtils.getString(inputs.get(key));
        return CommonUtils.StringNullOrWhiteSpace(value) ? null : value;
    }

    /**
     * The auth inputs as a new mutable map: a Map is copied, a JSON object string is parsed, and
     * null or blank gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAuthInputsMap(Object authInputs) {
        Map<String, Object> inputs = new HashMap<>();
        if (authInputs instanceof Map) {
            inputs.putAll((Map<String, Object>) authInputs);
        } else if (authInputs != null && !CommonUtils.StringNullOrWhiteSpace(authInputs.toString())) {
            Map<String, Object> parsed = new Gson().fromJson(authInputs.toString(), new TypeToken<Map<String, Object>>() {
            }.getType());
            if (parsed != null) {
                inputs.putAll(parsed);
            }
        }
        return inputs;
    }

    /**
     * Name of the header that carries the credentials of the given auth type; every supported type
     * uses the standard Authorization header.
     */
    public static String getAuthorizationHeaderName(String authTypeName) {
        return AUTHORIZATION_HEADER;
    }

    /**
     * Runs the request's step once and keeps the resulting tokens for the requests of a crawl.
     * Null when the request asks for no authentication.
     */
    public static AccessTokenInfo getAccessTokenInfo(AuthRequest request) throws Exception {
        AuthResponse response = AuthFactory.getAuthResponse(request);
        if (response == null) {
            return null;
        }
        AccessTokenInfo tokenInfo = new AccessTokenInfo();
        update(tokenInfo, response);
        return tokenInfo;
    }

    /**
     * The Authorization header value for the next request, or null for none (also for a null
     * request or token info). An expired OAuth2 access token is refreshed first; an OAuth1 header
     * is signed anew, so each request has its own nonce and timestamp.
     */
    public static String getUpdatedAuthHeader(AuthRequest request, AccessTokenInfo tokenInfo) throws Exception {
        if (request == null || tokenInfo == null) {
            return null;
        }
        if (request.authType == AuthType.OAUTH2 && isExpired(tokenInfo)
                && !CommonUtils.StringNullOrWhiteSpace(tokenInfo.getRefreshToken())) {
            log.info("OAuth2 access token expired, refreshing it");
            request.oauthRequestType = OAuthRequestType.refreshTokenRequest;
            request.refreshToken = tokenInfo.getRefreshToken();
            update(tokenInfo, AuthFactory.getAuthResponse(request));
        } else if (request.authType == AuthType.OAUTH1 && !CommonUtils.StringNullOrWhiteSpace(request.url)) {
            request.oauthRequestType = OAuthRequestType.authorizationHeader;
            request.token = tokenInfo.getToken();
            request.tokenSecret = tokenInfo.getTokenSecret();
            update(tokenInfo, AuthFactory.getAuthResponse(request));
        }
        return tokenInfo.getAuthorizationHeader();
    }

    private static boolean isExpired(AccessTokenInfo tokenInfo) {
        Long expiresIn = tokenInfo.getExpiresIn();
        return expiresIn != null && expiresIn > 0
                && System.currentTimeMillis() >= tokenInfo.getIssuedAt() + expiresIn * 1000L - EXPIRY_MARGIN_MILLIS;
    }

    private static void update(AccessTokenInfo tokenInfo, AuthResponse response) {
        tokenInfo.setAuthorizationHeader(response.getAuthorizationHeader());
        tokenInfo.setToken(response.getToken());
        tokenInfo.setTokenSecret(response.getTokenSecret());
        tokenInfo.setRefreshToken(response.getRefreshToken());
        tokenInfo.setExpiresIn(response.getExpiresIn());
        tokenInfo.setIssuedAt(System.currentTimeMillis());
    }
}
