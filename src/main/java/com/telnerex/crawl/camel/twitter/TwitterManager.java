/*
 * Reads the classpath resource twitter.conf once, at class initialisation, as UTF-8 and parses it
 * with Gson into the static configObjects.
 */
package com.telnerex.crawl.camel.twitter;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads twitter.conf once at class load: the schema fields of tweet and user documents, shared by
 * the controller and the metadata handler.
 */
public class TwitterManager {
	private static String configName = "/com/telnerex/crawl/camel/twitter/conf/twitter.conf";
	private static transient Logger log = LoggerFactory.getLogger(TwitterManager.class);
	public static ConfigFileTemplate configObjects;

	static {
		StringBuilder sb = new StringBuilder();
		InputStream iStream = TwitterManager.class.getResourceAsStream(configName);
		if (iStream == null) {
			log.error("Twitter config {} not found", configName);
		} else {
			// Closes the reader and the stream it wraps even when a read fails.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(iStream, StandardCharsets.UTF_8))) {
				String line;
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so a newline is re-added to keep the lines
					// apart.
					sb.append(line).append('\n');
				}
			} catch (Exception e) {
				log.error("Exeption while reading twitter config ", e);
			}
		}
		// A missing resource or a failed read leaves the text empty or partial, yet the parse
		// still runs on it.
		configObjects = new Gson().fromJson(sb.toString(), ConfigFileTemplate.class);
	}
}
