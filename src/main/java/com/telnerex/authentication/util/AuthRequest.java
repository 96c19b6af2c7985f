package com.telnerex.authentication.util;

/**
 * Inputs of one authentication, filled by AuthUtil.populateAuthInputs from the auth-input map.
 */
public class AuthRequest {

    /**
     * NONE: no authentication (blank or absent authType). HEADER: a given authorization header.
     * BASIC: HTTP basic authentication with username and password. OAUTH1: OAuth 1.0a
     * three-legged. OAUTH2: OAuth 2 authorization code and refresh token.
     */
    public enum AuthType {
        NONE, HEADER, BASIC, OAUTH1, OAUTH2
    }

    /**
     * The OAuth step to run. authUrlRequest: OAuth1 request token and authorization URL, or the
     * OAuth2 authorization URL. accessTokenRequest: exchange the OAuth1 verifier or the OAuth2
     * code for an access token. authorizationHeader: the header for a known access token.
     * refreshTokenRequest: a new OAuth2 access token from the refresh token.
     */
    public enum OAuthRequestType {
        authUrlRequest, accessTokenRequest, authorizationHeader, refreshTokenRequest
    }

    public AuthType authType = AuthType.NONE;
    public OAuthRequestType oauthRequestType;

    /** consumer key / client id */
    public String apiKey;
    /** consumer secret / client secret */
    public String apiSecret;
    public String callback;
    public String scope;

    /** OAuth1 request-token endpoint */
    public String requestTokenUrl;
    /** OAuth1 / OAuth2 authorize endpoint (base URL the user is sent to) */
    public String authorizationUrl;
    /** OAuth1 access-token endpoint / OAuth2 token endpoint */
    public String accessTokenUrl;

    /** OAuth1 request token of the authorization step; its secret comes in tokenSecret */
    public String requestToken;
    /** OAuth1 oauth_verifier given to the callback */
    public String verifier;
    /** OAuth2 authorization code given to the callback */
    public String code;

    public String token;
    public String tokenSecret;
    public String refreshToken;
    public Long expiresIn;
    public String authorizationHeader;
    /** BASIC credentials */
    public String username;
    public String password;

    /** resource URL and method an OAuth1 authorization header is signed for (method default GET) */
    public String url;
    public String httpMethod;
}
