/*
 * Handles one index request given as a map. post reads the operation, target core, data source,
 * documents and unique-key options into fields that deleteDoc, pushDoc and their helpers then
 * read. A create turns each item into a Solr document and sends them in one add and commit. A
 * delete turns each item into an escaped field query and runs the queries in batches of 50. An
 * update deletes the matching documents first and pushes only if that succeeded. Errors go to a
 * single PostOperationResp, and each stage checks isErrorExists first, so an earlier error skips
 * the later stages.
 */
package com.telnerex.app.business.api;

import com.telnerex.app.bean.PostOperationResp;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DIHConfigurationManager;
import com.telnerex.app.business.crawl.dih.JDBCDataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.telnerex.solr.datasource.SolrConfigOperation;
import com.telnerex.solr.util.StringUtils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class DSPostRequestManager {

	/**
	 * Finds ${...} placeholders in a template and substitutes them from a document map, matching
	 * each placeholder by the text after its last dot.
	 */
	private static class TemplateTrans {
		
		/**
		 * One placeholder match: the start and end offsets of the whole ${...} text in the
		 * template, the inner text, and the part of it after the last dot.
		 */
		public class Variable {
			Integer startIndexes = -1;
			Integer endOffsets = -1;
			String variables = null;
			String actualName = null;
			String resolveValue = null;
		}
		
		/**
		 * Non-greedy, so "${a}-${b}" yields two matches, a and b, instead of one match running
		 * from the first ${ to the last }.
		 */
		private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("[$][{](.*?)[}]");


		private List<Variable> getResolved(String template) {
			List<Variable> variables = new ArrayList<Variable>();
			Matcher m = PLACEHOLDER_PATTERN.matcher(template);
			while (m.find()) {
				Variable var = new Variable();
				String variable = m.group(1);
				var.startIndexes = m.start(0);
				var.endOffsets = m.end(0);
				var.variables = variable;
				// lastIndexOf gives -1 when there is no dot, so the whole name is kept. For
				// "row.user.id" the inner text stays "row.user.id" and actualName is "id".
				var.actualName = variable.substring(variable.lastIndexOf(".") + 1);
				variables.add(var);
			}
			return variables;
		}

		public String getValue(String template, Map<String, Object> item) {
			List<Variable> variables = getResolved(template);
			StringBuilder str = new StringBuilder(template);
			// Replacing from the last match back keeps earlier offsets valid, because each
			// replacement only shifts text after it. Example: "k-${a}-${b}" with a="1" and b="22"
			// first replaces offsets 7..11 with "22", then 2..6 with "1", giving "k-1-22".
			for (int i = variables.size() - 1; i >= 0; i--) {
				Variable var = variables.get(i);
				// A placeholder whose name is missing from item, or whose value is not a String,
				// stays in the output as written.
				if (item.containsKey(var.actualName)) {
					if (item.get(var.actualName) instanceof String) {
						str.replace(var.startIndexes, var.endOffsets, (String)item.get(var.actualName));
					}
				}
			}
			return str.toString();
		}

		/**
		 * Returns the full inner text of each placeholder, dotted prefix included, in template
		 * order.
		 */
		public List<String> getVariables(String template) {
			List<Variable> r = getResolved(template);
			if (r == null) {
				return Collections.emptyList();
			}
			List<String> variables = new ArrayList<String>();
			for (int i = 0; i < r.size(); i++) {
				variables.add(r.get(i).variables);
			}
			return variables;
		}
	}

	private static Logger log = LoggerFactory
			.getLogger(DSPostRequestManager.class);

	private CollectionManager collectionManager;
	private CoreCollections corecollection;

	/**
	 * Created once in the constructor and returned by every post call. post never replaces or
	 * clears it, so its error object is what isErrorExists reads at every stage.
	 */
	private PostOperationResp response;
	/**
	 * Request state that post writes and that deleteDoc, pushDoc and their helpers read.
	 * collection comes from corename, or from the resolved data source when corename is absent or
	 * blank.
	 */
	private String collection;
	private DataSource ds;
	private List<Map<String, Object>> docsCollection;
	private List<String> uniqueKeys;
	/**
	 * Defaults to true when ignoredsForDelete is absent. Any given value other than "true" (case
	 * ignored) sets it false, which adds the data_source filter to each delete query.
	 */
	private boolean ignoreDSInfoForDelete;
	/**
	 * When true and every unique key is present in a document, the joined unique-key values become
	 * the schema unique-key value instead of a random UUID.
	 */
	private boolean useUniqueKeyForAdd;
	/**
	 * Column settings from the data source's root entity. getInputDoc reads only column and
	 * splitBy from each entry.
	 */
	private List<Map<String, String>> rootEntityFields;
	private CvConfig config;

	/**
	 * Only config and collectionMgr are kept, and a single response object serves every call on
	 * this instance.
	 */
	@Inject
	public DSPostRequestManager(CvConfig config,
			CollectionManager collectionMgr, CrawlerManager cm,
			CrawlerControllerRegistry crawlerControllerFactory) {
		this.config = config;
		this.collectionManager = collectionMgr;
		this.response = new PostOperationResp();
		this.corecollection = CoreCollections.getInstance();
	}

	/**
	 * Returns false when no delete queries could be built or a batch fails. An exception is
	 * recorded on response but leaves the result true, which is why post also checks isErrorExists
	 * after calling this.
	 */
	private boolean deleteDoc() {
		boolean retVal = true;
		String function = "DSPostRequestManager:deleteDoc()";
		CvSolrClient solrClient = null;
		try {
			// A null list means some document lacked a unique key. An empty list means every
			// document was empty or produced no query.
			List<String> deleteQueries = getDeleteQueryList();
			if (isErrorExists() || deleteQueries == null
					|| deleteQueries.isEmpty()) {
				log.warn("Error occured during populating delete query");
				return false;
			}

			solrClient = new CvSolrClient();

			UpdateResponse updateResp = null;
			// start stays 0: each pass takes the first end queries and clears them once they
			// succeed. With 120 queries the batches are 50, 50 and 20.
			int start = 0, end = 0;
			int BATCH_COUNT = 50;
			// delete in batches, removing each processed batch from the list
			while (!deleteQueries.isEmpty()) {
				end = (deleteQueries.size() > BATCH_COUNT) ? BATCH_COUNT
						: deleteQueries.size();
				List<String> subQuery = deleteQueries.subList(start, end);
				// getDeleteQueryList already wraps each query in parentheses, so joining them with
				// OR keeps each document's AND-ed clauses grouped.
				String deletequery = StringUtils
						.join(subQuery, "OR");
				updateResp = solrClient.deleteByQuery(collection, deletequery);
				// A null response or a nonzero status stops the remaining batches and skips the
				// commit. Batches already sent are not rolled back here.
				if (updateResp == null || updateResp.getStatus() != 0) {
					retVal = false;
					response.setErrorObj(new ErrorObj(
							1, "Error occured during deleting the documents."));
					log.warn(
							"Error occured during deleting the documents. Object {}",
							updateResp);
					break;
				} else {
					log.debug(
							"Document delete response to collection {} for query {} is {}",
							new Object[] { collection, deletequery,
									updateResp });
					// Clearing the sublist view removes these queries from the backing list, which
					// is the fresh list built by getDeleteQueryList.
					deleteQueries.subList(start, end).clear();
				}
			}

			// The commit runs once, after all batches, and its response is the one returned to the
			// caller.
			if (retVal == true) {
				updateResp = solrClient.commit(collection);
				log.debug("Document commit response to collection {} is {}",
						collection, updateResp);
				response.setResp(updateResp);
			}
		} catch (Exception e) {
			response.setErrorObj(new ErrorObj(
					1, StackTraceUtil
							.getErrorMessage(e)));
			log.warn(function, e);
		} finally {
			// Closing in finally releases the client on success, failure and exception alike. An
			// error on close is only logged.
			if (solrClient != null) {
				try {
					solrClient.close();
				} catch (Exception e) {
					log.warn(function, e);
				}
			}
		}
		return retVal;
	}

	/**
	 * Builds one AND-ed clause per usable field. With no unique keys, every non-blank key with a
	 * non-null value becomes a criterion. Returns null when no field qualifies or a unique key
	 * has a null value.
	 */
	private String getDeleteQueryFromDocument(Map<String, Object> item,
			List<String> uniqueKeys) {
		String deleteQuery = null;
		List<String> criteria = new ArrayList<String>();
		boolean isUniqueListEmpty = (uniqueKeys == null || uniqueKeys.isEmpty());
		for (Iterator<Map.Entry<String, Object>> iterator = item.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> e = iterator.next();
			String key = e.getKey();
			Object value = e.getValue();
			// A listed unique key with a null value makes the whole document unusable, and the
			// caller then skips it.
			if (value == null && !isUniqueListEmpty && uniqueKeys.contains(key)) {
				return null;
			}
			// When unique keys are given, only those keys are used. Example: uniqueKeys [id, tags]
			// and item {id: "a b", tags: [x, y], n: 5} give " id:(a\ b) AND  tags:((x) AND (y))".
			// Clause order follows the map's iteration order.
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(key) && value != null) {
				if (isUniqueListEmpty || uniqueKeys.contains(key)) {
					String valueStr = null;
					// A list value requires every element to match, and each element is escaped on
					// its own.
					if (value instanceof List<?>) {
						List<String> escapedValues = new ArrayList<String>();
						for (Object listItem : (List<?>) value) {
							escapedValues.add(ClientUtils.escapeQueryChars(
									String.valueOf(listItem)));
						}
						valueStr = "("
								+ StringUtils
										.join(escapedValues,
												") AND (")
								+ ")";
					} else {
						valueStr = ClientUtils.escapeQueryChars(value
								.toString().trim());
					}
					criteria.add(" "
							+ ClientUtils.escapeQueryChars(key.trim()) + ":("
							+ valueStr + ")");
				}
			}
		}
		if (!criteria.isEmpty()) {
			deleteQuery = StringUtils.join(criteria, " AND ");
		}
		return deleteQuery;
	}

	/**
	 * Builds one parenthesised query per document. If any non-empty document lacks a unique key,
	 * it records error 29 and returns null, discarding the queries already built.
	 */
	private List<String> getDeleteQueryList() {
		List<String> deleteList = new ArrayList<String>();
		String appendString = "";
		// With data source id 7 and the filter on, a document query q becomes "(q AND
		// data_source:7)".
		if (!ignoreDSInfoForDelete && ds != null && ds.getId() > 0) {
			appendString = " AND data_source:" + ds.getId();
		}
		for (Iterator<Map<String, Object>> iterator = docsCollection
				.iterator(); iterator.hasNext();) {
			Map<String, Object> item = iterator.next();
			if (item == null || item.isEmpty()) {
				continue;
			}
			String deleteQuery = null;
			// A key present with a null value passes this check. getDeleteQueryFromDocument then
			// returns null and the document is skipped without an error.
			if (isUniqueKeyExistsInInput(item, uniqueKeys)) {
				deleteQuery = getDeleteQueryFromDocument(item, uniqueKeys);
				if (CvSolrCommonUtils.StringNullOrWhiteSpace(deleteQuery)) {
					continue;
				}
				deleteQuery = "(" + deleteQuery + appendString + ")";
				deleteList.add(deleteQuery);
			} else {
				String message = " Input docment doesnt have all unique fields "
						+ StringUtils.join(uniqueKeys, ",");
				response.setErrorObj(new ErrorObj(
						29, message));
				log.warn(message);
				deleteList = null;
				break;
			}
		}
		return deleteList;
	}

	/**
	 * Maps one request document to a Solr document in three steps. It copies the item values
	 * first, then adds a generated unique value when the schema's unique field is absent. Last, it
	 * adds data source fields the document does not already carry.
	 */
	private SolrInputDocument getInputDoc(String uniqueSchemaField,
			Map<String, Object> item, Map<String, Object> additiomalInfos) {
		SolrInputDocument doc = new SolrInputDocument();

		/*only splitBy is applied; template tags are not handled*/
		if (rootEntityFields != null && !rootEntityFields.isEmpty()) {
			for (Iterator<Map<String, String>> iterator = rootEntityFields
					.iterator(); iterator.hasNext();) {
				Map<String, String> map = iterator.next();
				String columnName = map.get("column");
				if (CvSolrCommonUtils.StringNullOrWhiteSpace(columnName)) {
					continue;
				}
				String splitBy = map.get("splitBy");				
				String templateExpr = map.get("template");
				// String.split treats splitBy as a regular expression. Example: column tags with
				// splitBy "," turns "a,b" into [a, b]. The list is written back into the caller's
				// map, so the document list itself now holds it.
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(splitBy)) {
					Object splitVal = item.get(columnName);
					if (splitVal != null && splitVal instanceof String) {
						List<String> lst = Arrays
								.asList(((String) splitVal).split(splitBy));
						item.put(columnName, lst);
					}
				} else if (!CvSolrCommonUtils.StringNullOrWhiteSpace(templateExpr)) {												
				}
			}
		}

		for (Iterator<Map.Entry<String, Object>> iterator = item.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> e = iterator.next();
			String key = e.getKey();
			Object value = e.getValue();
			doc.addField(key, value);
		}

		// getUniqueValue returns either a joined string or a UUID string, so the debug log below
		// has a value to call toString on.
		if (doc.getFieldValue(uniqueSchemaField) == null) {
			doc.addField(uniqueSchemaField, getUniqueValue(item));
		}

		if (additiomalInfos != null && !additiomalInfos.isEmpty()) {
			for (Iterator<Map.Entry<String, Object>> iter = additiomalInfos
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, Object> e = iter.next();
				String key = e.getKey();
				Object value = e.getValue();

				// Request values take precedence: a data source field is added only when the
				// document has no value for it.
				if (doc.getFieldValue(key) == null) {
					doc.addField(key, value);
				}
			}
		}
		log.debug(
				"Populating document information. Unique key {}, value {} ",
				uniqueSchemaField, doc.getFieldValue(uniqueSchemaField)
						.toString());
		return doc;
	}

	/**
	 * Reads root entity columns only for a JDBC data source with a positive id. Every other case
	 * returns null, and getInputDoc then does no splitting.
	 */
	private List<Map<String, String>> getRootEntityFields() {

		String function = "getRootEntityFields";
		List<Map<String, String>> rootEntityFields = null;
		if (ds == null || ds.getId() <= 0) {
			return rootEntityFields;
		}

		if (ds instanceof JDBCDataSource) {
			try {
				SolrConfigOperation solrConfig = new SolrConfigOperation(
						config, corecollection.getCoreContainer(),
						ds.getCollection());
				DIHConfigurationManager dihConfig = new DIHConfigurationManager(
						solrConfig);
				Element dataConfig = dihConfig
						.getdataConfigFile((JDBCDataSource) ds);
				// A missing data config records error 29, which makes post stop before any
				// document is pushed.
				if (dataConfig == null) {
					String message = " There is not valud dataconfig file for the datasouce  "
							+ ds.getDisplayName();
					response.setErrorObj(new ErrorObj(
							29, message));
					log.warn(message);
				} else {
					rootEntityFields = dihConfig
							.getDataConfigRootField(dataConfig);
				}
			} catch (Exception e) {
				response.setErrorObj(new ErrorObj(
						1, StackTraceUtil
								.getErrorMessage(e)));
				log.warn(function, e);
			}
		}
		return rootEntityFields;
	}

	/**
	 * Example: uniqueKeys [a, b], useUniqueKeyForAdd true and item {a: " x ", b: [1, 2]} give
	 * "x_1_2". List elements are joined without trimming. A missing key or a null value falls back
	 * to a random UUID.
	 */
	public Object getUniqueValue(Map<String, Object> item) {
		if (useUniqueKeyForAdd && uniqueKeys != null && !uniqueKeys.isEmpty()) {
			if (isUniqueKeyExistsInInput(item, uniqueKeys)) {
				List<String> ukey = new ArrayList<String>();
				for (Iterator<String> iterator = uniqueKeys.iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					Object obj = item.get(key);
					if (obj == null) {
						log.info("Value is empty for the key " + key);
						return getUUIDValue();
					}
					String objval = null;
					if (obj instanceof List<?>) {
						objval = StringUtils.join(((List<?>) obj),
								"_");
					} else {
						objval = obj.toString().trim();
					}
					ukey.add(objval);
				}
				return StringUtils.join(ukey, "_");
			}
		}
		return getUUIDValue();
	}

	/**
	 * Locale.ROOT keeps the lowercasing independent of the default locale.
	 */
	public Object getUUIDValue() {
		return UUID.randomUUID().toString()
				.toLowerCase(Locale.ROOT);
	}

	/**
	 * Only a positive error code counts. An error object with code 0 or less does not block later
	 * stages.
	 */
	private boolean isErrorExists() {
		return response != null && response.getErrorObj() != null
				&& response.getErrorObj().getErrorCode() > 0;
	}

	/**
	 * An empty input never qualifies, and an empty key list accepts any non-empty input. Only the
	 * presence of keys is checked, not their values.
	 */
	private boolean isUniqueKeyExistsInInput(Map<String, Object> input,
			List<String> uniqueKeys) {
		if (!input.isEmpty()) {
			if (!uniqueKeys.isEmpty()) {
				return input.keySet().containsAll(uniqueKeys);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each data source attribute is added only if the schema defines the matching field, so a
	 * schema with none of them yields an empty map. A null ds or schema yields null.
	 */
	private Map<String, Object> populateAdditionalDataSourceInfos(
			IndexSchema sch) {
		final String source = "data_source_type";
		final String name = "data_source_name";
		final String datasourceId = "data_source";
		Map<String, Object> retObjs = null;
		if (ds != null && sch != null) {
			retObjs = new HashMap<String, Object>();
			if (sch.getFieldOrNull(source) != null) {
				retObjs.put(source, ds.getType());
			}

			if (sch.getFieldOrNull(name) != null) {
				retObjs.put(name, ds.getDisplayName());
			}

			if (sch.getFieldOrNull(datasourceId) != null) {
				retObjs.put(datasourceId, ds.getId());
			}
		}
		return retObjs;
	}

	/**
	 * Validates the request map in stages, each skipped once an error code is set. It then runs a
	 * create, delete or update against the resolved collection. Every outcome, including
	 * exceptions, is reported through the returned response.
	 */
	public PostOperationResp post(Map<String, Object> inputCollection) {
		String function = "DSPostRequestManager:post";
		try {
			if (inputCollection == null || inputCollection.isEmpty()) {
				String message = "Input request have empty collection ";
				response.setErrorObj(new ErrorObj(
						4, message));
				log.warn(message);
				return response;
			}

			String dsName = null, datasourceId = null;
			CvCoreContainer corecontainer = null;
			String message = null;
			OperationType operationType = null;

			// Operation names are matched ignoring case. An absent operation means add, and an
			// unknown one records error 5. A non-String value throws ClassCastException, which the
			// outer catch records as error 1.
			Object operObj = inputCollection.get("operation");
			if (operObj != null) {
				log.info("Input operation type " + (String) operObj);

				if ("Update"
						.equalsIgnoreCase((String) operObj)) {
					operationType = OperationType.MODIFY;
				} else if ("delete"
						.equalsIgnoreCase((String) operObj)) {
					operationType = OperationType.DELETE;
				} else if ("add"
						.equalsIgnoreCase((String) operObj)) {
					operationType = OperationType.CREATE;
				} else {
					message = " Invalid operation type [" + (String) operObj
							+ "] .";
					response.setErrorObj(new ErrorObj(
							5, message));
					log.warn(message);
				}
			} else {
				operationType = OperationType.CREATE;
			}

			// corename is checked only for a valid operation. Without it, collection keeps its
			// current value and may be filled from the data source below.
			if (operationType != null && operationType.isValidType()) {
				if (inputCollection.containsKey("corename")) {
					collection = (String) inputCollection.get("corename");
					corecontainer = corecollection.getCoreContainer();
					if (!CoreCollections.isCoreExists(corecontainer, collection)) {
						message = " Input collection [" + collection
								+ "] doesnt exists.";
						response.setErrorObj(new ErrorObj(
								3, message));
						log.warn(message);
					}
				}
			}

			// either dsid or name is passed
			if (!isErrorExists()) {
				// dsid takes precedence over dsname. With neither present, ds keeps its current
				// value and no data source lookup happens.
				if (inputCollection.containsKey("dsid")) {
					datasourceId = (String) inputCollection.get("dsid");
					ds = collectionManager.getDataSource(collection,
							datasourceId);
					if (ds == null) {
						message = " Datasource id is not provided or doesnt exists. Value : "
								+ datasourceId;
						response.setErrorObj(new ErrorObj(
								47, message));
						log.warn(message);
					}
					// A data source with id 0 or less is rejected with error 58. Otherwise its
					// collection is used only when corename gave none.
					if (ds != null && ds.getId() <= 0) {
						message = " Value retried from datasource id is incompplete. Value : "
								+ datasourceId;
						if (!CvSolrCommonUtils
								.StringNullOrWhiteSpace(collection)) {
							message += " for collection " + collection;
						}
						response.setErrorObj(new ErrorObj(
								58, message));
						log.warn(message);
					} else if (ds != null
							&& CvSolrCommonUtils.StringNullOrWhiteSpace(collection)) {
						collection = ds.getCollection();
					}
				} else if (inputCollection.containsKey("dsname")) {
					dsName = (String) inputCollection.get("dsname");
					List<DataSource> datasources = collectionManager
							.getDataSourcesFromName(collection, dsName);
					if (datasources == null || datasources.isEmpty()) {
						message = " Datasource name doesnt exists. Value : "
								+ dsName;
						if (!CvSolrCommonUtils
								.StringNullOrWhiteSpace(collection)) {
							message += " for collection " + collection;
						}
						response.setErrorObj(new ErrorObj(
								56, message));
						log.warn(message);
					} else if (datasources.size() > 1) {
						message = " Multiple datasource are retruned (Try passing id). Name : "
								+ dsName;
						if (!CvSolrCommonUtils
								.StringNullOrWhiteSpace(collection)) {
							message += " for collection " + collection;
						}
						response.setErrorObj(new ErrorObj(
								57, message));
						log.warn(message);
					} else {
						ds = datasources.get(0);
						if (ds != null && ds.getId() > 0) {
							if (CvSolrCommonUtils
									.StringNullOrWhiteSpace(collection)) {
								collection = ds.getCollection();
							}
						} else {
							message = " Value retried from datasource name is incompplete. Value : "
									+ dsName;
							if (!CvSolrCommonUtils
									.StringNullOrWhiteSpace(collection)) {
								message += " for collection " + collection;
							}
							response.setErrorObj(new ErrorObj(
									58,
									message));
							log.warn(message);
						}
					}
				}
			}

			if (!isErrorExists()) {
				Object docsObj = inputCollection.get("docs");
				// docs must be a non-empty List. Its elements are used as maps without any further
				// type check.
				if (docsObj == null || !(docsObj instanceof List<?>)
						|| ((List<?>) docsObj).isEmpty()) {
					message = " Input collection doesnt have any docutment to be pushed.";
					response.setErrorObj(new ErrorObj(
							101, message));
					log.warn(message);
				} else {
					docsCollection = (List<Map<String, Object>>) docsObj;
					Object ignoreDSInfoForDeleteObj = inputCollection
							.get("ignoredsForDelete");
					if (ignoreDSInfoForDeleteObj != null) {
						ignoreDSInfoForDelete = Boolean
								.parseBoolean((String) ignoreDSInfoForDeleteObj);
					} else {
						ignoreDSInfoForDelete = true;
					}

					Object uniqueKeyObj = inputCollection.get("uniqueKey");
					uniqueKeys = new ArrayList<String>();
					if (uniqueKeyObj != null) {
						if (uniqueKeyObj instanceof String) {
							uniqueKeys.add((String) uniqueKeyObj);
						} else if (uniqueKeyObj instanceof List<?>) {
							// uniqueKey may be a single String or a List. Any other type leaves
							// the key list empty.
							uniqueKeys.addAll((List<String>) uniqueKeyObj);
						}
					}
					log.info(
							"Unique keys {}",
							uniqueKeys.isEmpty() ? "not provided"
									: StringUtils.join(uniqueKeys,
											" , "));

					Object useUniqueKeyForAddObj = inputCollection
							.get("useUniqueKey");
					if (useUniqueKeyForAddObj != null) {
						useUniqueKeyForAdd = Boolean
								.parseBoolean((String) useUniqueKeyForAddObj);
						log.info(
								"Use input uniqueKey list for solr cvseaid is {}",
								useUniqueKeyForAdd);
					} else {
						// default is false, i.e., a random UUID is used as
						// unique value
						useUniqueKeyForAdd = false;
					}

					// Update and delete need unique keys to find the documents to remove. Only
					// create may go ahead without them, using UUIDs as unique values.
					if (uniqueKeys.isEmpty()
							&& (operationType.isDelete() || operationType
									.isModify())) {
						message = " Unique fields are mandate for delete and modify request..";
						response.setErrorObj(new ErrorObj(
								102, message));
						log.warn(message);
					} else {
						// Delete builds no documents, so the data config is read only for create
						// and update.
						if (!operationType.isDelete()) {
							// no need to populate for delete..
							rootEntityFields = getRootEntityFields();
						}

						if (isErrorExists()) {
							log.warn("Error occured while fetching root entity fields");
						} else {
							if (operationType.isCreate()) {
								log.info("Processing create request..");
								pushDoc();
							} else if (operationType.isModify()) {
								log.info("Processing update request..");
								// Update is delete then add. Documents are pushed only if every
								// delete batch succeeded and no error was recorded.
								if (deleteDoc() && !isErrorExists()) {
									pushDoc();
								} else {
									log.warn("Error occured during deleting documents..");
								}
							} else if (operationType.isDelete()) {
								log.info("Processing delete request..");
								deleteDoc();
							}
						}
					}
				}
			}

		} catch (Exception e) {
			response.setErrorObj(new ErrorObj(
					1, StackTraceUtil
							.getErrorMessage(e)));
			log.warn(function, e);
		}
		return response;
	}

	/**
	 * Builds a Solr document for each non-empty item and sends them all in one add and commit.
	 * post ignores the returned flag, and the outcome is recorded on response.
	 */
	private boolean pushDoc() {
		boolean retVal = false;
		String function = "DSPostRequestManager:pushDoc()";

		try {
			IndexSchema schema = CoreCollections.getIndexSchema(
					corecollection.getCoreContainer(), collection);
			// The schema's unique key field is filled for each document, either from the request
			// or from getUniqueValue.
			String schemaUniqueKey = schema.getUniqueKeyField().getName();
			List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
			Map<String, Object> additiomalInfos = null;
			if (ds != null && ds.getId() > 0) {
				additiomalInfos = populateAdditionalDataSourceInfos(schema);
			}

			for (Iterator<Map<String, Object>> iterator = docsCollection
					.iterator(); iterator.hasNext();) {
				Map<String, Object> item = iterator.next();
				if (item == null || item.isEmpty()) {
					continue;
				}
				SolrInputDocument inputDoc = null;
				inputDoc = getInputDoc(schemaUniqueKey, item, additiomalInfos);
				if (inputDoc != null) {
					docs.add(inputDoc);
				}
			}

			// Reached when every item was null or empty. Error 101 is recorded and nothing is
			// sent.
			if (docs == null || docs.isEmpty()) {
				String message = " There is no input docs for processing";
				response.setErrorObj(new ErrorObj(
						101, message));
				log.info(message);
			} else {
				log.info(" Submitting document to Solr ");
				UpdateResponse updateResp = sendtoSolr(docs, collection);
				response.setResp(updateResp);
			}
		} catch (Exception e) {
			response.setErrorObj(new ErrorObj(
					1, StackTraceUtil
							.getErrorMessage(e)));
			log.warn(function, e);
		}
		return retVal;
	}

	/**
	 * Returns the commit response, not the add response. An exception from add or commit
	 * propagates to pushDoc after the client is closed.
	 */
	private UpdateResponse sendtoSolr(List<SolrInputDocument> docs,
			String collection) throws Exception {
		CvSolrClient solrClient = new CvSolrClient();
		UpdateResponse updateResp;
		try {
			updateResp = solrClient.add(collection, docs);
			log.debug("Document add response to collection {}  is {}",
					collection, updateResp);

			updateResp = solrClient.commit(collection);
		} finally {
			solrClient.close();
		}
		log.debug("Document commit response to collection {} is {}",
				collection, updateResp);
		return updateResp;
	}
}
