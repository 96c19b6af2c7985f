package com.telnerex.solr.datasource;

import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.util.XmlCommonUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * solrconfig.xml of one core and the other files of its configuration directory (such as DIH
 * data configs). Changes to {@link #getConfigDoc()} are written by {@link #save()}; the core is
 * not reloaded here.
 */
public class SolrConfigOperation extends SchemaConfBase {

	public SolrConfigOperation(CvConfig config, CvCoreContainer coreContainer, String coreName) {
		super(config, coreContainer, coreName);
	}

	/** The directory the core reads its configuration files from. */
	public String getConfigDirectory() {
		return getConfDir().toString();
	}

	/** Parses a file of the configuration directory. */
	public Document loadConfigFile(String name) throws Exception {
		return parse(getConfDir().resolve(name));
	}

	/** Writes the configuration document back to solrconfig.xml. */
	public void save() throws TransformerException {
		XmlCommonUtils.saveXML(getConfigDoc(), getSolrConfigFilePath());
	}
}
