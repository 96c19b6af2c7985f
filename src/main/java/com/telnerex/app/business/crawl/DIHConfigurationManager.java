/*
 * Keeps the JDBC data import request handlers in a Solr config document in step with a list of
 * JDBC data sources. syncDataSources reads the current handlers through loadJdbcDataSources,
 * matches them to the new list by id, and then adds, replaces or deletes handlers. Each handler
 * points to its own data config file, which is written or deleted on disk at once. The main config
 * document held by the shared SolrConfigOperation is changed in memory and saved only once, at the
 * end of a sync that changed something.
 */
package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.dih.JDBCDataSource;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SolrConfigOperation;
import com.telnerex.solr.util.XmlCommonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Data Import Handler Configuration Manager class, which mainly deals
 *  with add/update/delete of DIH specific datasource to/from XML configuration file 
 *
 */
public class DIHConfigurationManager
{
	private static transient Logger log = LoggerFactory.getLogger(DIHConfigurationManager.class);
	/**
	 * The config operation is shared by every method; its in-memory config document is read and
	 * changed in place, and it supplies the config directory, the core name and file loading.
	 */
	private
		SolrConfigOperation	config;
	
    public DIHConfigurationManager(SolrConfigOperation opr) {
    	this.config = opr;
	}

	/**
	 * A source's handler is found by class, type 'jdbc' and the name "/dataimport_" plus its id,
	 * so id 7 matches "/dataimport_7". The data config file is written here, but the main document
	 * is not saved; the caller must call config.save() afterwards, as syncDataSources does.
	 */
	private void addJdbcDataSource(JDBCDataSource dataSource) {
			
    	Element oldRequestHandlerElement = null;
		Element oldDataConfigElement = null;
		try {
			oldRequestHandlerElement = (Element) XmlCommonUtils.getNode("/config/requestHandler[@class='org.apache.solr.handler.dataimport.DataImportHandler'][@type='jdbc'][@name='/dataimport_" + dataSource.getId()
					+ "']", config.getConfigDoc());
		} catch (XPathExpressionException e) {
			throw new RuntimeException("XPath exception while getting DIH request handler", e);
		}
			
		Element dataConfigElement;
		if (oldRequestHandlerElement != null) {
			// Load old data config
			String configFile = JDBCDataSource.getConfig(oldRequestHandlerElement);
			Document dataConfigDoc;
			try {
				dataConfigDoc = config.loadConfigFile(configFile);
			} catch (Exception e) {
				throw new RuntimeException("Couldn't load DIH data config", e);
			}
			oldDataConfigElement = dataConfigDoc.getDocumentElement();
				
			// Replace old data config with new
			dataConfigElement = dataSource.dataConfigXml(dataConfigDoc, oldDataConfigElement);
			if (dataConfigElement == null)
				dataConfigElement = dataSource.dataConfigXml(dataConfigDoc);

			// Replace old request handler with a new one
			Element requestHandlerElement = dataSource.requestHandlerXml(config.getConfigDoc(), (Element) oldRequestHandlerElement.cloneNode(true));
			config.getConfigDoc().getDocumentElement().replaceChild(requestHandlerElement, oldRequestHandlerElement);
		} else {
			// Add new request handler
			Element requestHandlerElement = dataSource.requestHandlerXml(config.getConfigDoc(), null);
			config.getConfigDoc().getDocumentElement().appendChild(requestHandlerElement);

			// Add new data config
			dataConfigElement = dataSource.dataConfigXml(config.getConfigDoc());
		}

		// Create/replace data config	
		String dataConfigFilename = dataSource.dataConfigFilename();
		saveConfig(dataConfigFilename, dataConfigElement);
	}

