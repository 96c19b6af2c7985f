/*
 * Keeps a registry from lower-cased alias to export class, filled once by a static initializer
 * from the built-in table. getInstance lowercases the requested type and throws CvException code 5
 * when it is unknown. Otherwise it obtains an instance of the registered class through
 * CvGuiceServletConfig.
 */
package com.telnerex.crawl.camel.export;

import com.telnerex.common.exception.CvException;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SolrExportFactory {
	public enum SolrExportTypes  {twitter}; 
	private static final Logger log = LoggerFactory.getLogger(SolrExportFactory.class);
	/**
	 * Keys are lower-cased aliases; the map is written only during class initialization.
	 */
	private static Map<String, Class<? extends BaseCamelExport>> infoClasses = new HashMap<>();

	public static final String[][] DEFAULT_BUILTIN_SOLR_EXPORTS = new String[][] {
		{ "com.telnerex.crawl.camel.twitter.TwitterSolrExport" , SolrExportTypes.twitter.name() },

	};
	static {
		builtinInit();
	}

	private static void builtinInit() {
		for (int i = 0; i < DEFAULT_BUILTIN_SOLR_EXPORTS.length; i++) {
			String cls = DEFAULT_BUILTIN_SOLR_EXPORTS[i][0];
			String alias = DEFAULT_BUILTIN_SOLR_EXPORTS[i][1];
			// Skips an entry when its alias or class name is already a key.
			if (infoClasses.containsKey(alias)
					|| infoClasses.containsKey(cls)) {
				continue;
			}
			Class<? extends BaseCamelExport> clazz = null;
			try {
				clazz = (Class<? extends BaseCamelExport>) Class.forName(cls);
				infoClasses.put(alias.toLowerCase(), clazz);
				log.info("Loaded '" + alias + "' built-in solr export preview.");
			} catch (ClassNotFoundException e) {
				log.warn("Built-in solr export '" + alias + "' (" + cls
						+ ") is missing: " + e.toString() + ", ignoring...");
			}
		}
	}

	public static BaseCamelExport getInstance(String type) throws CvException {
		// Lookup ignores case: "Twitter" and "twitter" both match the lower-cased key.
		if (!infoClasses.containsKey(type.toLowerCase())) {
			log.error("Input type solr export is not defined. Type: "
					+ type);
			throw new CvException(5,
					"Input type solr export is not defined. Type: " + type);
		}

		return CvGuiceServletConfig.getInstance(infoClasses
				.get(type.toLowerCase()));
	}
}
