/*
 * Writes the crawler config file (config.ini) for one FSDataSource and creates its stop file.
 * UpdateIniFile ensures the job folder and file exist and deletes any stop file. It then loads the
 * existing file with ini4j, gets or creates each section, probes the cvextract endpoint, fills
 * each section from data-source properties or defaults, and stores the file in place. Every value
 * goes through updateProperty, so an entry of the same name in the ignore_overwrite section
 * replaces the computed value. CreateStopFile creates the stop file at the path that UpdateIniFile
 * deletes, so rewriting the config clears a pending stop.
 */
package com.telnerex.app.business.crawl.fs;

import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.utils.FileOperation;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSIniFile {

    /**
     * Section headers exactly as they appear in the config file. Log_Files and Search_Engine are
     * mixed case.
     */
    public static class SectionName {
        public static final String FSCRAWLER_OPTIONS = "fscrawler_options";
        public static final String IGNORE_OVERWRITE = "ignore_overwrite";
        public static final String SCHEMA_FIELDS = "schema_fields";
        public static final String LOG_FILES = "Log_Files";
        public static final String SEARCH_ENGINE = "Search_Engine";
        public static final String URL_PARAM = "url_params";
    }

    private static final Logger log = LoggerFactory.getLogger(FSIniFile.class);

    /**
     * A false result from createFileIfNotExists raises CvException 362 naming the path. Any other
     * exception reaches the caller unchanged.
     */
    public static void CreateStopFile(FSDataSource ds) throws Exception {
        try {
            String stopfile = ds.getStopFilePath();
            if (!FileOperation.createFileIfNotExists(stopfile)) {
                throw new CvException(362,
                        "Failed to create stop file at " + stopfile);
            }
            log.info("Stop file " + stopfile + " created successfully");
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Parses the caconfig property as a JSON array of task objects and returns the arguments array
     * of the EntityExtractionFields task; if several tasks match, the last one wins. For example,
     * [{"task":"EntityExtractionFields","arguments":["content","title"]}] returns
     * ["content","title"]. Malformed JSON or a missing task field is logged at debug level, and
     * the method returns what was found so far, or null.
     */
    private static JsonArray resolveEntitiesToExtract(Map<String, Object> properties) {

        JsonParser parser = new JsonParser();
        JsonArray entityExtractionFields = null;
        try {
            JsonArray caConfigList = parser.parse(properties.get("caconfig").toString()).getAsJsonArray();

            if (caConfigList == null) {
                log.error("CAConfig not supplied");
                return null;
            }

            for (JsonElement taskConfig : caConfigList) {
                // An element that is not an object throws here, and the catch ends the scan.
                JsonObject taskObject = (JsonObject) taskConfig;
                String taskName = taskObject.get("task").getAsString();
                JsonElement obj = taskObject.get("arguments");
                if (taskName.equals("EntityExtractionFields") && obj != null && obj.isJsonArray()) {
                    entityExtractionFields = obj.getAsJsonArray();
                }
            }
        } catch (Exception e) {
            log.debug("exception resilving entities in fsini : {}", StackTraceUtil.getBriefErrorDetail(e));
        }

        return entityExtractionFields;
    }

    /**
     * Callers get exceptions from ini4j, the encoding and the file writes. A folder or file that
     * cannot be created only logs an error and writes nothing.
     */
    public static void UpdateIniFile(FSDataSource ds) throws Exception {
        try {
            String parentFolder = ds.getFSDataHomeFolder();
            String filePath = ds.getIniPath();
            // The check short-circuits: the file is not attempted if the folder cannot be created.
            if (FileOperation.createDirectoryIfNotExists(parentFolder)
                    && FileOperation.createFileIfNotExists(filePath)) {
                // clean any existing stop file
                FileOperation.DeleteFile(ds.getStopFilePath());

                // The cast is unchecked. A map whose values are not strings fails only later, when
                // the values are read.
                @SuppressWarnings("unchecked")
                Map<String, String> literalMap = (Map<String, String>) ds.getProperty("literalproperties");

                // Loads the existing content, so keys and sections not rewritten below, including
                // ignore_overwrite, stay in the stored file.
                Wini iniConfig = new Wini(new File(filePath));

                // Getting or creating all sections
                Profile.Section fscrawlersection = iniConfig.get(SectionName.FSCRAWLER_OPTIONS);
                if (fscrawlersection == null) {
                    fscrawlersection = iniConfig.add(SectionName.FSCRAWLER_OPTIONS);
                }

                // This method only reads ignore_overwrite. Its entries override the computed
                // values in every updateProperty call that follows.
                Profile.Section ignoreOverWriteSection = iniConfig.get(SectionName.IGNORE_OVERWRITE);
                if (ignoreOverWriteSection == null) {
                    ignoreOverWriteSection = iniConfig.add(SectionName.IGNORE_OVERWRITE);
                }

                // Check for cvextract
                try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                    String url = CommonUtils.getSolrUrl() + "/" + ds.getCollection() + "/update/cvextract?isPing=true";
                    HttpPost httppost = new HttpPost(url);
                    HttpResponse response = httpclient.execute(httppost);

                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        // cvextract is avaialbe, lets use it
                        updateProperty(fscrawlersection, "use_cvextract", "true",
                                ignoreOverWriteSection);
                    } else {
                        updateProperty(fscrawlersection, "use_cvextract", "false",
                                ignoreOverWriteSection);
                    }

                } catch (Exception e) {
                    // ignore
                }

                // Updating fscrawler_options section
                updateProperty(fscrawlersection, FSDataSource.JOB_RESULT_DIR, ds.getFSDataHomeFolder(),
                        ignoreOverWriteSection);
                // Missing directory paths and filters are written as empty values, not left out.
                updateProperty(fscrawlersection, FSDataSource.INCLUDEDIRECTORIESPATH,
                        ds.getString(FSDataSource.INCLUDEDIRECTORIESPATH, ""),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.INCLUDEFILTERS,
                        ds.getString(FSDataSource.INCLUDEFILTERS, ""),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.EXCLUDEFILTERS,
                        ds.getString(FSDataSource.EXCLUDEFILTERS, ""),
                        ignoreOverWriteSection);
                // Size limits fall back to 0 and the 50 MB default when the data source has no
                // value.
                updateProperty(fscrawlersection, FSDataSource.MINUMUMDOCUMENTSIZE,
                        ds.getString(FSDataSource.MINUMUMDOCUMENTSIZE, FSDataSource.DEFAULT_MINUMUMDOCUMENTSIZE),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.MAXIMUMDOCUMENTSIZE,
                        ds.getString(FSDataSource.MAXIMUMDOCUMENTSIZE, FSDataSource.DEFAULT_MAXIMUMDOCUMENTSIZE),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.MAXINDEXINGTHREADS,
                        ds.getString(FSDataSource.MAXINDEXINGTHREADS, FSDataSource.DEFAULT_MAXINDEXINGTHREADS),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.MAXIMUMSCANTHREADS,
                        ds.getString(FSDataSource.MAXIMUMSCANTHREADS, FSDataSource.DEFAULT_MAXIMUMSCANTHREADS),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.CLIENTID,
                        ds.getString(FSDataSource.CLIENTID, FSDataSource.DEFAULT_CLIENTID),
                        ignoreOverWriteSection);
                // job id, for backward compatible, by default, id
                updateProperty(fscrawlersection, FSDataSource.JOBID,
                        String.valueOf(ds.getLong(FSDataSource.JOBID, ds.getId().longValue())),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, FSDataSource.RETAINALLVERSIONS,
                        ds.getString(FSDataSource.RETAINALLVERSIONS, FSDataSource.DEFAULT_RETAINALLVERSIONS),
                        ignoreOverWriteSection);

                // contentFieldPresent can only become true while content analysis is enabled.
                boolean isCAEnabled = false;
                boolean contentFieldPresent = false;
                Object isCAEnabledObject = ds.getProperty("iscaenabled");
                if (isCAEnabledObject != null) {
                    // Passes false as the fallback argument, so the flag stays off unless the
                    // property parses as true.
                    isCAEnabled = TryParse.bool(isCAEnabledObject.toString(), false);
                }
                if (isCAEnabled) {
                    JsonArray arrJson = resolveEntitiesToExtract(ds.getProperties());
                    if (arrJson != null && arrJson.size() > 0) {
                        for (JsonElement elem : arrJson) {
                            if (elem.getAsString().equals("content")) {
                                contentFieldPresent = true;
                            }
                        }
                    }
                }
                // Example: pushonlymetadata "true", iscaenabled "true" and extraction fields
                // ["content"] write "false". With fields ["title"], the requested "true" is
                // written. An ignore_overwrite entry still takes precedence in both cases.
                if (("true".equals(ds.getString(FSDataSource.PUSHONLYMETADATA, FSDataSource.DEFAULT_PUSHONLYMETADATA)) && isCAEnabled) && contentFieldPresent) {
                    updateProperty(fscrawlersection, FSDataSource.PUSHONLYMETADATA, FSDataSource.DEFAULT_PUSHONLYMETADATA,
                            ignoreOverWriteSection);
                } else {
                    updateProperty(fscrawlersection, FSDataSource.PUSHONLYMETADATA,
                            ds.getString(FSDataSource.PUSHONLYMETADATA, FSDataSource.DEFAULT_PUSHONLYMETADATA),
                            ignoreOverWriteSection);
                }

                updateProperty(fscrawlersection, FSDataSource.DOINCREMENTALSCAN,
                        ds.getString(FSDataSource.DOINCREMENTALSCAN, FSDataSource.DEFAULT_DOINCREMENTALSCAN),
                        ignoreOverWriteSection);
                // Both the username and the password are written Base64-encoded, so whatever reads
                // the file must decode them. A blank username encodes to an empty string.
                updateProperty(fscrawlersection, "username", CvSolrCommonUtils.Base64Encode(ds.getString("username", "")),
                        ignoreOverWriteSection);
                updateProperty(fscrawlersection, "password", CvSolrCommonUtils.Base64Encode(ds.getDecrytedPassword()),
                        ignoreOverWriteSection);

                // Updating Search_Engine section
                Profile.Section searchengine = iniConfig.get(SectionName.SEARCH_ENGINE);
                if (searchengine == null) {
                    searchengine = iniConfig.add(SectionName.SEARCH_ENGINE);
                }
                // These keys match the values of the SEARCHENGINE* constants in FSDataSource.
                updateProperty(searchengine, "searchenginecore", ds.getCollection(),
                        ignoreOverWriteSection);
                // Uses the local IP and port from CrawlerUtils, not the URL used for the cvextract
                // probe.
                updateProperty(searchengine, "searchengineip", CrawlerUtils.getlocalIP(), ignoreOverWriteSection);
                updateProperty(searchengine, "searchengineport", CrawlerUtils.getPort(), ignoreOverWriteSection);

                // Updating Log_Files section
                Profile.Section logsection = iniConfig.get(SectionName.LOG_FILES);
                if (logsection == null) {
                    logsection = iniConfig.add(SectionName.LOG_FILES);
                }
                updateProperty(logsection, FSDataSource.DEBUG_LEVEL,
                        ds.getString(FSDataSource.DEBUG_LEVEL, FSDataSource.DEFAULT_LOGLEVEL), ignoreOverWriteSection);
                String logFolder = ds.getLogFileFolder();
                // The return value is ignored, so the folder path is written even if creation
                // failed.
                FileOperation.createDirectoryIfNotExists(logFolder);
                updateProperty(logsection, FSDataSource.LOG_DIR_PATH, logFolder, ignoreOverWriteSection);
                // The log size and backup count always come from the defaults unless
                // ignore_overwrite sets them.
                updateProperty(logsection, FSDataSource.MAX_LOG_FILE_SIZE, FSDataSource.DEFAULT_MAX_LOG_FILE_SIZE,
                        ignoreOverWriteSection);
                updateProperty(logsection, FSDataSource.MAX_LOG_FILE_BACKUPS, FSDataSource.DEFAULT_MAX_LOG_FILE_BACKUPS,
                        ignoreOverWriteSection);

                // Updating Schema_fields section
                Profile.Section schemasection = iniConfig.get(SectionName.SCHEMA_FIELDS);
                if (schemasection == null) {
                    schemasection = iniConfig.add(SectionName.SCHEMA_FIELDS);
                }
                updateProperty(schemasection, "data_source_name", ds.getDisplayName(), ignoreOverWriteSection);
                updateProperty(schemasection, "data_source_type", ds.getCrawlerType(), ignoreOverWriteSection);
                updateProperty(schemasection, "data_source", String.valueOf(ds.getId()), ignoreOverWriteSection);
                // Written after the other schema keys, any of which a literal entry below can
                // replace.
                updateProperty(schemasection, "sea_push_counter", String.valueOf(ds.getSeaPushCounter()),
                        ignoreOverWriteSection);

                // Updating literal field names
                if (literalMap != null) {
                    for (String key : literalMap.keySet()) {
                        if (!CommonUtils.StringNullOrWhiteSpace(literalMap.get(key))) {
                            updateProperty(schemasection, key, literalMap.get(key), ignoreOverWriteSection);
                        }
                    }
                }
                // url_params section
                Profile.Section urlParamSection = iniConfig.get(SectionName.URL_PARAM);
                if (urlParamSection == null) {
                    urlParamSection = iniConfig.add(SectionName.URL_PARAM);
                }
                // Encoded as UTF-8, so "a=1&b=2" becomes "a%3D1%26b%3D2". When there are no lookup
                // params, any lookupparams value already in the file remains.
                if(ds.getLookupParamString() != null) {
                    updateProperty(urlParamSection, "lookupparams",
                            URLEncoder.encode(ds.getLookupParamString(), "UTF-8"), ignoreOverWriteSection);
                }
                // Written on every run from the data-source id.
                updateProperty(urlParamSection, "fm.ds", ds.getId().toString(), ignoreOverWriteSection);
                // Writes back to the file Wini loaded in the constructor.
                iniConfig.store();

                log.error("Config saved. Path {}", filePath);
            } else {
                log.error("Failed creating folder/file. Path {}", filePath);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Update section with property if value present in ignoreOverWriteSection
     * for property name
     * 
     * @param currentsection the current section
     * @param propertyName   property name in current section
     * @param propertyValue  the default property value
     * @param    ignoreOverWriteSection users can override the propery value by
     *                                putting it in this section
     */
    public static void updateProperty(Profile.Section currentsection, String propertyName,
                                      String propertyValue, Profile.Section ignoreOverWriteSection) {
        // Matches by key name only, not by section. An ignore_overwrite entry maxscanthreads=2
        // sets fscrawler_options.maxscanthreads to 2, and a searchengineport entry would override
        // the Search_Engine value the same way.
        if (ignoreOverWriteSection.containsKey(propertyName)) {
            // the key is in ignoreOverWriteSection
            currentsection.put(propertyName, ignoreOverWriteSection.get(propertyName));
        } else {
            currentsection.put(propertyName, propertyValue);
        }
    }
}
