/*
 * Copies selected fields of each added document into a second Solr core as an atomic partial
 * update, then passes the original command down the chain. The constructor configures the
 * processor: by default from a DataSource found under "datasource" in the response values, or from
 * the solrconfig init arguments when the request has initFrom=XML; initFrom=request configures
 * nothing. The source primary key becomes the target id, lowercased; optionally a modified key is
 * looked up in the target core so that an existing target document is reused. The target-core
 * client is shared by processAdd and the lookups, and is closed in doClose.
 */
package com.telnerex.app.update;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;

import telnerex.msgs.web.CvEntities.EntityType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvPushDataToTargetCoreProcessor extends UpdateRequestProcessor {

    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(CvPushDataToTargetCoreProcessor.class);
    private static final String OBJECT_TYPE_FIELD = "ObjectType";
    /**
     * Object types for which primary-key modification is skipped; the static block fills it with
     * the client group entity type.
     */
    private static HashSet<Integer> ipConversionObjectTypeExclusionSet = new HashSet<Integer>();
    
    private String targetCoreName ;
    private String ukField ; 
    /**
     * Target-core field that receives the id; initFromXML overwrites it with the
     * "targetCoreFieldName" init argument.
     */
    private String targetCoreFieldName = "contentid" ;
    private NamedList<?> paramXML ;
    CvSolrClient client;
    private String fieldList;
    private List<String> queries ;
    private String targetDsID;
    DataSource ds = null;
    /**
     * Set true only when initFromDS gets through all of its property parsing.
     */
    boolean initaialized = false;
    private Boolean modifyPrimaryKey;
    private String modifiedPrimaryKey;
    private CvKeyModifier modifier;
    private Map<String,String> fieldsMap;
    /**
     * Non-null only when the datasource names a defaults section; processAdd then sends an
     * UpdateRequest carrying these params instead of a plain add.
     */
    private ModifiableSolrParams params = null;

    static {
        ipConversionObjectTypeExclusionSet.add(EntityType.CLIENT_GROUP_ENTITY.getEnumValue());
    }
    
    public CvPushDataToTargetCoreProcessor(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next, CvKeyModifier keyModifier,NamedList<?> args) {
        super(next);
        this.paramXML = args ;
        this.modifier = keyModifier;
        // Field initializers run before this body, so ds is null here and every instance built by
        // this constructor runs doInit.
        if(ds == null)
        {
            doInit(req,rsp);  
        }
    }
    
    /**
     * No configuration is done here, so targetCoreName stays null and processAdd only forwards the
     * command.
     */
    public CvPushDataToTargetCoreProcessor(UpdateRequestProcessor next) {  
        super(next);
    }
    
    /**
     * With no rules, fieldList is copied without any condition. Otherwise fieldList is copied once,
     * for the first rule that matches.
     */
    private void addApplicableFieldsInTargetDoc(SolrInputDocument sdoc, SolrInputDocument ddoc)
    {
        if(queries == null || queries.size() == 0 )
        {
            createTargetDoc(sdoc,ddoc,fieldList.split(","));
        }
        
        for(String rule : queries)
        {
            log.debug("applying rule : {}", rule);
            if (applyRulesToDocument(sdoc,ddoc,rule,fieldList)) {
                break;
            }
        }
    }

    /**
     * A rule is a comma-separated list of field:value conditions, and all of them must hold. Each
     * condition is a case-insensitive substring test on the string form of the field's value
     * collection. Example: for the rule "ObjectType:3,name:srv", a document with ObjectType [3]
     * and name [Srv01] matches, since "[3]" contains "3" and "[Srv01]" contains "srv". A document
     * with ObjectType [13] also passes the first test. Fields are copied only when the rule
     * matches.
     */
    private boolean applyRulesToDocument(SolrInputDocument sdoc, SolrInputDocument ddoc, String rule,String fl)
    {
        String [] tokens = rule.split(",");
        int fieldname = 0;
        int value = 1;
        boolean isRuleApplicable = true;
        for(String str : tokens)
        {
            String [] expression = str.split(":");
            Object val = sdoc.getFieldValues(expression[fieldname]);
            boolean conditionSatisfied = ((val != null) && StringUtils.containsIgnoreCase(val.toString(), expression[value]));              
            if(!(conditionSatisfied))
    
            {
                isRuleApplicable = false;
            }
        }
        if(isRuleApplicable)
        {
            createTargetDoc(sdoc,ddoc,fl.split(","));
        }
        return isRuleApplicable;
    }
    
    /**
     * Works on a copy so that renaming through fieldsMap and the later reads leave the incoming
     * document, which still goes down the chain, untouched. Field values and child documents are
     * deep-copied. If two source names map to one target name, the later entry replaces the
     * earlier.
     */
    private SolrInputDocument cloneDocumentWithUpdatedFields(SolrInputDocument sdoc) {
        SolrInputDocument clone = new SolrInputDocument();
        Set<Map.Entry<String, SolrInputField>> entries = sdoc.entrySet();
        for (Map.Entry<String, SolrInputField> fieldEntry: entries) {
            String fieldName = fieldEntry.getKey();
            if(fieldsMap != null) {
            	fieldName = fieldsMap.getOrDefault(fieldName, fieldName);
            }
            clone.put(fieldName, fieldEntry.getValue().deepCopy());
        }
        
        List<SolrInputDocument> childDocuments = sdoc.getChildDocuments();
        if (childDocuments != null){
            for (SolrInputDocument child :childDocuments){
                clone.addChildDocument(child.deepCopy());
            }
        }
        return clone;
    }
    
    /**
     * For each listed field present in the source, adds a {"set": values} map so the target core
     * applies an atomic update of that field. When the field is ukField it also sets the target id
     * first. Example with no key modification: ukField "clientName" with value "Host1" gives
     * contentid "host1" plus clientName {set:[Host1]}.
     */
    private void createTargetDoc(SolrInputDocument sdoc, SolrInputDocument ddoc, String [] fieldNames)
    {
    	String modifiedPrimaryKeyValue = null; 
    	String currentId = null ;
        for(String name : fieldNames)
        {
            Object obj = sdoc.getFieldValues(name);
            if(obj != null)
            {       
                if(name.equals(ukField))
                {
                    // unique field for ediscovery need not be hashed . So hashing is applied only for the destination field.
                    String value = (String) sdoc.getFieldValue(name);
                    Object objectTypeVal = sdoc.getFieldValue(OBJECT_TYPE_FIELD);
                    // -1 stands for a missing ObjectType; it is not in the exclusion set, so key
                    // modification still runs for such documents.
                    int objectType = -1;
			        if (objectTypeVal != null) {
			        	objectType = Integer.parseInt(objectTypeVal.toString());
                    }
			        
                    // Modification needs both the flag and a modifiedPrimaryKey field name;
                    // initFromDS sets that name only when a primaryKeyModifier is also configured.
                    if (modifyPrimaryKey != null && modifyPrimaryKey && modifiedPrimaryKey != null){
                       if (ipConversionObjectTypeExclusionSet.contains(objectType)) {
                           log.debug("Skipping ip address conversion for : {}", value);
                       } else {

                           long start = System.currentTimeMillis();
                           modifiedPrimaryKeyValue =  modifier.getModifiedValue(value).toLowerCase();
                           // If the target core already holds a document with this modified key,
                           // its id is reused, so the update lands on that document instead of
                           // creating a second one.
                           currentId = getCurrentIdIfDocExists(modifiedPrimaryKey, modifiedPrimaryKeyValue);
                           log.debug(
                                   "CvPushDataToTargetCoreProcessor::createTargetDoc "
                                           + "Time taken to resolve host and query for exsisting doc for client {} : {}ms. Obtained currentId:{}",
                                   value, System.currentTimeMillis() - start, currentId);
                       }
                    }
                    if( currentId == null){
                        // Existing doc not found so create a new doc
                        ddoc.addField(targetCoreFieldName,value.toLowerCase()); 
                        if (modifiedPrimaryKeyValue != null) {
                            ddoc.addField(modifiedPrimaryKey, modifiedPrimaryKeyValue);
                        }
                    } else{
                        // existing doc found so update the doc
                        ddoc.addField(targetCoreFieldName,currentId);
                        // On an existing document the modified key is written as an atomic "set",
                        // which matches the partial-update style of the other fields.
                        if (modifiedPrimaryKeyValue !=null){
                            Map<String,Object> fieldModifier = new HashMap<>(); 
                            fieldModifier.put("set", modifiedPrimaryKeyValue);
                            ddoc.addField(modifiedPrimaryKey, fieldModifier);
                        }
                    }
                    
                }                 
                Map<String,Object> fieldModifier = new HashMap<String,Object>(); 
                fieldModifier.put("set", obj);
                // Any case variant such as "Name" or "NAME" is written to the target as the
                // lowercase field "name".
                if(name.equalsIgnoreCase("name")) {
                	ddoc.addField("name",fieldModifier);
                } else{
                	ddoc.addField(name,fieldModifier);
                }
            } else if(name.equals(ukField)){
                // With no primary-key value in the source, the source's contentid values are used
                // as the target id.
                ddoc.addField(targetCoreFieldName,sdoc.getFieldValues("contentid"));
            }
        }    
    }

    private void doInit(SolrQueryRequest req, SolrQueryResponse rsp) {
        req.getParams(); 
        // initFrom selects where the configuration comes from, and a missing value means
        // DataSource.
        String initfrom = (String) req.getParams().get("initFrom");
        if(initfrom == null) {initfrom = "DataSource"; } 
        if("DataSource".equals(initfrom)) {
            initFromDS(req,rsp);
        }else if("XML".equals(initfrom)) {
            initFromXML();
        }else if("request".equals(initfrom)) {
        }
        
    }
    
    /**
     * Queries the target core for modifiedPrimaryKey equal to the escaped value, fetching one row
     * and only the id field. Returns that id, or null when there is no client, no hit, or a Solr
     * or IO error. When there is more than one hit it logs the count and uses the first.
     */
    private String getCurrentIdIfDocExists(String modifiedPrimaryKey, String modifiedPrimaryKeyValue) {
        String currentId = null;
        if (client != null) {
            SolrQuery query = new SolrQuery(modifiedPrimaryKey + ":" + ClientUtils.escapeQueryChars(modifiedPrimaryKeyValue));
            query.setRows(1);
            query.setParam("fl", new String[] { targetCoreFieldName });
            try {
                QueryResponse response = client.query(query);
                SolrDocumentList solrResponse = response.getResults();
                if (solrResponse != null && solrResponse.size() > 0) {
                    long numFound = solrResponse.getNumFound();
                    if (numFound > 1) {
                        // multiple doc found
                        log.debug("Inconsistent state detected. {} machines with same {} exist", numFound, modifiedPrimaryKey);
                    }
                    // take the first one only
                    SolrDocument doc = solrResponse.get(0);
                    currentId = (String) doc.getFieldValue(targetCoreFieldName);
                }
            } catch (SolrServerException e) {
                log.debug("SolrServerException :" + StackTraceUtil.getBriefErrorDetail(e));
                // gulp
            } catch (IOException e) {
                log.debug("IOException :" + StackTraceUtil.getBriefErrorDetail(e));
                // gulp
            }
        }
        return currentId;
    }

    private void initFromDS(SolrQueryRequest req, SolrQueryResponse rsp) {
        log.debug("initializing params from datasource ...");
        try {
            ds = (DataSource) rsp.getValues().get("datasource");
            if (ds == null) {
                log.debug("could not initialize push data processor as DS is null...");
                return;
            }
            // All settings come from this map: targetDatasourceId, useDefaults, primaryKey,
            // fieldList, modifyPrimaryKey, primaryKeyModifier, modifiedPrimaryKey and
            // sourceToTargetFieldNameMap.
            Map<String, Object> property = (Map<String, Object>) ds.getProperty("ediscoveryproperty");
            if (property != null) {
                Object targetId = property.get("targetDatasourceId");
                // A JSON number comes back from the property map as a Double (2.0).
                targetDsID = targetId instanceof Number ? String.valueOf(((Number) targetId).longValue()) : targetId.toString();

                String defaultSectionName = (String) property.get("useDefaults");
                if (!CommonUtils.StringNullOrWhiteSpace(defaultSectionName)) {
                    this.params = new ModifiableSolrParams();
                    this.params.add("transformfieldoption.defaultssection", defaultSectionName);
                }

                // A short-lived client for the datasourceinfo core, used only to turn the target
                // datasource id into its collection name. It shadows the field and is closed in
                // finally.
                CvSolrClient client = new CvSolrClient(CommonUtils.getSolrUrl() + "/datasourceinfo", null);

                SolrQuery query = new SolrQuery("docType:datasource AND datasourceId:" + targetDsID);
                try {
                    QueryResponse response = client.query(query);
                    SolrDocumentList list = response.getResults();
                    if (list != null) {
                        SolrDocument doc = list.get(0);
                        String name = (String) doc.getFieldValue("collectionName");
                        targetCoreName = name;
                    }
                } catch (SolrServerException e) {
                    log.debug("SolrServerException :" + StackTraceUtil.getBriefErrorDetail(e));
                    // gulp
                } catch (IOException e) {
                    log.debug("IOException :" + StackTraceUtil.getBriefErrorDetail(e));
                    // gulp
                } finally {
                    client.close();
                }

                ukField = (String) property.get("primaryKey");
                if (com.telnerex.solr.util.StringUtils.isStringNullOrWhiteSpace(targetCoreName)) {
                    log.debug("Target core Name Not provided .....");
                }

                else {
                    log.debug("Target core Name is {}", targetCoreName);
                    // Kept open for processAdd and the id lookups until doClose.
                    this.client = new CvSolrClient(CommonUtils.getSolrUrl() + "/" + targetCoreName, null);
                }

                if (this.targetCoreFieldName == null) {
                    targetCoreFieldName = ukField;
                }

                // No rules are configured on this path, so the list stays empty and every field in
                // fieldList is copied without conditions.
                queries = new ArrayList<String>();
                fieldList = (String) property.get("fieldList");

                // if modifyPrimaryKey is true, the primary key value is converted by the key modifier
                modifyPrimaryKey = (Boolean) property.get("modifyPrimaryKey");
                if (modifyPrimaryKey != null && modifyPrimaryKey) {
                    String primaryKeyModifier = (String)property.get("primaryKeyModifier");
                    if(primaryKeyModifier != null) {
                        modifiedPrimaryKey = (String) property.get("modifiedPrimaryKey");
                    }
                }
                
                Object fieldNamesMap = property.getOrDefault("sourceToTargetFieldNameMap",null);
                if(fieldNamesMap != null) fieldsMap = (Map<String, String>) fieldNamesMap;
                
                initaialized = true;
                log.debug("Number of rules to Apply : {}", queries.size());
                log.debug("targetCoreFieldName is set to {}", targetCoreFieldName);
            } else {
                log.debug("could not initialize push data processor as ediscovery property not found...");
            }
        } catch (Exception e) {
            log.debug("exception while init for data forwarder " + StackTraceUtil.getBriefErrorDetail(e));
        }
        
    }
    
    private void initFromXML() {
        log.info("initializing params from solrconfigXML ...");
        this.targetCoreFieldName = (String)paramXML.get("targetCoreFieldName");
        this.ukField = (String)paramXML.get("uniqueKeyField");
        targetCoreName =  (String)paramXML.get("targetCoreName");
        if(com.telnerex.solr.util.StringUtils.isStringNullOrWhiteSpace(targetCoreName)) {
            log.error("Target core Name Not provided .....");
        }
        
        else {
            log.info("Target core Name is {}",targetCoreName);
            this.client = new CvSolrClient(CommonUtils.getSolrUrl() + "/" + targetCoreName, null);
        }
        // Only this path supplies conditional rules, taken from the "conditionList" init argument;
        // a missing list becomes empty, which means copying without conditions.
        this.queries = (ArrayList<String>) paramXML.get("conditionList");
        if (this.queries == null) {
            this.queries = new ArrayList<String>();
        }
        this.fieldList = (String)paramXML.get("fieldList");
        
        Object fieldNamesMap = paramXML.get("sourceToTargetFieldNameMap");
        if(fieldNamesMap != null) fieldsMap = (Map<String, String>) fieldNamesMap;
        
        log.info("Number of rules to Apply : {}", queries.size());
        log.info("targetCoreFieldName is set to {}", targetCoreFieldName);
    }
    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {

        // Pushing needs a target core, an open client and a non-blank key field; otherwise the
        // document is only forwarded.
        if(targetCoreName != null && client != null  && !com.telnerex.solr.util.StringUtils.isStringNullOrWhiteSpace(ukField)) {
            try {
                SolrInputDocument sdoc = cloneDocumentWithUpdatedFields(cmd.getSolrInputDocument());
                SolrInputDocument ddoc = new SolrInputDocument();
                long startTime = System.currentTimeMillis();
                    addApplicableFieldsInTargetDoc(sdoc,ddoc);
                log.debug(
                        "Inside CvPushDataToTargetCoreProcessor::processAdd() Time taken for addApplicableFieldsInTargetDoc() : {} ms",
                        System.currentTimeMillis() - startTime);
                    // UI asks for dsID to check the document was picked up from which datasource
                    if (ds != null) {
                        ddoc.addField("sourceDatasourceId", ds.getId().toString());
                    }
                    // A document is sent only when at least one field was added to it.
                    if(ddoc.size() > 0)
                    {
                        if (params != null){
                            UpdateRequest req = new UpdateRequest();
                            req.setParams(params);
                            req.add(ddoc);
                            client.request(req);
                        }
                        else{
                            client.add(ddoc);
                        }
                    }
            } catch (SolrServerException e) {
                log.error("exception while updating document to core {} ",targetCoreName);
                log.error("Message : {}" , StackTraceUtil.getBriefErrorDetail(e));
            }
        }
                // Reached after the push was skipped, succeeded, or failed with a
                // SolrServerException.
                super.processAdd(cmd);
    }

    @Override
    protected void doClose() {
        // Releases the target-core client opened during initialization.
        org.apache.solr.common.util.IOUtils.closeQuietly(client);
    }

}
