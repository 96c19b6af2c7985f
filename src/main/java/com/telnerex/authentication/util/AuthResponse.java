package com.telnerex.authentication.util;

/**
 * Result of one authentication step; fields a step does not produce stay null.
 */
public class AuthResponse {

    private String authorizationHeader;
    private String authorizationUrl;
    private String token;
    private String tokenSecret;
    private String refreshToken;
    private Long expiresIn;
    private String rawResponse;

    /** value of the Authorization header to send */
    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }

    /** URL the user opens to grant access */
    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    /** request token (authUrlRequest of OAuth1) or access token */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** lifetime of the OAuth2 access token in seconds */
    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    /** body of the token endpoint's answer, e.g. "oauth_token=..&oauth_token_secret=..&screen_name=.." */
    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }
}
