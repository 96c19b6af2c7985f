/*
 * Describes one file-system crawl source and derives where its job files live on disk. The job
 * folder sits under the file-system data home and is named by getJobNameKey. The config file and
 * the stop file both sit in that folder. The string constants are property names and default
 * values: FSIniFile reads them from the data source with getString and writes them into the
 * crawler config under the same names.
 */
package com.telnerex.app.business.crawl.fs;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.CvSolrCommonUtils;

import java.io.File;
import java.nio.file.Paths;

public class FSDataSource extends DataSource {

    private static final long serialVersionUID = 1L;

    /**
     * Each key below is used twice, as the data-source property name and as the config key, so
     * renaming one value changes both the lookup and the written file.
     */
    public static final String JOB_RESULT_DIR = "jobresultdir";

    public static final String INCLUDEDIRECTORIESPATH = "includedirectoriespath";

    public static final String MAXINDEXINGTHREADS = "maxindexingthreads";

    public static final String CLIENTID = "clientid";

    public static final String JOBID = "jobid";

    public static final String RETAINALLVERSIONS = "retainallversions";

    public static final String DOINCREMENTALSCAN = "doincrementalscan";

    public static final String PUSHONLYMETADATA = "pushonlymetadata";

    public static final String INCLUDEFILTERS = "includefilters";

    public static final String EXCLUDEFILTERS = "excludefilters";

    public static final String MINUMUMDOCUMENTSIZE = "minumumdocumentsize";

    public static final String MAXIMUMDOCUMENTSIZE = "maximumdocumentsize";

    /**
     * Only the string value matters for lookups, and it is shorter than the constant name.
     */
    public static final String MAXIMUMSCANTHREADS = "maxscanthreads";

    public static final String SEARCHENGINECORE = "searchenginecore";

    public static final String SEARCHENGINEPORT = "searchengineport";

    public static final String SEARCHENGINEIP = "searchengineip";

    public static final String DEBUG_LEVEL = "debuglevel";

    public static final String LOG_DIR_PATH = "dirpath";

    public static final String MAX_LOG_FILE_BACKUPS = "maxlogfilebackups";

    public static final String MAX_LOG_FILE_SIZE = "maxlogfilesize";

    public static final String DEFAULT_APPTYPE = "Windows";

    public static final String DEFAULT_LOGLEVEL = "ERROR";

    /**
     * Defaults are kept as strings because they are written into the config file as text. The two
     * log-file defaults are always written as they are and are not read from the data source.
     */
    public static final String DEFAULT_MAX_LOG_FILE_BACKUPS = "10";

    public static final String DEFAULT_MAX_LOG_FILE_SIZE = "10";

    public static final String DEFAULT_MAXINDEXINGTHREADS = "10";

    public static final String DEFAULT_MAXIMUMSCANTHREADS = "5";

    public static final String DEFAULT_CLIENTID = "0";

    public static final String DEFAULT_RETAINALLVERSIONS = "false";

    public static final String DEFAULT_DOINCREMENTALSCAN = "false";

    public static final String DEFAULT_PUSHONLYMETADATA = "false";

    public static final String DEFAULT_MINUMUMDOCUMENTSIZE = "0";

    public static final String DEFAULT_MAXIMUMDOCUMENTSIZE = "52428800"; // 50
                                                                         // *
                                                                         // 1024
                                                                         // *
                                                                         // 1024

    public static final String FS_CONFIG_FILE_NAME = "config.ini";

    /**
     * Appended to the data-source id, so the stop file for id 42 is named 42_stop.txt.
     */
    public static final String STOP_FILE_NAME_SUFFIX = "_stop.txt";

    /**
     * Sets no type, crawler type or push counter, unlike the public constructor.
     */
    FSDataSource() {
    }

    public FSDataSource(String crawlerType, String collection) {
        super(DataSource.Type.file.toString(), crawlerType, collection);
        // Starts the push counter at 1. FSIniFile writes the value returned by getSeaPushCounter
        // into the schema_fields section.
        setProperty("sea_push_counter", 1);
    }

    public String getFSDataHomeFolder() {
        // Every job-specific file (config.ini and the stop file) is resolved against this folder,
        // so changing the job key moves all of them.
        return Paths.get(CvSolrConstants.FILESYSTEM_DATA_HOME, getJobNameKey()).toString();
    }

    public String getIniPath() {
        return Paths.get(getFSDataHomeFolder(), FS_CONFIG_FILE_NAME).toString();
    }

    @Override
    public String getJobNameKey() {
        // Requires a non-null id, otherwise toString throws.
        String dsId = this.getId().toString();
        String dsName = this.getDisplayName();
        // A blank or null name becomes empty, leaving a trailing underscore: id 7 with name "My
        // Share" gives fs_7_My-Share, and id 7 with no name gives fs_7_. Only the space character
        // is replaced.
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsName)) {
            dsName = "";
        } else {
            dsName = dsName.replace(' ', '-');
        }
        return String.format("fs_%s_%s", dsId, dsName);
    }

    public String getLogFileFolder() {
        return CvSolrConstants.CV_FS_CRAWLER_LOG_FOLDER;
    }

    public String getStopFilePath() {
        // Gives the same location as joining getFSDataHomeFolder with "<id>_stop.txt".
        return (getFSDataHomeFolder() + File.separator + this.getId().toString() + STOP_FILE_NAME_SUFFIX);
    }
}
