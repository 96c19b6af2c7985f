/*
 * Exposes REST endpoints under /schema that read and change a core's schema and its solrconfig
 * update-processor chain. Each handler first checks that the core name is non-blank and that the
 * core exists. It then either hands the work to schema helper classes or edits the XML DOM
 * directly, writes the file back into the core's conf directory and reloads the core. Every
 * endpoint answers HTTP 200 and puts the real status, error code and message inside an SEARestResp
 * body; exceptions become error code 1. The config and core container set in the constructor, plus
 * the injected coreSchema, are shared by all requests.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.CvSchema;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.CoreSchema;
import com.telnerex.solr.datasource.FieldOperationReq;
import com.telnerex.solr.datasource.FieldOperationResp;
import com.telnerex.solr.datasource.OperationType;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SchemaDynFields;
import com.telnerex.solr.datasource.SchemaFields;
import com.telnerex.solr.schema.CvSmartTrieDateField;
import com.telnerex.solr.util.XmlCommonUtils;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Path("/schema")
public class UpdateSchemaResource extends BaseResource {

	private static final Logger log = LoggerFactory.getLogger(UpdateSchemaResource.class);

	private CvCoreContainer coreContainer;

	/**
	 * Passed to every SchemaFields or SchemaDynFields helper built per request.
	 */
	private CvConfig config;

	/**
	 * Field-injected rather than taken through the constructor; only the get endpoint uses it.
	 */
	@Inject
	private CoreSchema coreSchema;

	/**
	 * Absolute path under CV_HOME to a processors XML file in the web application's classes
	 * directory, built once per instance.
	 */
	String path = CvSolrConstants.CV_HOME + "app" + File.separator + "webapps" + File.separator + "server"
			+ File.separator + "WEB-INF" + File.separator
			+ "classes" + File.separator + "GDPR_processors.xml";

	/**
	 * Of the injected dependencies only the config and the core container are kept. A null
	 * container stops construction with error code 14 instead of failing later inside a request.
	 */
	@Inject
	public UpdateSchemaResource(CvConfig config, CollectionManager collectionMgr,
			CrawlerControllerRegistry crawlerControllerFactory, CvCoreContainer cores,
			CrawlerManager crawlerManager) {
		this.config = config;
		this.coreContainer = cores;
		if (coreContainer == null) {
			throw new CvCustomException(14, "core container is null");
		}
	}

	/**
	 * Builds one processor element per factory bean and appends each as a child of parent, in list
	 * order. A null or empty list, or a null parent or document, leaves the document unchanged.
	 */
	private void addFactoriesFromrequest(Document doc, List<CvProcessorFactoryBean> factories, Element parent) {
		if (factories != null && !factories.isEmpty() && parent != null && doc != null) {
			for (CvProcessorFactoryBean factory : factories) {
				Element processor = createProcessorNodes(doc, factory);
				if (processor != null) {
					parent.appendChild(processor);
				}
			}
		}
	}

	/**
	 * Builds an updateProcessor element whose class and name attributes come from the bean. Each
	 * params map supplies the child element's tag ("type"), its name attribute ("name") and its
	 * text ("value"). For example, {"type":"str","name":"field","value":"id"} becomes <str
	 * name="field">id</str>. Empty maps are skipped.
	 */
	private Element createProcessorNodes(Document doc, CvProcessorFactoryBean factory) {
		String elementName = "updateProcessor";
		Element processorElement = doc.createElement(elementName);
		processorElement.setAttribute("class", factory.getFactory());
		processorElement.setAttribute("name", factory.getName());
		List<Map<String, String>> innerElements = factory.getParams();
		if (innerElements != null) {
			for (Map<String, String> child : innerElements) {
				if (!child.isEmpty()) {
					Element innterValue = doc.createElement(child.get("type"));
					innterValue.setAttribute("name", child.get("name"));
					innterValue.setTextContent(child.get("value"));
					processorElement.appendChild(innterValue);
				}
			}
		}
		return processorElement;

	}

	/**
	 * Deletes one field from a core's schema; the dynamic query flag (default false) picks the
	 * dynamic-field helper instead of the regular one.
	 */
	@Path("/{corename}/delete/{fieldname}")
	@DELETE
	public Response DeleteSchemaField(@PathParam("corename") String corename,
			@PathParam("fieldname") String fieldName,
			@DefaultValue("false") @QueryParam(value = "dynamic") Boolean isDynamic) {

		SEARestResp response = null;
		try {

			// Blank core name and a missing core both report code 3, while a blank field name
			// reports code 60.
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(corename)) {
				String msg = "Input core name is empty..";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, msg);
				log.warn(msg);

			} else if (CvSolrCommonUtils.StringNullOrWhiteSpace(fieldName)) {
				String msg = "Input field name is empty..";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 60, msg);
				log.warn(msg);
			} else if (!CoreCollections.isCoreExists(coreContainer, corename)) {
				String errMessage = " Request core [" + corename + "] doesnt exists to delete.";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, errMessage);
				log.warn(errMessage);
			} else {
				FieldOperationReq fieldReq = new FieldOperationReq();
				FieldOperationResp fieldResp = new FieldOperationResp();
				fieldReq.setCoreName(corename);
				fieldReq.setOperationType(OperationType.DELETE);
				CvSchemaField schField = new CvSchemaField();
				schField.setFieldName(fieldName);
				// The same CvSchemaField is put in the dynamic slot or the regular slot of the
				// request, matching the helper chosen to run it.
				if (isDynamic) {
					fieldReq.setSchemaDynField(schField);
					SchemaDynFields schemaConf = new SchemaDynFields(config, coreContainer, corename);
					fieldResp = schemaConf.performSchemaFieldOperation(fieldReq);
				} else {
					fieldReq.setSchemaField(schField);
					SchemaFields schemaConf = new SchemaFields(config, coreContainer, corename);
					fieldResp = schemaConf.performSchemaFieldOperation(fieldReq);
				}

				// Without an error object the result counts as success with code 0 and message
				// "Empty". Any positive code is reported with status 500 in the body.
				int errorCode = 0;
				String errorMsg = "Empty";
				if (fieldResp != null && fieldResp.getErrorObj() != null) {
					errorCode = fieldResp.getErrorObj().getErrorCode();
					errorMsg = fieldResp.getErrorObj().getErrorMessage();
				}
				response = new SEARestResp((errorCode > 0) ? Status.INTERNAL_SERVER_ERROR : Status.OK, errorCode,
						errorMsg);

			}
		} catch (Exception e) {
			response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. " + "Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while processing schema", e);
		}

		// The HTTP status is always OK; callers must read the status and code inside the
		// SEARestResp entity.
		return Response.status(Response.Status.OK).entity(response).build();

	}

	/**
	 * Returns the core's schema as built by coreSchema. The two flags, both false by default, ask
	 * for dynamic fields and internal copy fields to be included.
	 */
	@Path("/{corename}/get")
	@GET
	public Response getJobConfig(@PathParam("corename") String coreName,
			@DefaultValue("false") @QueryParam(value = "retrieveDynamicField") boolean retrieveDynamicField,
			@DefaultValue("false") @QueryParam(value = "retrieveInternalCopyField") boolean retrieveInternalCopyField) {
		SEARestResp resp = null;
		CvSchema cvSchema = null;
		try {

			cvSchema = coreSchema.getSchema(coreName, retrieveDynamicField, retrieveInternalCopyField);
			resp = new SEARestResp(cvSchema);

		} catch (Exception e) {
			resp = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. " + "Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while getting schema", e);
		}
		return Response.status(Response.Status.OK).entity(resp).build();
	}

	
	/**
	 * Adds fieldType definitions to a core's schema.xml. Each dateFormatList key is a date
	 * pattern, and its map's "type" entry selects either a generated date field type or a raw
	 * attribute map.
	 */
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{corename}/addFieldType")
	@POST
	public Response UpdateSchemaaddFieldTypes(@PathParam("corename") String corename,
			Map<String, Map<String, String>> dateFormatList, CvSchema schemaFields) {
		log.debug("Input corename {}", corename);

		SEARestResp response = null;
		// Keys whose field type already exists are collected here so they can be removed after the
		// scan, since removing them during iteration over keySet would break the loop.
		List<String> toRemove = new ArrayList<>();
		StringBuffer existingFields = new StringBuffer();
		try {

			if (CvSolrCommonUtils.StringNullOrWhiteSpace(corename)) {
				String msg = "Input core name is empty..";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, msg);
				log.warn(msg);
			} else if (!CoreCollections.isCoreExists(coreContainer, corename)) {
				String errMessage = " Request core [" + corename + "] doesnt exists to delete.";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, errMessage);
				log.warn(errMessage);
			} else {

				SchemaFields schemaConf = new SchemaFields(config, coreContainer, corename);
				// Collects the name attribute of every fieldType in the parsed schema document to
				// detect duplicates.
				NodeList fieldTypeList = XmlCommonUtils.getNodes("//fieldType", schemaConf.getSchemaDoc());
				Set<String> fl = new HashSet<>();

				for (int i = 0; i < fieldTypeList.getLength(); i++)
					fl.add(fieldTypeList.item(i).getAttributes().getNamedItem("name").getNodeValue());

				for (String dateformat : dateFormatList.keySet()) {
					// Existing types are matched on the generated name prefix "DateFormat :" plus
					// the key. Raw attribute maps are also checked only this way, not by their own
					// name entry.
					if (fl.contains("DateFormat :" + dateformat)) {
						existingFields.append(dateformat + ",");
						toRemove.add(dateformat);
					}
				}

				for (String key : toRemove)
					dateFormatList.remove(key);

				Node schemaNode = XmlCommonUtils.getNode("//schema", schemaConf.getSchemaDoc());
				File schemaXmlFile = null;
				Map<String, String> attrMap = null;
				for (String format : dateFormatList.keySet()) {
					Map<String, String> mp = dateFormatList.get(format);
					attrMap = new HashMap<>();
					// For "dateformat" the type gets fixed attributes, with the pattern copied
					// into customDateFormat. Any other type uses the request map itself as
					// attributes once "type" is removed. With key "yyyy-MM-dd" this yields name
					// "DateFormat :yyyy-MM-dd".
					if (mp.get("type").equalsIgnoreCase("dateformat")) {
						attrMap.put("name", "DateFormat :" + format);
						attrMap.put("class", CvSmartTrieDateField.class.getName());
						attrMap.put("precisionStep", "6");
						attrMap.put("positionIncrementGap", "0");
						attrMap.put("customDateFormat", format);
					} else {
						mp.remove("type");
						attrMap = mp;
					}

					// The target file is conf/<schema name> under the core's instance directory.
					// It is resolved inside the loop, so it is set whenever at least one format
					// remains to be written.
					java.nio.file.Path conf = coreContainer.getCoreDescriptor(corename).getInstanceDir()
							.resolve("conf");
					schemaXmlFile = conf.resolve(coreContainer.getCoreDescriptor(corename).getSchemaName()
							.toString()).toFile();
					XmlCommonUtils.createNode("fieldType", attrMap, null, schemaNode, schemaConf.getSchemaDoc());

				}
				// The file is rewritten and the core reloaded only when at least one new type was
				// added, so the running core picks up the change.
				if (!dateFormatList.isEmpty()) {
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					schemaConf.getSchemaDoc().normalizeDocument();

					DOMSource source = new DOMSource(schemaConf.getSchemaDoc());
					StreamResult result = new StreamResult(schemaXmlFile);
					transformer.transform(source, result);

					CoreCollections.reloadCore(corename, coreContainer);

					log.info("Successfully added and reloaded");
					response = new SEARestResp(Status.OK, 0, "Successfully added");

				}
			}
		} catch (Exception e) {
			response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. " + "Message : " + StackTraceUtil.getBriefErrorDetail(e, 5));
			log.error("Exception while processing schema", StackTraceUtil.getErrorMessage(e));
		}

		// The duplicate error (code 62) is reported only when nothing else set a response. For
		// example, sending {"yyyy-MM-dd", "dd/MM/yyyy"} when only the first exists adds the second
		// and reports success; sending only "yyyy-MM-dd" reports code 62.
		if (toRemove.size() > 0 && response == null) {
			log.error("Existing field types found : " + existingFields.toString());
			response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 62,
					"Existing field types found : " + existingFields.toString());
		}
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Applies a bulk change of regular and dynamic fields, but only after every field in the
	 * request passes validateSchemaFields.
	 */
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{corename}/update")
	@POST
	public Response UpdateSchemaFields(@PathParam("corename") String corename, CvSchema schemaFields) {
		SEARestResp response = null;
		try {
			log.info("Received the request to update schema of the core {}", corename);
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(corename)) {
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3,
						"Input core name is empty");
				log.error("Input core name is empty");
			} else if (!CoreCollections.isCoreExists(coreContainer, corename)) {
				String errMessage = " Request core [" + corename + "] doesnt exists to delete.";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, errMessage);
				log.error(errMessage);
			} else {
				SchemaFields sch = new SchemaFields(config, coreContainer, corename);
				boolean valid = validateSchemaFields(corename,schemaFields, sch);
				if(valid) {
					// The bulk operation reports failure through a non-zero error code in the
					// returned ErrorObj. A null ErrorObj counts as success.
					ErrorObj err = sch.performSchemaFieldOperBulk(schemaFields.getSchemaFields(),
							schemaFields.getDynSchemaFields());

					if (err != null && err.getErrorCode() != 0) {
						response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, err.getErrorCode(),
								err.getErrorMessage());
						log.error("Schema update of the core {} failed. Reason {}", corename,
								err.getErrorMessage());
					} else {
						response = new SEARestResp(Status.OK, 0, "Operation completed successfully");
						log.info("Schema update of the core {} completed successfully", corename);
					}

				}else {
					// Validation details are only logged, one line per problem; the caller
					// receives the generic code 69.
					response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 69,
							"Invalid fields provided");
				}
				
			}

		} catch (Exception e) {
			// The exception detail goes to the log only; the response carries a fixed message with
			// code 1.
			response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 1,
					"Unknown excpetion occurred while processing schema request");
			log.error("Exception while processing schema update of core {}, Reason {}", corename,
					StackTraceUtil.getBriefErrorDetail(e, 5));
		}

		return Response.status(Response.Status.OK).entity(response).build();
	}

	

	/**
	 * Registers update processors in solrconfig.xml and prepends their names to the processor list
	 * of the chain named cv-update-chain. factories is a JSON array of processor beans in the
	 * request body.
	 */
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{corename}/updateSolrconfig/addprocessors")
	@POST
	public Response UpdateSolrconfig(@PathParam("corename") String corename,
			@QueryParam(value = "configType") String configType, String factories) {
		log.debug("Input corename {}", corename);

		SEARestResp response = null;
		SolrCore core = null;
		try {
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(corename)) {
				String msg = "Input core name is empty..";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, msg);
				log.warn(msg);
			} else if (!CoreCollections.isCoreExists(coreContainer, corename)) {
				String errMessage = " Request core [" + corename + "] doesnt exists to delete.";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, errMessage);
				log.warn(errMessage);
			} else if ((configType == null || configType.length() == 0) && CvSolrCommonUtils.StringNullOrWhiteSpace(factories)) {
				String errMessage = "no information about schema type or factories provided for update, nothing to do...";
				response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 3, errMessage);
				log.info(errMessage);
			} else {
				
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<CvProcessorFactoryBean>>() {
				}.getType();
				List<CvProcessorFactoryBean> listFactories = null;
				// Gson can yield null, for example for an empty body, so the list falls back to
				// empty. The chain is then still rewritten and the core reloaded.
				if (factories != null)
					listFactories = gson.fromJson(factories, listType);
				if (listFactories == null)
					listFactories = new ArrayList<>();
				// getCore hands out a reference that must be closed; the explicit close below and
				// the finally block share this duty.
				core = coreContainer.getCore(corename);
				Document doc = core.getSolrConfig().getDocument();
				// get update chain nodes
				Node chainNode = XmlCommonUtils
						.getNode("//updateRequestProcessorChain[@name='cv-update-chain']", doc);
				// New processor elements are added as siblings of the chain node, under the
				// chain's parent.
				Element parentNode = ((Element) chainNode.getParentNode());
				Map<String, String> classToNameMap = new HashMap<>();
				// get update processors nodes, key = class , value = name
				NodeList updateProcessorNodes = XmlCommonUtils.getNodes("//updateProcessor", doc);
				if (updateProcessorNodes != null && updateProcessorNodes.getLength() > 0) {
					Element processor = null;
					for (int index = 0; index < updateProcessorNodes.getLength(); index++) {
						processor = (Element) updateProcessorNodes.item(index);
						String key = processor.getAttribute("class");
						if (key != null)
							classToNameMap.put(key, processor.getAttribute("name"));
					}
				}
				List<String> processorNames = new ArrayList<>();
				List<CvProcessorFactoryBean> removefactory = new ArrayList<>();
				// A factory whose class is already registered under the same name is not added
				// again, but its name still goes into the chain. If the class is known under
				// another name, or is new, a fresh element is added under the requested name.
				for (CvProcessorFactoryBean factory : listFactories) {
					if (classToNameMap.containsKey(factory.getFactory())) {
						String name = classToNameMap.get(factory.getFactory());
						if (!name.equals(factory.getName()))
							processorNames.add(factory.getName());
						else {
							processorNames.add(name);
							removefactory.add(factory);
						}
					} else
						processorNames.add(factory.getName());	
				}
				// remove duplicate factories from list
				for (CvProcessorFactoryBean factory : removefactory)
					listFactories.remove(factory);

				addFactoriesFromrequest(doc, listFactories, parentNode);
				Element newChainElement = doc.createElement("updateRequestProcessorChain");
				newChainElement.setAttribute("name", "cv-update-chain");
				if (chainNode.getAttributes() != null
						&& chainNode.getAttributes().getNamedItem("processor") != null) {
					Node nodeAttr = chainNode.getAttributes().getNamedItem("processor");
					String processor = nodeAttr.getTextContent();
					StringBuilder prefix = new StringBuilder();
					// Only names not already in the comma-separated attribute are prepended, so
					// repeated calls do not duplicate entries. With "a,b" and new names [c, a] the
					// attribute becomes "c,a,b".
					Set<String> existingNames = Arrays.stream(processor.split(",")).map(String::trim)
							.collect(Collectors.toSet());
					for (String name : processorNames) {
						if (!existingNames.contains(name))
							prefix.append(name + ",");
					}
					prefix.append(processor);
					nodeAttr.setTextContent(prefix.toString());
				}
				// appendChild on a node that is already in the document moves it, so the chain
				// ends up after the newly added processor elements.
				parentNode.appendChild(chainNode);

				java.nio.file.Path p1 = Paths
						.get(core.getCoreDescriptor().getInstanceDir().toString() + "/conf/solrconfig.xml");
				// The core reference is released before the file is saved and the core reloaded;
				// setting it to null stops the finally block from closing it a second time.
				core.close();
				core = null;
				XmlCommonUtils.saveXML(doc, p1);
				CoreCollections.reloadCore(corename, coreContainer);
				response = new SEARestResp(Status.OK, 0, "Successfully added");

			}
		} catch (Exception e) {
			response = new SEARestResp(Status.INTERNAL_SERVER_ERROR, 1,
					"Exception while processing. " + "Message : " + StackTraceUtil.getErrorMessage(e));
			log.warn("Exception while processing schema", e);
		} finally {
			// Releases the core reference only on paths where it was not already closed, such as
			// an exception thrown while editing the document.
			if (core != null)
				core.close();
		}

		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Checks every regular and dynamic field in the request and returns false if any check fails.
	 * It does not stop at the first failure, so each problem gets its own log line. A null schema
	 * is invalid.
	 */
	private boolean validateSchemaFields(String corename,CvSchema schema, SchemaFields sch) {
		if(schema == null)
			return false;
		boolean valid = true;
		// Allowed types come from the core's live IndexSchema, so types added earlier through
		// addFieldType count only after that reload.
		IndexSchema idxSch = CoreCollections.getIndexSchema(coreContainer, corename);
		List<String> fieldTypes = new ArrayList<>(idxSch.getFieldTypes().keySet());
		// only dynamic fields may be supplied, so the regular field list can be absent
		Set<String> fieldNamesSet = schema.getSchemaFields() == null ? new HashSet<>() : schema.getSchemaFields()
				.stream()
				.map(field -> field.getFieldName()).collect(Collectors.toSet());
		List<CvSchemaField> schemaFields = schema.getSchemaFields();
		if (schemaFields != null && !schemaFields.isEmpty()) {
			for (CvSchemaField schemaField : schemaFields) {
				String fieldName = schemaField.getFieldName();
				// A field that fails the name check, or then the type check, skips its remaining
				// checks, copy fields included.
				if (!SchemaConfBase.isValidFieldName(fieldName)) {
					valid = false;
					log.error("Invalid field name {}",fieldName);
					continue;
				}
				if(!SchemaConfBase.isFieldTypeValid(schemaField.getType(),fieldTypes)) {
					valid = false;
					log.error("Invalid field type [{}] provided for field name {}",schemaField.getType(),fieldName);
					continue;
				}
				List<String> copyFields = schemaField.getCopyFields();
				if (copyFields != null && !copyFields.isEmpty()) {
					for(String copyFieldName : copyFields) {
						// A copy field naming its own source field is invalid. The continue skips
						// only the existence check for that copy field.
						if (schemaField.getFieldName().contentEquals(copyFieldName)) {
							valid = false;
							log.error("Field name [{}] and copy field name [{}] are same", fieldName,copyFieldName);
							continue;
						}
						// Blank copy-field names are ignored. Others must exist already as regular
						// fields (getFieldIfExists with false) or appear in this request.
						if(!CvSolrCommonUtils.StringNullOrWhiteSpace(copyFieldName)) {
							if (sch.getFieldIfExists(copyFieldName,false) == null && !fieldNamesSet.contains(copyFieldName)) {
								valid = false;
								log.error("Copy field [{}] for field [{}] doesn't exist in schema or invalid", copyFieldName,fieldName);
							}
						}				
					}				
				}
			}
		}
		List<CvSchemaField> dynamicSchemaFields = schema.getDynSchemaFields();
		if (dynamicSchemaFields != null && !dynamicSchemaFields.isEmpty()) {
			for (CvSchemaField dynamicField : dynamicSchemaFields) {
				String dynamicFieldName = dynamicField.getFieldName();
				// Dynamic fields use their own name rule but share the type check; their copy
				// fields are not checked.
				if (!SchemaConfBase.isValidDynFieldName(dynamicFieldName)) {
					valid = false;
					log.error("Invalid dynamic field name {}",dynamicFieldName);
					continue;
				}
				if(!SchemaConfBase.isFieldTypeValid(dynamicField.getType(),fieldTypes)) {
					valid = false;
					log.error("Invalid field type [{}] provided for dynamic field name {}",dynamicField.getType(),dynamicFieldName);
				}
			}
		}
		
		return valid;
	}

}