	/**
	 * A null or blank name returns early, so the bare config directory is never passed to delete;
	 * a file that does not exist is ignored.
	 */
	private void deleteConfig(String filename)
    {
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(filename))
            return;
        String configDir = config.getConfigDirectory();
        File file = new File(configDir, filename);
        if (file.exists())
            file.delete();
    }

    /**
     * Removes the handler from the in-memory document only. The data config file and the property
     * file are then deleted from disk straight away.
     */
    private void deleteJdbcDataSource(JDBCDataSource dataSource) {   	
		try {
			Node node = XmlCommonUtils.getNode("/config/requestHandler[@class='org.apache.solr.handler.dataimport.DataImportHandler'][@type='jdbc'][@name='/dataimport_" + dataSource.getId() + "']", config.getConfigDoc());
			Node parent = node.getParentNode();
			parent.removeChild(node);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("XPath exception while getting DIH request handler", e);
		}
		
        String configFilename = dataSource.dataConfigFilename();
        deleteConfig(configFilename);
        deleteConfig(dataSource.dataConfigPropertyFile());
    }


    /**
     * Returns the root element of the data config file named by this source's handler, or null
     * when no handler with the source's id exists; a load failure is rethrown unchecked.
     */
    public Element getdataConfigFile (JDBCDataSource dataSource)
    {
    	Element requestHandlerElement = null;
    	Element dataConfigElement = null;
    	 try {
     			requestHandlerElement = (Element) XmlCommonUtils.getNode("/config/requestHandler[@class='org.apache.solr.handler.dataimport.DataImportHandler'][@type='jdbc'][@name='/dataimport_" + dataSource.getId()
     					+ "']", config.getConfigDoc());
     		} catch (XPathExpressionException e) {
     			throw new RuntimeException("XPath exception while getting DIH request handler", e);
     		}
    	 	if(requestHandlerElement != null){
    	 		// Load old data config
    			String configFile = JDBCDataSource.getConfig(requestHandlerElement);
    			Document dataConfigDoc;
    			try {
    				dataConfigDoc = config.loadConfigFile(configFile);
    			} catch (Exception e) {
    				throw new RuntimeException("Couldn't load DIH data config", e);
    			}
    			dataConfigElement = dataConfigDoc.getDocumentElement();	 		
    	 	}
    	 return dataConfigElement;
    }
    
    /**
     * The XPath is relative, so rootEntity should be a data config root such as the one returned
     * by getdataConfigFile. For <field column="ID" name="id"/> the map is {column=ID, name=id}.
     * Fields with no attributes are skipped, so list positions need not match element positions.
     */
    public List<Map<String, String>> getDataConfigRootField (Element rootEntity)throws Exception
    {
    	List<Map<String, String>>  fields = new ArrayList<Map<String,String>>();
    
    	NodeList nodes = XmlCommonUtils.getNodes("document/entity/field", rootEntity);
    	if(nodes != null) {
    		Map<String, String> field = null;
    		for (int i = 0; i < nodes.getLength(); i++) {
    			field = null;
        		Element node = (Element) nodes.item(i);
        		NamedNodeMap attributesList = node.getAttributes();
        		if(attributesList != null && attributesList.getLength() > 0 ){
        			field = new HashMap<String, String>();
        			for(int j = 0; j < attributesList.getLength(); j++) 
		            {
	                field.put(attributesList.item(j).getNodeName(), attributesList.item(j).getNodeValue() );
					}
	        		fields.add(field);
        		}
        	}
    	}
    	return  fields;  	
    }
		
	/**
	 * Each jdbc DIH handler yields one JDBCDataSource, built from the type name, the core name,
	 * the handler and the root of its data config. If any data config fails to load, the whole
	 * call fails with a checked Exception.
	 */
	public List<JDBCDataSource>	loadJdbcDataSources() throws Exception {
    	
    	List<JDBCDataSource> result = new ArrayList<JDBCDataSource>();
		
		// Get request handlers
		try {
			NodeList nodes = XmlCommonUtils.getNodes("/config/requestHandler[@class='org.apache.solr.handler.dataimport.DataImportHandler'][@type='jdbc']", config.getConfigDoc());
			for (int i = 0; i < nodes.getLength(); i++) {
        		Element requestHandlerElement = (Element) nodes.item(i);
	   			
        		// Get data config
        		String configFile = JDBCDataSource.getConfig(requestHandlerElement);
	        	Document dataConfigDoc = config.loadConfigFile(configFile);
	        	Element dataConfigElement = dataConfigDoc.getDocumentElement();
	        	
	        	// Create data source and add it to result list
	    		JDBCDataSource dataSource = new JDBCDataSource(DataSource.Type.jdbc.name(), config.getCoreName(), requestHandlerElement, dataConfigElement);
				result.add(dataSource);
			}
		} catch (XPathExpressionException e) {
			throw new RuntimeException("XPath exception while getting DIH request handlers", e);
		} catch (Exception e) {
	    	throw new Exception("Couldn't load DIH data config", e);
		}
		return result;
    }

	private void saveConfig(String filename, Element rootElement)
    {
    	try {
    		
	        // The target file is overwritten completely; FileWriter uses the platform default
	        // charset.
	        String conf = XmlCommonUtils.toString(rootElement, SchemaConfBase.ATTRIBS);
	        String configDir = config.getConfigDirectory();
	        File file = new File(configDir, filename);
	        BufferedWriter out = new BufferedWriter(new FileWriter(file));
	        out.write(conf);
	        out.close();
    	} catch (Exception e) {
			throw new RuntimeException("Could not save DIH data config file", e);
    	}
    }

    /**
     * Returns true if any source was added, replaced or deleted. For example, with old ids {1,2}
     * and new ids {2,3}: 2 is rewritten only if customEquals reports a difference, 3 is added and
     * 1 is deleted, so the result is true.
     */
    public boolean syncDataSources(List<JDBCDataSource> newDataSources) throws Exception
    {
    	boolean hasChanged = false;
    	log.info("Syncing datasource..");
    	// The snapshot of the current sources is taken before any change, so the later steps
    	// compare against the state on disk and in the document at the start.
    	List<JDBCDataSource> oldDataSources = loadJdbcDataSources();
    	Map<String, JDBCDataSource> newMap = new HashMap<String, JDBCDataSource>();
    	for (JDBCDataSource ds : newDataSources)
    		newMap.put(ds.getId().toString(), ds);
    	
    	Map<String, JDBCDataSource> oldMap = new HashMap<String, JDBCDataSource>();
    	for (JDBCDataSource ds : oldDataSources)
    		oldMap.put(ds.getId().toString(), ds);
    	
    	for (String id : newMap.keySet()) {
    		if (oldMap.containsKey(id)) {
    			// Check for modifications
    			JDBCDataSource newDs = newMap.get(id);
    			JDBCDataSource oldDs = oldMap.get(id);
    			if (!newDs.customEquals(oldDs)) {
    				hasChanged = true;
    				addJdbcDataSource(newDs);
    			}
    		} else {
    			hasChanged = true;
    			addJdbcDataSource(newMap.get(id));
    		}
    	}
    	
    	// Check for deletions
    	for (Map.Entry<String, JDBCDataSource> entry : oldMap.entrySet()) {
    		String id = entry.getKey();
    		if (!(newMap.containsKey(id))) {
    			hasChanged = true;
    			deleteJdbcDataSource(entry.getValue());
    		}
    	}
    	
    	// Data config files were already written or deleted above, so if this save fails, the
    	// files on disk no longer match the saved main config.
    	if (hasChanged) {
			try {
				log.info("Datasource have  changed, saving the config file. ");
				config.save();
			} catch (Exception e) {
				throw new RuntimeException("Could not save DIH configuration into solrconfig file", e);
			}
    	}
    	return hasChanged;
    }
}
