/*
 * Enriches each document added through Solr before handing it to the next processor in the chain.
 * Request parameters are read lazily, on the first processAdd, by doInit. These parameters are the
 * data source settings (fm.*), copy rules (cv.copy.*, primary_key), constant fields
 * (cv.literal.*), date fields to truncate (cv.strip.time) and lookup settings (lookupparams). For
 * every document, processAdd then fills empty data source fields and applies CSV metadata keyed by
 * the Url field. It also copies fields, runs the optional lookup processor, truncates dates and
 * derives IsFile/IsFolder from DocumentType, in that order. An Exception raised in any of these
 * steps is logged at debug level and the document is still forwarded.
 */
package com.telnerex.app.update;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.telnerex.solr.update.processor.CvLookupRequestParams;
import com.telnerex.solr.update.processor.CvLookupUpdateProcessor;
import com.telnerex.solr.util.CvSolrUtil;
import com.telnerex.solr.util.StringUtils;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import telnerex.msgs.web.DM2ContentIndexing.IndexDocumentType;
import telnerex.msgs.web.DM2ContentIndexing.SEDSType;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update processor for adding DS related metadata to documents
 * It has ability to auto populate some meta data fields in the document , based on datasource info
 * It can also copy content from one field to another.
 *
 * It does below mentioned things:
 *
 * 1. If DS exists, it adds data_source and data_source_type fields
 * 2. If cv.copy.xxx field is specified, it will copy content fields from one field to next
 *
 * Config for dump data:
 * –fm.ds=<DS ID>
 * Following params can also be passed:
 *      –fm.dstypename=<provide string>
 *      –fm.dstype=<provide int corresponding to enum SEDSType>
 *
 */

public class CvPopulateDataSourceProcessor extends UpdateRequestProcessor {

    private static final Logger log = LoggerFactory.getLogger(CvPopulateDataSourceProcessor.class);
    /**
     * Name of the document field whose value is used as the key into csvMappings in processAdd.
     */
    private static final String SID_IDENTIFIER_FIELD = "Url";

