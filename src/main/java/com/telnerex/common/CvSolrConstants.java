package com.telnerex.common;

import com.telnerex.common.util.TryParse;

import java.io.File;

/**
 * Install paths, read from system properties once, when this interface initializes. The four
 * roots come from cvHome (default: user.dir), cvAppHome (CV_HOME/app), cvDataHome
 * (CV_HOME/data) and cvConfHome (CV_HOME/conf); the others are built from them. None ends with
 * a separator.
 */
public interface CvSolrConstants {

    String CV_HOME = System.getProperty("cvHome", System.getProperty("user.dir"));
    String CV_APP_HOME = System.getProperty("cvAppHome", CV_HOME + File.separator + "app");
    String CV_DATA_HOME = System.getProperty("cvDataHome", CV_HOME + File.separator + "data");
    String CV_CONF_HOME = System.getProperty("cvConfHome", CV_HOME + File.separator + "conf");

    String CV_WEBCLIENT_WAR = System.getProperty("cvWebClientWar",
            CV_HOME + File.separator + "webapps" + File.separator + "client");
    String CV_SOLR_ROOT = System.getProperty("cvSolrRoot",
            CV_HOME + File.separator + "webapps" + File.separator + "server");
    String CV_ORIG_FILE_PATH = System.getProperty("cvOrigPath", CV_APP_HOME + File.separator + "template");
    String CV_LOG_PATH = System.getProperty("cvLogPath", CV_DATA_HOME + File.separator + "Logs");
    String CV_FS_CRAWLER_LOG_FOLDER = CV_LOG_PATH + File.separator + "fs";

    String CV_SOLR_HOME = CV_CONF_HOME + File.separator + "solr";
    String CV_SOLR_CONF_LIB_HOME = CV_SOLR_HOME + File.separator + "lib";
    String CV_SOLR_DATA_HOME = CV_DATA_HOME + File.separator + "solr";
    /**
     * Base of the cores' data directories (<base>/<core>).
     */
    String CV_ANALYTICS_SOLR_BASEDIR = CV_SOLR_DATA_HOME + File.separator + "core";
    /**
     * Staging area of analytics exports; sysprop cvAnalyticsStaging, default CV_DATA_HOME/staging.
     */
    String CV_ANALYTICS_STAGING = System.getProperty("cvAnalyticsStaging", CV_DATA_HOME + File.separator + "staging");

    String CV_SHARED_LIB_HOME = CV_APP_HOME + File.separator + "sharedLib";
    String CV_PS_TOOLS = CV_APP_HOME + File.separator + "ThirdParty" + File.separator + "PsTools";
    String CV_CUSTOM_CRAWLERS = CV_APP_HOME + File.separator + "Crawlers";

    String FILESYSTEM_DATA_HOME = CV_DATA_HOME + File.separator + "fs";
    String UPLOAD_DATA_HOME = CV_DATA_HOME + File.separator + "uploadfiles";
    String CSV_EXTRACT_DATA_HOME = CV_DATA_HOME + File.separator + "csv" + File.separator + "extract";

    /**
     * Reads the system property on each call; unset or not "true"/"false" gives defaultVal.
     */
    static Boolean GetBoolProperty(String key, Boolean defaultVal) {
        return TryParse.bool(System.getProperty(key), defaultVal);
    }
}
