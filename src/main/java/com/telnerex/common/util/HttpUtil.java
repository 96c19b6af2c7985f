/*
 * Checks whether a URL answers HTTP 200 through a plain HttpURLConnection with 30-second connect
 * and read timeouts. The result is only true or false and never an exception.
 */
package com.telnerex.common.util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP helpers.
 */
public class HttpUtil {

    protected static Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    private static final int TIMEOUT_MS = 30000;

    /**
     * GETs the url and returns true only on HTTP 200; any error gives false.
     */
    public static boolean pingCheck(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            logger.debug("Ping {} returned {}", url, code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            logger.debug("Ping {} failed: {}", url, e.toString());
            return false;
        } finally {
            // disconnect runs on every path, including failures, so no connection is kept after
            // the check.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
