/*
 * Turns one AuthRequest into an AuthResponse by switching on its authType: HEADER passes the given
 * header through, BASIC encodes the credentials, and OAUTH1 and OAUTH2 run the step named by
 * oauthRequestType. For each OAuth call a fresh ScribeJava service is built from the request's
 * key, secret, callback, scope and endpoints, and is closed when the step ends. No state is kept
 * between calls. AuthUtil calls getAuthResponse once to get the first tokens, then again to
 * refresh an OAuth2 token or to sign a new OAuth1 header.
 */
package com.telnerex.authentication.factory;

import com.telnerex.authentication.util.AuthRequest;
import com.telnerex.authentication.util.AuthRequest.OAuthRequestType;
import com.telnerex.authentication.util.AuthResponse;
import com.telnerex.common.util.CommonUtils;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthConstants;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one authentication step for an AuthRequest: header, basic, OAuth 1.0a (three-legged) or OAuth 2
 * (authorization code, refresh token). The OAuth exchanges and signatures are done with
 * ScribeJava on the endpoints given in the request.
 */
public class AuthFactory {

    private static final Logger log = LoggerFactory.getLogger(AuthFactory.class);

    private static final String BEARER = "Bearer ";

    /**
     * The response of the step, or null when the request asks for no authentication (null
     * request, authType NONE, or HEADER without a header).
     */
    public static AuthResponse getAuthResponse(AuthRequest request) throws Exception {
        // authType is a public field that callers can set to null, so null is checked here along
        // with a null request.
        if (request == null || request.authType == null) {
            return null;
        }
        switch (request.authType) {
            case HEADER:
                if (CommonUtils.StringNullOrWhiteSpace(request.authorizationHeader)) {
                    return null;
                }
                AuthResponse response = new AuthResponse();
                response.setAuthorizationHeader(request.authorizationHeader);
                return response;
            case BASIC:
                AuthResponse basic = new AuthResponse();
                // A null username or password becomes empty, so username "u" and password "p" give
                // "u:p", which becomes "Basic dTpw", while a null username with "p" gives ":p".
                String credentials = (request.username == null ? "" : request.username) + ":"
                        + (request.password == null ? "" : request.password);
                basic.setAuthorizationHeader("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                return basic;
            case OAUTH1:
                return getOAuth1Response(request);
            case OAUTH2:
                return getOAuth2Response(request);
            default:
                return null;
        }
    }

    private static AuthResponse getOAuth1Response(AuthRequest request) throws Exception {
        // With no request type given, OAuth1 defaults to signing a header for a known token, which
        // is the step repeated for every crawl request.
        OAuthRequestType requestType = request.oauthRequestType == null ? OAuthRequestType.authorizationHeader : request.oauthRequestType;
        AuthResponse response = new AuthResponse();
        try (OAuth10aService service = buildOAuth1Service(request)) {
            switch (requestType) {
                case authUrlRequest: {
                    // The OAuth1 flow runs in this order: this step fetches a request token from
                    // requestTokenUrl, the user opens the authorization URL, and the caller sends
                    // back that token and secret as requestToken and tokenSecret with the verifier
                    // in an accessTokenRequest.
                    OAuth1RequestToken requestToken = service.getRequestToken();
                    response.setToken(requestToken.getToken());
                    response.setTokenSecret(requestToken.getTokenSecret());
                    response.setRawResponse(requestToken.getRawResponse());
                    response.setAuthorizationUrl(service.getAuthorizationUrl(requestToken));
                    break;
                }
                case accessTokenRequest: {
                    // The request token is rebuilt from the inputs because no state survives from
                    // the authUrlRequest call.
                    OAuth1RequestToken requestToken = new OAuth1RequestToken(request.requestToken, request.tokenSecret);
                    OAuth1AccessToken accessToken = service.getAccessToken(requestToken, request.verifier);
                    response.setToken(accessToken.getToken());
                    response.setTokenSecret(accessToken.getTokenSecret());
                    response.setRawResponse(accessToken.getRawResponse());
                    // A header is signed only when a resource url is given, since signOAuth1
                    // throws without one; otherwise just the tokens are returned.
                    if (!CommonUtils.StringNullOrWhiteSpace(request.url)) {
                        response.setAuthorizationHeader(signOAuth1(service, accessToken, request));
                    }
                    break;
                }
                case authorizationHeader: {
                    // The token and secret are wrapped locally with no network call, so only the
                    // signature is produced here.
                    OAuth1AccessToken accessToken = new OAuth1AccessToken(request.token, request.tokenSecret);
                    response.setToken(accessToken.getToken());
                    response.setTokenSecret(accessToken.getTokenSecret());
                    response.setAuthorizationHeader(signOAuth1(service, accessToken, request));
                    break;
                }
                default:
                    // The remaining value, refreshTokenRequest, has no meaning in OAuth1.
                    throw new IllegalArgumentException("oauthRequestType " + requestType + " does not apply to OAUTH1");
            }
        }
        return response;
    }

    /**
     * The Authorization header of a request to request.url (method request.httpMethod, default
     * GET) signed with the access token; each call has a new nonce and timestamp.
     */
    private static String signOAuth1(OAuth10aService service, OAuth1AccessToken accessToken, AuthRequest request) {
        // A signature covers the method and URL, so a header cannot be made without knowing which
        // resource it is for.
        if (CommonUtils.StringNullOrWhiteSpace(request.url)) {
            throw new IllegalArgumentException("OAUTH1 needs the url of the resource to sign the authorization header for");
        }
        Verb verb = CommonUtils.StringNullOrWhiteSpace(request.httpMethod) ? Verb.GET
                : Verb.valueOf(request.httpMethod.trim().toUpperCase(Locale.ROOT));
        OAuthRequest signed = new OAuthRequest(verb, request.url);
        // ScribeJava adds a new nonce and timestamp to each signature, so the returned header is
        // good for one request only.
        service.signRequest(accessToken, signed);
        return signed.getHeaders().get(OAuthConstants.HEADER);
    }

    private static AuthResponse getOAuth2Response(AuthRequest request) throws Exception {
        // With no request type given, OAuth2 defaults to refreshing, and that branch falls back to
        // a plain token when there is no refresh token, so a request holding only a token still
        // gets a Bearer header.
        OAuthRequestType requestType = request.oauthRequestType == null ? OAuthRequestType.refreshTokenRequest : request.oauthRequestType;
        AuthResponse response = new AuthResponse();
        switch (requestType) {
            case authUrlRequest:
                // This step only builds the authorization URL from authorizationUrl, apiKey,
                // callback and scope; no network call is made.
                try (OAuth20Service service = buildOAuth2Service(request)) {
                    response.setAuthorizationUrl(service.getAuthorizationUrl());
                }
                break;
            case accessTokenRequest:
                try (OAuth20Service service = buildOAuth2Service(request)) {
                    // The authorization code from the callback is exchanged at accessTokenUrl, and
                    // no previous refresh token is passed because this is the first grant.
                    fillOAuth2Response(response, service.getAccessToken(request.code), null);
                }
                break;
            case refreshTokenRequest:
                if (!CommonUtils.StringNullOrWhiteSpace(request.refreshToken)) {
                    try (OAuth20Service service = buildOAuth2Service(request)) {
                        log.debug("Refreshing the OAuth2 access token");
                        // The old refresh token is passed on so that it is kept when the
                        // provider's answer leaves out a new one.
                        fillOAuth2Response(response, service.refreshAccessToken(request.refreshToken), request.refreshToken);
                    }
                    break;
                }
                // Without a refresh token the given access token is used as long as it lasts.
                if (CommonUtils.StringNullOrWhiteSpace(request.token)) {
                    throw new IllegalArgumentException("OAUTH2 needs a refreshToken or a token");
                }
                fillOAuth2Response(response, new OAuth2AccessToken(request.token, null, toInteger(request.expiresIn), null, null, null), null);
                break;
            case authorizationHeader:
                if (CommonUtils.StringNullOrWhiteSpace(request.token)) {
                    throw new IllegalArgumentException("OAUTH2 needs a token for the authorization header");
                }
                // Unlike the fallback above, this branch keeps the given refresh token, so later
                // refreshes remain possible.
                fillOAuth2Response(response, new OAuth2AccessToken(request.token, null, toInteger(request.expiresIn), request.refreshToken, null, null), null);
                break;
            default:
                throw new IllegalArgumentException("oauthRequestType " + requestType + " does not apply to OAUTH2");
        }
        return response;
    }

    /**
     * Copies the token into the response; a refresh answer without a new refresh token keeps the
     * old one.
     */
    private static void fillOAuth2Response(AuthResponse response, OAuth2AccessToken accessToken, String previousRefreshToken) {
        response.setToken(accessToken.getAccessToken());
        // If a refresh answer carries no refresh_token, the token that was sent, say "r1", comes
        // back in the response unchanged.
        response.setRefreshToken(accessToken.getRefreshToken() != null ? accessToken.getRefreshToken() : previousRefreshToken);
        // The Integer lifetime is widened back to Long; for example, 3600 becomes 3600L, and a
        // missing value stays null.
        response.setExpiresIn(accessToken.getExpiresIn() == null ? null : Long.valueOf(accessToken.getExpiresIn()));
        response.setRawResponse(accessToken.getRawResponse());
        // For example, the access token "abc" gives the header "Bearer abc".
        response.setAuthorizationHeader(BEARER + accessToken.getAccessToken());
    }

    private static Integer toInteger(Long value) {
        // Narrows the Long from the inputs to the Integer that OAuth2AccessToken takes, so 3600L
        // becomes 3600 and null stays null.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    private static ServiceBuilder serviceBuilder(AuthRequest request) {
        // The secret and callback are set only when they are non-blank, so blank inputs leave them
        // unset rather than set to empty text.
        ServiceBuilder builder = new ServiceBuilder(request.apiKey);
        if (!CommonUtils.StringNullOrWhiteSpace(request.apiSecret)) {
            builder.apiSecret(request.apiSecret);
        }
        if (!CommonUtils.StringNullOrWhiteSpace(request.callback)) {
            builder.callback(request.callback);
        }
        return builder;
    }

    private static OAuth10aService buildOAuth1Service(AuthRequest request) {
        // Each of the three endpoints comes straight from the request; none is validated here.
        return serviceBuilder(request).build(new OAuth1Api(request.requestTokenUrl, request.accessTokenUrl, request.authorizationUrl));
    }

    private static OAuth20Service buildOAuth2Service(AuthRequest request) {
        ServiceBuilder builder = serviceBuilder(request);
        if (!CommonUtils.StringNullOrWhiteSpace(request.scope)) {
            // A blank scope is left out, so no default scope is added to the authorization URL.
            builder.defaultScope(request.scope);
        }
        // OAuth2 has no request-token step, so requestTokenUrl is not used.
        return builder.build(new OAuth2Api(request.accessTokenUrl, request.authorizationUrl));
    }

    /**
     * OAuth 1.0a provider given by its three endpoints.
     */
    private static class OAuth1Api extends DefaultApi10a {
        private final String requestTokenEndpoint;
        private final String accessTokenEndpoint;
        private final String authorizationBaseUrl;

        OAuth1Api(String requestTokenEndpoint, String accessTokenEndpoint, String authorizationBaseUrl) {
            this.requestTokenEndpoint = requestTokenEndpoint;
            this.accessTokenEndpoint = accessTokenEndpoint;
            this.authorizationBaseUrl = authorizationBaseUrl;
        }

        @Override
        public String getRequestTokenEndpoint() {
            // ScribeJava posts to this URL in getRequestToken.
            return requestTokenEndpoint;
        }

        @Override
        public String getAccessTokenEndpoint() {
            return accessTokenEndpoint;
        }

        @Override
        protected String getAuthorizationBaseUrl() {
            // ScribeJava builds the authorization URL the user is sent to from this base and the
            // request token.
            return authorizationBaseUrl;
        }
    }

    /**
     * OAuth 2 provider given by its token and authorize endpoints.
     */
    private static class OAuth2Api extends DefaultApi20 {
        private final String accessTokenEndpoint;
        private final String authorizationBaseUrl;

        OAuth2Api(String accessTokenEndpoint, String authorizationBaseUrl) {
            this.accessTokenEndpoint = accessTokenEndpoint;
            this.authorizationBaseUrl = authorizationBaseUrl;
        }

        @Override
        public String getAccessTokenEndpoint() {
            // ScribeJava posts both the code exchange and the refresh to this URL.
            return accessTokenEndpoint;
        }

        @Override
        protected String getAuthorizationBaseUrl() {
            // getAuthorizationUrl builds the client's authorize link from this base, adding the
            // client id, callback and scope.
            return authorizationBaseUrl;
        }
    }
}
