/*
 * Exposes POST /upgradeschema/uniquekey, which moves collections whose Solr unique key is cvseaid
 * over to contentid. For each collection not named in the ignore list, the endpoint reads the live
 * index schema. When the key is cvseaid, it deletes all documents, has updateConfigs rewrite the
 * schema and solrconfig XML on disk, then reloads the core. Per-collection messages are gathered
 * in a map keyed by collection name and returned as JSON.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.SchemaFields;
import com.telnerex.solr.util.XmlCommonUtils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Path("/upgradeschema")
public class UpgradeSchemaResource extends BaseResource{

	private static final Logger log = LoggerFactory.getLogger(UpgradeSchemaResource.class);

	private CollectionManager collectionManager;
	private CvCoreContainer cores;
	private CvConfig config;

	@Inject
	public UpgradeSchemaResource(CvConfig config, CollectionManager collectionMgr, CrawlerManager crawlerManager,  CvCoreContainer cores) {
		this.config = config;
		this.collectionManager = collectionMgr;
		this.cores = cores;

		// Fields are assigned before this check, and a null container stops construction with
		// error code 14.
		if ( cores == null ) {
			throw new CvCustomException(
					14,
					"core container is null");
		}
	}

	/**
	 * Edits both XML documents in memory and saves both files back, even when the key is not
	 * cvseaid. In the cvseaid case it adds a required, indexed, docValues string field named
	 * contentid unless one exists, makes cvseaid optional and registers contentid under metadata
	 * with skipdelete. It then switches uniqueKey to contentid and points the cv-update-chain UUID
	 * processor at contentid. The result is "Success", or the already-exists note followed
	 * directly by "Success" with no separator.
	 */
	private  String updateConfigs(SchemaFields schemaConf) throws XPathExpressionException, TransformerException {
		String message ="";
		Document schemaDoc = schemaConf.getSchemaDoc();
		Document solrConfigDoc = schemaConf.getConfigDoc();
		Node unique = XmlCommonUtils.getNode("/schema/uniqueKey/text()", schemaDoc);
		String uniqueKey = unique.getNodeValue();
		if("cvseaid".equals(uniqueKey)) {
			Node contentIdNode = XmlCommonUtils.getNode("/schema/field[@name='contentid']", schemaDoc);
			if(contentIdNode == null) {
				Element seaidnode;
				Element fieldsElement;
				Element fieldElement;
				String elementName = "field";
				fieldsElement = schemaDoc.getDocumentElement();
				fieldElement = schemaDoc.createElement(elementName);
				fieldElement.setAttribute("name", "contentid");
				fieldElement.setAttribute("type", "string");
				fieldElement.setAttribute("required", "true");
				fieldElement.setAttribute("docValues", "true");
				fieldElement.setAttribute("indexed", "true");

				fieldsElement.appendChild(fieldElement);

				seaidnode = (Element) XmlCommonUtils.getNode("/schema/field[@name='cvseaid']", schemaDoc);
				seaidnode.setAttribute("required", "false");

				Element metaDataElement = (Element) XmlCommonUtils.getNode("//schema/metadata", schemaDoc);
				Element fieldmetadataElement = schemaDoc.createElement("fieldmetadata");
				fieldmetadataElement.setAttribute("name", "contentid");
				fieldmetadataElement.setAttribute("skipdelete", "true");
				metaDataElement.appendChild(fieldmetadataElement);
			}
			else {
				message = "contentid field already exists, so not updating contentid related information.";
			}
			// Runs whether or not contentid was just added, so an existing contentid field still
			// becomes the unique key.
			unique.setNodeValue("contentid");
			// Only a UUIDUpdateProcessorFactory inside cv-update-chain is retargeted; if none
			// matches, solrconfig is saved unchanged.
			Node processorNode = XmlCommonUtils.getNode("//updateRequestProcessorChain[@name='cv-update-chain']/processor[@class='solr.UUIDUpdateProcessorFactory']/str[@name='fieldName']/text()", solrConfigDoc);
			if(processorNode != null)
			{
				processorNode.setNodeValue("contentid");
			}
		}
		XmlCommonUtils.saveXML(schemaDoc, schemaConf.getSchemaFilePath());
		XmlCommonUtils.saveXML(solrConfigDoc, schemaConf.getSolrConfigFilePath());
		message = message+"Success";
		return message;
	}
	@Path("/uniquekey")
	@POST
	public Response UpgradeUniqueId(@QueryParam("ignorecorename") String ignorecorename) {

		SEARestResp response = null;
		try {
			List<String> ignoreCores = new ArrayList<String>();
			if(!CvSolrCommonUtils.StringNullOrWhiteSpace(ignorecorename)) {
				// Trims the whole value and splits on commas with any surrounding spaces, so " a ,
				// b " gives a and b.
				ignoreCores = Arrays.asList(ignorecorename.trim().split("\\s*,\\s*"));

			}
			HashMap<String, String> responseStructure = new HashMap<String, String>();
			List<String> allCoresMappingList =  new ArrayList<>(collectionManager.getCollectionNames());
			for(String collectionName:allCoresMappingList)
			{
				if(ignoreCores.contains(collectionName))
				{
					continue;
				}

				String coreMessage =null;
				boolean isValid = false;
				try {
					IndexSchema indexSchema = CoreCollections.getIndexSchema(this.cores, collectionName);
					String uniqueKey = indexSchema.getUniqueKeyField().getName();
					// Collections keyed on any other field are skipped and left out of the
					// response.
					if(!CvSolrCommonUtils.StringNullOrWhiteSpace(uniqueKey) && uniqueKey.equals("cvseaid"))
					{
						isValid = true;
						// Every document is deleted before the files are changed, so if a later
						// step fails the collection is already empty.
						CrawlerUtils.deleteDocsByQuery(collectionName, "*:*");
						SchemaFields schemaConf = new SchemaFields(this.config, this.cores, collectionName);
						coreMessage = updateConfigs(schemaConf);
						CoreCollections.reloadCore(collectionName, cores);
						log.info("Collection {} updated successfully", collectionName);
					}

				}catch (Exception e) {
					// A failure after isValid is set is reported for that collection. One thrown
					// earlier, such as while reading the schema, leaves isValid false, and that
					// collection does not appear in the response.
					coreMessage = String.format("Failed to update the core %s with error %s",collectionName,e.getMessage());
					log.info("Collection {} failed to update. Error Info [{}]",collectionName, StackTraceUtil.getBriefErrorDetail(e));
				}

				if(isValid) {
					responseStructure.put(collectionName, coreMessage);
				}

			}

			response = new SEARestResp(
					CvSolrCommonUtils.JsonHelper.getJsonString(responseStructure));
		}catch (Exception e) {
			response = new SEARestResp(
					Response.Status.INTERNAL_SERVER_ERROR,
					1,
					"Exception while processing. Message : " +
							StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while upgrading schema", e);
		}

		// The HTTP status is 200 in every case; an outer failure is carried only inside the
		// SEARestResp body.
		return Response
				.status(Response.Status.OK.getStatusCode())
				.entity(response)
				.build();
	}

}
