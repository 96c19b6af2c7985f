/*
 * Extends the base Guice servlet configuration with two modules: one for servlet routing and one
 * for business bindings. During additional initialization it also sets a JVM-wide system property
 * and logs the configured home and path constants at debug level.
 */
package com.telnerex.app.common;

import com.telnerex.common.CvSolrConstants;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.google.inject.Module;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvSeaGuiceServletConfig extends CvGuiceServletConfig
{

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    /**
     * Builds a new list on every call, with the servlet module first and the business-binding
     * module second.
     */
    protected List<Module> getApplicationModules()
    {
        List<Module> moduleList = new ArrayList<Module>();
        moduleList.add(new CvServletModule());
        moduleList.add(new CvModule());
        return moduleList;
    }

    @Override
    protected void initializeAdditionalConfig()
    {
        // The superclass initialization runs first, so its setup is complete before the extension
        // property is set and the paths are logged.
        super.initializeAdditionalConfig();
        // System.setProperty is global to the JVM, so every component in the same process sees
        // this flag as "true" after initialization.
        System.setProperty("cv.solr.extension","true");
        // These lines only report the constant values and have no effect unless debug logging is
        // enabled for this class.
        log.debug("Home Directory      : " + CvSolrConstants.CV_HOME);
        log.debug("Application Home    : " + CvSolrConstants.CV_APP_HOME);
        log.debug("Data Home           : " + CvSolrConstants.CV_DATA_HOME);
        log.debug("Config Home         : " + CvSolrConstants.CV_CONF_HOME);
        log.debug("Solr Data Home      : " + CvSolrConstants.CV_SOLR_DATA_HOME);
        log.debug("Analytics Data Home : " + CvSolrConstants.CV_ANALYTICS_SOLR_BASEDIR);
        log.debug("Sea Webclient       : " + CvSolrConstants.CV_WEBCLIENT_WAR);
        log.debug("Solr Web Home       : " + CvSolrConstants.CV_SOLR_ROOT);
        log.debug("Solr Home           : " + CvSolrConstants.CV_SOLR_HOME);
        log.debug("Log File Path       : " + CvSolrConstants.CV_LOG_PATH);
        log.debug("Template Path       : " + CvSolrConstants.CV_ORIG_FILE_PATH);
    }

}
