package com.telnerex.solr.servlet;

import com.telnerex.common.CvSolrConstants;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.servlet.GuiceServletContextListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web-app listener that builds the one Guice injector of the node. Before the injector exists it
 * sets the system properties Solr reads and copies the Solr home and core templates shipped in
 * the web app (WEB-INF/cvhome) into CV_HOME when they are not there yet.
 */
public abstract class CvGuiceServletConfig extends GuiceServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /** Shipped Solr home (solr.xml, configsets, cores), copied to CV_SOLR_HOME. */
    public static final String SHIPPED_SOLR_HOME = "/WEB-INF/cvhome/solr/";

    /** Shipped core templates, copied to CV_ORIG_FILE_PATH. */
    public static final String SHIPPED_TEMPLATES = "/WEB-INF/cvhome/template/";

    private static volatile Injector injector;

    private ServletContext servletContext;

    /**
     * Returns the instance the injector gives for the type, or null while there is no injector.
     */
    public static <T> T getInstance(Class<T> type) {
        Injector current = injector;
        return current == null ? null : current.getInstance(type);
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        servletContext = servletContextEvent.getServletContext();
        super.contextInitialized(servletContextEvent);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        super.contextDestroyed(servletContextEvent);
        injector = null;
    }

    /**
     * Stage.DEVELOPMENT keeps singletons lazy: nothing that needs the core container is built
     * before Solr's dispatch filter has created it.
     */
    @Override
    protected Injector getInjector() {
        initializeAdditionalConfig();
        injector = Guice.createInjector(Stage.DEVELOPMENT, getApplicationModules());
        return injector;
    }

    /** Modules of the application; the servlet module among them extends CvSolrServletModule. */
    protected abstract List<Module> getApplicationModules();

    /**
     * Sets the Solr system properties (unless already set) and installs the shipped Solr home and
     * templates.
     */
    protected void initializeAdditionalConfig() {
        setDefaultProperty("solr.solr.home", CvSolrConstants.CV_SOLR_HOME);
        setDefaultProperty("cv.solr.cores.baseDataDir",
                CvSolrConstants.CV_DATA_HOME + File.separator + "solr" + File.separator + "core");
        setDefaultProperty("solr.allowPaths", CvSolrConstants.CV_HOME);
        installShipped(SHIPPED_SOLR_HOME, Paths.get(CvSolrConstants.CV_SOLR_HOME));
        installShipped(SHIPPED_TEMPLATES, Paths.get(CvSolrConstants.CV_ORIG_FILE_PATH));
    }

    private static void setDefaultProperty(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
        log.info("{} = {}", key, System.getProperty(key));
    }

    /**
     * Copies a shipped web-app folder to target when target does not exist. An existing target is
     * left alone, so cores created, edited or deleted at run time stay as they are.
     */
    private void installShipped(String resourceDir, Path target) {
        if (servletContext == null || Files.exists(target)) {
            return;
        }
        try {
            copyResources(resourceDir, resourceDir, target);
            log.info("Installed {} into {}", resourceDir, target);
        } catch (IOException e) {
            throw new IllegalStateException("Could not install " + resourceDir + " into " + target, e);
        }
    }

    private void copyResources(String root, String dir, Path target) throws IOException {
        Set<String> paths = servletContext.getResourcePaths(dir);
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            Path dest = target.resolve(path.substring(root.length()));
            if (path.endsWith("/")) {
                Files.createDirectories(dest);
                copyResources(root, path, target);
            } else {
                Files.createDirectories(dest.getParent());
                try (InputStream in = servletContext.getResourceAsStream(path)) {
                    Files.copy(in, dest);
                }
            }
        }
    }
}