    /**
     * Gets the string name of the SEDSType enum with the specified int value
     */
    private static String getSEDSTypeStr(String value) {
        // Matches the decimal form of each constant's getEnumValue() against the input, ignoring
        // case, and returns the first matching constant's name. For example, "3" returns the name
        // of the constant whose value is 3. A blank input or no match returns null.
        String retVal = null;
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(value)) {
            SEDSType dsType = Arrays.stream(SEDSType.values())
                    .filter(type -> String.valueOf(type.getEnumValue()).equalsIgnoreCase(value))
                    .findFirst()
                    .orElse(null);
            retVal = dsType != null ? dsType.toString() : null;
        }
        return retVal;
    }

    /**
     * One copy rule read from the request. When isDestMultiValued is true the source value is
     * appended to dest with addField; otherwise it replaces dest with setField. doInit overwrites
     * the default true from the destination's schema definition.
     */
    public class CopyField {
        public CopyField(String s, String d) {
            source = s;
            dest = d;
        }

        public String source;
        public String dest;
        public boolean isDestMultiValued = true;
    }

    IndexSchema schema;

    SolrCore core;

    /**
     * Looked up once, when the class is loaded. It may be null, so doInit checks it before use and
     * only consults it outside SolrCloud.
     */
    private static CollectionManager collectionMgr = CvGuiceServletConfig.getInstance(CollectionManager.class);
    /**
     * Maps field name to value. processAdd writes each value only into documents where that field
     * is missing or empty. The map is filled from the fm.* data source settings and from
     * cv.literal.* parameters.
     */
    HashMap<String,String> datasourceInfos = new HashMap<String,String>();
    ArrayList<CopyField> copyFields = new ArrayList<>();
    /**
     * Fields whose Date values get their time part removed; null means no truncation.
     */
    List<String> removeTimePartFields = null;
    CvLookupUpdateProcessor updateProcessor;
    /**
     * Can be switched off by doInit when the lookup processor ends up without request parameters.
     */
    boolean lookupON;
    boolean isCAEnabled;
    SolrQueryRequest solrRequest;
    SolrQueryResponse solrResponse;
    /**
     * Per-URL metadata mapping, each giving field name to raw CSV value; may be null, in which
     * case the CSV step is skipped.
     */
    CvUpdateProcessorFactory.TrieImpl csvMappings;

    /**
     * Guards doInit so it runs once per processor instance. It is set to true even when lookup
     * setup fails, so that setup is never retried.
     */
    private boolean initialized=false;
    boolean isFileDS = false;

    /**
     * Only stores its arguments; request parameters are not read until the first document arrives.
     */
    public CvPopulateDataSourceProcessor(SolrQueryRequest request, SolrQueryResponse response, UpdateRequestProcessor nextProcessor, CvUpdateProcessorFactory.TrieImpl metadataNode, boolean enableLookUp)
    {
        super(nextProcessor);
        this.solrRequest=request;
        this.solrResponse=response;
        this.csvMappings = metadataNode;
        this.lookupON=enableLookUp;
    }

    /**
     * Builds all per-request state used by processAdd. It must run before any field is added,
     * which processAdd ensures through the initialized flag.
     */
    private void doInit(SolrQueryRequest request, SolrQueryResponse response)
    {
        core = request.getCore();
        SolrParams params = request.getParams();
        IndexSchema latestSchema = core.getLatestSchema();

        DataSource ds = null;

        if(params.get("fm.ds") != null)
        {
            String dsId = params.get("fm.ds");
            String dsType = params.get("fm.dstypename");
            // An explicit fm.dstypename takes precedence; fm.dstype is only translated through
            // getSEDSTypeStr when the name is blank.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsType)) {
                dsType = getSEDSTypeStr(params.get("fm.dstype"));
            }
            String dsDisplayName = params.get("fm.dsname");
            //if start datacrawl happened on local setup, collection might not be loaded. For lookup processor support, if deployment mode is not cloud, we need to use collection manager.
            NamedList solrParamValues = response.getValues();
            Object dsObject = null;
            //if ds from collection manager is passed already then use that instead of datasource getting created new.
            if (solrParamValues != null) {
                dsObject = solrParamValues.get("datasource");
            }
            if (dsObject != null) {
                ds= (DataSource) dsObject;
            } else if(!CommonUtils.isSolrCloudSetup()) {
                // Outside SolrCloud, falls back to the collection manager, but only once it
                // reports being initialized; otherwise ds stays null.
                ds = collectionMgr != null && collectionMgr.IsInitialized() == true ? collectionMgr.getDataSource(dsId) : null;
            }

            // If either the type or the display name is blank, both are taken from ds. For
            // example, fm.dstypename=x without fm.dsname ends up with ds.getType() instead of x.
            if (ds != null && (CvSolrCommonUtils.StringNullOrWhiteSpace(dsType) || CvSolrCommonUtils.StringNullOrWhiteSpace(dsDisplayName))) {
                dsType = ds.getType();
                dsDisplayName = ds.getDisplayName();
            }
            // Each field is recorded only if the schema defines it. data_source always uses the
            // fm.ds id, even when no DataSource object was found.
            if(latestSchema!=null)
            {

                if (latestSchema.getFieldOrNull("data_source_type") != null && dsType!=null) {
                    datasourceInfos.put("data_source_type", dsType);
                    // A data source of file type is remembered through setFileDS and exposed by
                    // isFileDS.
                    if (dsType.equals(DataSource.Type.file.toString()))
                        setFileDS(true);
                }
                if (latestSchema.getFieldOrNull("data_source_name")!=null && dsDisplayName!=null) {
                    datasourceInfos.put("data_source_name", dsDisplayName);
                }

                if (latestSchema.getFieldOrNull("data_source")!=null) {
                    datasourceInfos.put("data_source", dsId);
                }
            }
            else
            {
                if(latestSchema == null)
                  log.debug("schema is null");
                if(ds == null)
                  log.debug("datasource is null");
            }
        }

        // Later puts win, so a cv.literal.* parameter can replace a data source value recorded
        // above for the same field name.
        Iterator<String> paramNames = params.getParameterNamesIterator();

        while (paramNames.hasNext()) {
            String pname = paramNames.next();
            if (pname.startsWith("cv.copy.")) {
                String name = pname.substring("cv.copy.".length());
                String value = params.get(pname);
                SchemaField dest = null;
                // A copy rule is kept only when both the source and destination names, once
                // trimmed, are fields in the schema.
                if (CvSolrCommonUtils.StringNullOrWhiteSpace(name) == false && CvSolrCommonUtils.StringNullOrWhiteSpace(value) == false
                        && latestSchema.getFieldOrNull(name.trim()) != null
                        && (dest = latestSchema.getFieldOrNull(value.trim())) != null) {

                    CopyField p = new CopyField(name.trim(), value.trim());
                    p.isDestMultiValued = dest.multiValued();
                    copyFields.add(p);
                }
            } else if (pname.startsWith("cv.literal.")) {
                // cv.literal.name=value stores value for field name with no schema check;
                // processAdd then fills it in like a data source field.
                String name = pname.substring("cv.literal.".length());
                String value = params.get(pname);
                datasourceInfos.put(name, value);
            }
            else if(pname.equalsIgnoreCase("primary_key"))
            {
                 // The primary_key parameter names a field whose value is copied into contentid.
                 // This only happens when that field exists and is single-valued, and the copy
                 // uses setField, which replaces any existing contentid.
                 String primaryKey = params.get(pname);

                 SchemaField src = null;
                 if (CvSolrCommonUtils.StringNullOrWhiteSpace(primaryKey) == false
                         && (src = latestSchema.getFieldOrNull(primaryKey.trim())) != null
                         && src.multiValued() == false ) {
                     CopyField p = new CopyField(primaryKey.trim(), "contentid");
                     p.isDestMultiValued = false;
                     copyFields.add(p);
                 }
            }
        }

        if (params.get("cv.strip.time") != null) {
            String removeTimePartFields = params.get("cv.strip.time");
            // A comma-separated list such as "created,modified"; a blank value disables truncation
            // by leaving the list null.
            this.removeTimePartFields = CvSolrCommonUtils.StringNullOrWhiteSpace(removeTimePartFields) ? null : StringUtils.split(removeTimePartFields, ",");
        }

        //get lookup instance
		try {
			String jsonLookupString =null;
			List<CvLookupRequestParams> lookupParams = new ArrayList<CvLookupRequestParams>();
			Gson gson = new Gson();
			jsonLookupString = params.get("lookupparams");

            // Explicit JSON in the lookupparams parameter is parsed into a list of
            // CvLookupRequestParams and takes precedence over the data source property.
            if(jsonLookupString!=null) {
                Type listType = new TypeToken<ArrayList<CvLookupRequestParams>>(){}.getType();
                lookupParams = gson.fromJson(jsonLookupString, listType);
            }

            if(lookupParams==null || lookupParams.size()==0) {
                // When no JSON was given, the data source's lookupparams property is used. It is
                // read as a list of LinkedTreeMap, the map type Gson builds for untyped JSON
                // objects.
                Object obj = ds != null ? ds.getProperty("lookupparams") : null;

                CvLookupRequestParams paramObj = null;
                if (obj != null) {
                    Iterator i = ((List)obj).iterator();
                    while (i.hasNext()) {
                        LinkedTreeMap<String, Object> tm = (LinkedTreeMap<String, Object>)i.next();

                        paramObj = new CvLookupRequestParams();

                        // Copies each map entry onto the bean through the setter of the property
                        // with the same name, skipping the read-only class property. A key missing
                        // from the map passes null to the setter.
                        for (PropertyDescriptor pd : Introspector.getBeanInfo(CvLookupRequestParams.class).getPropertyDescriptors()) {
                            if (pd.getWriteMethod() != null && !"class".equals(pd.getName()))
                                pd.getWriteMethod().invoke(paramObj, tm.get(pd.getName()));
                        }
                        lookupParams.add(paramObj);
                    }
                }
            }

            // Lookup only runs when it was enabled by the factory and at least one parameter set
            // exists. If the created processor reports no request parameters, lookupON is cleared
            // so processAdd skips it.
            if(lookupON==true && lookupParams!=null && lookupParams.size()>0) {
              updateProcessor = new CvLookupUpdateProcessor(request, lookupParams);
              if(updateProcessor==null || updateProcessor.getRequestParams()==null) {
                  log.debug("unable to create updateProcessor setting lookup to false");
                  lookupON=false;
              }
              else
                  log.debug("PopulateDataSourceProcessor created");
            }
        }
        catch(Exception e)
        {
            // Failures here affect only lookup setup; data source fields, copy rules and
            // truncation fields gathered above remain in effect.
            log.debug("caught exception while doing init for lookup: {}", StackTraceUtil.getBriefErrorDetail(e));
        }

        initialized = true;

    }

    public boolean isFileDS() {
        return isFileDS;
    }

    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {

       SolrInputDocument doc = cmd.getSolrInputDocument();

        try {

            if (initialized == false) {
                // Lazy setup on the first document, using the request and response captured by the
                // constructor.
                doInit(solrRequest, solrResponse);
            }

            if (!datasourceInfos.isEmpty()) {


                for (java.util.Map.Entry<String, String> entry : datasourceInfos.entrySet()) {

                    // Fills the field when it is absent, holds an empty string, or has no values.
                    // For example, data_source="" is replaced by the fm.ds id, while any non-empty
                    // value is kept.
                    if (doc.getField(entry.getKey()) == null || "".equals(doc.getField(entry.getKey()).getValue()) || doc.getField(entry.getKey()).getValues().isEmpty()) {
                        doc.setField(entry.getKey(), entry.getValue());
                    }
                }
            }

            //add metadata from CSV mappings
            String url = null;
            Object urlFieldVal = doc.getFieldValue(SID_IDENTIFIER_FIELD);
            //NOTE : Normally the url field wouldn't be an object since it is not multivalued.
            // But it's possible for the upstream indexer to pass this in as an atomic update object.
            //In  that case, the value we need will be present in the inner object with the key "add" or "set"
            if(urlFieldVal instanceof Map){
                for(Map.Entry<String,Object> entry : ((Map<String,Object>)urlFieldVal).entrySet()){
                    String key = entry.getKey();
                    if(key.equals("add") || key.equals("set")){
                        url = (String) entry.getValue();
                    }
                }

            }
            else{
                url = (String) urlFieldVal;
            }

            //If we can find the metadata, add it to the document.
            if(url!=null && csvMappings!=null){
                Map<String,String> sidMapping = csvMappings.getContent(url);
                if(sidMapping!=null && sidMapping.size() > 0){
                    Object existingFieldValue = null;
                    String valueFromMapping = null;
                    List<String> fieldValsList = null;
                    for(Map.Entry<String,String> entry : sidMapping.entrySet()){
                       String fieldNameFromMapping = entry.getKey();
                       valueFromMapping = entry.getValue();
                       // Blank CSV cells are skipped, leaving any existing document value
                       // untouched.
                       if(valueFromMapping==null || valueFromMapping.isEmpty()){
                           log.debug("Mapping for {} found, but doesn't contain the value for field {}", url, fieldNameFromMapping);
                           //Skip to the next non empty CSV mapping
                           continue;
                       }
                       //If the field has a value, that's ok, but we're replacing the exsting value with the one from the CSV.
                        if ( (existingFieldValue = doc.getFieldValue(fieldNameFromMapping)) != null){
                            log.debug("Field {} already contains value {} but replacing with {}", fieldNameFromMapping, existingFieldValue.toString(), valueFromMapping);
                        }
                        //Now that we allow multivalued fields, there's the possibility that the desired field value would contain multiple values.
                        //If this is the case, it needs to be separated by commas in the CSV.
                        fieldValsList = Arrays.asList(valueFromMapping.split(","));

                        // An existing "set" modifier gets its value swapped for the mapping's
                        // list. Any other modifier, such as "add" or "inc", leaves the field
                        // unchanged.
                        if(existingFieldValue instanceof Map){
                            //An existing "set" atomic update gets its value replaced with the one from the mapping.
                            if(((Map)existingFieldValue).containsKey("set")){
                                HashMap<String,Object> atomicSetForNewValue = new HashMap<>();
                                atomicSetForNewValue.put("set",fieldValsList);
                                doc.setField(fieldNameFromMapping, atomicSetForNewValue);
                            }
                            else{
                                //TODO: how should we handle multiValued fields that aleady have an atomic update field on them since we have no other option besides using set?
                                log.info("Incoming doc already contained an atomic update modifier for field {} which was not 'set'. Skipping modification to the field to prevent any conflict. url: {} ; Exisitng value: {}; Value from mapping: {}",
                                        fieldNameFromMapping, url, existingFieldValue.toString(), valueFromMapping);
                            }
                        }
                        else{
                            // A plain existing value, or none, is replaced outright by the list
                            // from the mapping.
                            doc.setField(fieldNameFromMapping, fieldValsList);
                        }
                    }
                }
                else{
                    log.debug("No mapping info found for {}", url);
                }
            }

            // Runs after the data source and CSV steps, so copies see values filled in by them.
            // getFieldValue returns only the first value of a multi-valued source.
            if (!copyFields.isEmpty()) {
                for (CopyField pair : copyFields) {
                    if (doc.containsKey(pair.source)) {
                        if (pair.isDestMultiValued)
                            doc.addField(pair.dest, doc.getFieldValue(pair.source));
                        else
                            doc.setField(pair.dest, doc.getFieldValue(pair.source));
                    }
                }
            }

            // The lookup processor modifies the document in place before date truncation and
            // forwarding.
            if (lookupON && updateProcessor != null) {
                updateProcessor.ProcessDocument(doc);
            }

            if (removeTimePartFields != null && removeTimePartFields.isEmpty() == false) {
                for (String str : removeTimePartFields) {
                    if (doc.containsKey(str)) {
                        // Only Date instances are truncated; values stored as strings are left as
                        // they are.
                        if (doc.getFieldValue(str) instanceof Date) {
                            doc.setField(str, StringUtils.truncateTimeFromDate((Date) doc.getFieldValue(str)));
                        }
                    }
                }

            }

            // DocumentType is parsed as an integer; a non-numeric value throws, which the catch
            // below logs. File and compressed-file types set IsFile=1 and IsFolder=0, folder types
            // the reverse, and neither flag overwrites a value already present.
            String docType = CvSolrUtil.getFieldValue(doc, "DocumentType");
            if (CommonUtils.StringNullOrWhiteSpace(docType) == false) {
                int docTypeInt = Integer.parseInt(docType);
                if (docTypeInt == IndexDocumentType.File.getEnumValue() || docTypeInt == IndexDocumentType.CompressedFile.getEnumValue()) {
                    if (!doc.containsKey("IsFile"))
                        doc.addField("IsFile", 1);
                    if (!doc.containsKey("IsFolder"))
                        doc.addField("IsFolder", 0);
                } else if (docTypeInt == IndexDocumentType.Folder.getEnumValue() || docTypeInt == IndexDocumentType.CompressedFolder.getEnumValue()) {
                    if (!doc.containsKey("IsFile"))
                        doc.addField("IsFile", 0);
                    if (!doc.containsKey("IsFolder"))
                        doc.addField("IsFolder", 1);
                }
            }
        }
        catch(Exception e)
        {
          log.debug("exception while processing document : {}", StackTraceUtil.getBriefErrorDetail(e));
        }

      // Always reached after the try block, so documents continue down the chain even when
      // enrichment fails.
      super.processAdd(cmd);
    }

    public void setFileDS(boolean isFileDS) {
        this.isFileDS = isFileDS;
    }
}
