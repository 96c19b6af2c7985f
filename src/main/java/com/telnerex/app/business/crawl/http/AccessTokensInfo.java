/*
 * Holds the values from an access-token exchange: authorization header, token, token secret,
 * refresh token and expiry. It is a plain holder with protected getters and setters, so only this
 * package and subclasses can read or change it, and no field is checked or derived.
 */
package com.telnerex.app.business.crawl.http;

public class AccessTokensInfo {
	private String authorizationHeader;
	private String refreshToken;
	private Long expiresIn;
	private String token;
	private String tokenSecret;
	
	protected String getAuthorizationHeader() {
		return authorizationHeader;
	}

	protected Long getExpiresIn() {
		return expiresIn;
	}

	protected String getRefreshToken() {
		return refreshToken;
	}
	
	protected String getToken() {
		return token;
	}

	protected String getTokenSecret() {
		return tokenSecret;
	}

	protected void setAuthorizationHeader(String authorizationHeader) {
		this.authorizationHeader = authorizationHeader;
	}

	protected void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}

	protected void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	protected void setToken(String token) {
		this.token = token;
	}

	protected void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
}
