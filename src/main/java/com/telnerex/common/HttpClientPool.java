/*
 * Wraps one pooled Apache HttpClient, built once in the constructor and shared by every call. Each
 * doGet and doPost overload ends in execute, which applies the optional headers, sends the request
 * and reads the whole body as UTF-8. A 2xx status returns that body; any other status throws
 * HttpResponseException with the status, reason, URI and body. doPost first attaches a JSON or
 * form entity to the request object the caller passed in, replacing any entity it already had.
 */
package com.telnerex.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.telnerex.app.enumconsts.Constants;

/**
 * One pooled HTTP client for the application. Every call returns the response body as a string
 * and throws when the request fails or the status is not 2xx. Timeouts (ms) come from the
 * http.socket.timeout system property, default 30000.
 */
@Singleton
public class HttpClientPool {

    private static final Logger log = LoggerFactory.getLogger(HttpClientPool.class);

    private final CloseableHttpClient client;

    @Inject
    public HttpClientPool() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // At most 100 open connections in all and 20 to any one host, so one busy host cannot take
        // the whole pool.
        manager.setMaxTotal(100);
        manager.setDefaultMaxPerRoute(20);
        // Integer.getInteger falls back to the default when the property is unset or not a whole
        // number.
        int timeout = Integer.getInteger(Constants.CONNECTION_TIMEOUT, Constants.DEFAULT_CONNECTION_TIMEOUT);
        // The one value bounds connecting, waiting for data, and waiting for a free connection
        // from the pool.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        this.client = HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(config).build();
    }

    public String doGet(String url) throws IOException {
        return doGet(new HttpGet(url), null);
    }

    public String doGet(HttpGet get, Map<String, String> headers) throws IOException {
        return execute(get, headers);
    }

    /**
     * Posts payload as JSON, or, when payload is null, params as a form.
     */
    public String doPost(HttpPost post, List<NameValuePair> params, String payload) throws IOException {
        return doPost(post, params, null, payload);
    }

    /**
     * Posts payload as JSON, or, when payload is null, params as a form. headers may set their own
     * Content-Type.
     */
    public String doPost(HttpPost post, List<NameValuePair> params, Map<String, String> headers, String payload)
            throws IOException {
        // A null post gets no entity and reaches execute, which throws IOException.
        if (post != null) {
            // payload wins when both are given; with neither, the request is sent without a body.
            if (payload != null) {
                post.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            } else if (params != null) {
                post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            }
        }
        return execute(post, headers);
    }

    private String execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (request == null) {
            throw new IOException("No request URL given");
        }
        if (headers != null) {
            headers.forEach((name, value) -> {
                // Null values are skipped; setHeader replaces any header of the same name already
                // on the request.
                if (value != null) {
                    request.setHeader(name, value);
                }
            });
        }
        log.debug("{} {}", request.getMethod(), request.getURI());
        // Closing the response hands the connection back to the pool, so the body has to be read
        // inside this block.
        try (CloseableHttpResponse response = this.client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is read before the status check so that error bodies end up in the
            // exception message; a response without an entity gives null even on success.
            String body = (entity == null) ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            // A 404 becomes an HttpResponseException with status 404 and the message "<reason>
            // from <uri>: <body>"; callers see it as an IOException.
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase() + " from "
                        + request.getURI() + (body == null ? "" : ": " + body));
            }
            return body;
        }
    }
}
