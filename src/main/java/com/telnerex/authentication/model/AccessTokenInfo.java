package com.telnerex.authentication.model;

/**
 * The tokens a crawl holds between requests, and when they were issued, so that an expired
 * OAuth2 access token is refreshed.
 */
public class AccessTokenInfo {

    private String authorizationHeader;
    private String refreshToken;
    private Long expiresIn;
    private String token;
    private String tokenSecret;
    private long issuedAt;

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** lifetime of the access token in seconds, null when unknown */
    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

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

    /** epoch milliseconds at which the access token was obtained */
    public long getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(long issuedAt) {
        this.issuedAt = issuedAt;
    }
}
