/*
 * Builds one crawler controller for each data-source type once, when Guice constructs this
 * singleton, and stores it under the type's enum name. Each register call asks the injector for an
 * instance and stores it only if construction succeeds. The map is written only during
 * construction. Afterwards, get, getControllers and abortAllJobs only read it, in registration
 * order.
 */
package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.csv.CSVCrawlerController;
import com.telnerex.app.business.crawl.dih.DIHCrawlerController;
import com.telnerex.app.business.crawl.dih.eloqua.EloquaDIHCrawlerController;
import com.telnerex.app.business.crawl.dih.salesforce.SFDIHCrawlerController;
import com.telnerex.app.business.crawl.exe.ExeCrawlerController;
import com.telnerex.app.business.crawl.fs.FSCrawlerController;
import com.telnerex.app.business.crawl.http.HttpCrawlerController;
import com.telnerex.app.business.crawl.ldap.LdapCrawlerController;
import com.telnerex.app.business.crawl.nocrawl.blank.EmptyCrawlerController;
import com.telnerex.app.business.crawl.nocrawl.blank.EmptyCrawlerControllerDBAnalysis;
import com.telnerex.app.business.crawl.nocrawl.blank.EmptyCrawlerControllerEmail;
import com.telnerex.app.business.crawl.nocrawl.blank.EmptyCrawlerControllerOneDrive;
import com.telnerex.app.business.crawl.nocrawl.blank.EmptyCrawlerControllerSharePoint;
import com.telnerex.app.business.crawl.nocrawl.nas.NASCrawlerController;
import com.telnerex.app.business.crawl.nutch.WebCrawlerController;
import com.telnerex.crawl.camel.facebook.FacebookCrawlerController;
import com.telnerex.crawl.camel.twitter.TwitterCrawlerController;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The crawler controller of each data-source type, keyed by the type name (which is also the
 * crawler type of its data sources). The registry creates all controllers itself through Guice,
 * so that their injected fields are set. A controller that fails to build is logged and left
 * out; get() then returns null for its type.
 */
@Singleton
public class CrawlerControllerRegistry {

    private static final Logger log = LoggerFactory.getLogger(CrawlerControllerRegistry.class);

    /**
     * LinkedHashMap keeps the order of the register calls, and getControllers and abortAllJobs
     * follow that order. Registering the same type twice would replace the earlier controller but
     * keep its original position.
     */
    private final Map<String, CrawlerController> controllers = new LinkedHashMap<String, CrawlerController>();

    /**
     * Guice can inject its own Injector. Each controller is built here rather than injected as a
     * parameter, so one failing controller does not prevent the registry from being built.
     */
    @Inject
    public CrawlerControllerRegistry(Injector injector) {
        // The order of these calls is the abort order. For example, the csv controller's jobs are
        // aborted before the jdbc controller's.
        register(injector, DataSource.Type.csv, CSVCrawlerController.class);
        register(injector, DataSource.Type.jdbc, DIHCrawlerController.class);
        register(injector, DataSource.Type.eloqua, EloquaDIHCrawlerController.class);
        register(injector, DataSource.Type.salesforce, SFDIHCrawlerController.class);
        register(injector, DataSource.Type.exe, ExeCrawlerController.class);
        register(injector, DataSource.Type.file, FSCrawlerController.class);
        register(injector, DataSource.Type.http, HttpCrawlerController.class);
        register(injector, DataSource.Type.ldap, LdapCrawlerController.class);
        register(injector, DataSource.Type.web, WebCrawlerController.class);
        register(injector, DataSource.Type.nas, NASCrawlerController.class);
        register(injector, DataSource.Type.blank, EmptyCrawlerController.class);
        register(injector, DataSource.Type.dbanalysis, EmptyCrawlerControllerDBAnalysis.class);
        register(injector, DataSource.Type.email, EmptyCrawlerControllerEmail.class);
        register(injector, DataSource.Type.onedrive, EmptyCrawlerControllerOneDrive.class);
        register(injector, DataSource.Type.sharepoint, EmptyCrawlerControllerSharePoint.class);
        register(injector, DataSource.Type.twitter, TwitterCrawlerController.class);
        register(injector, DataSource.Type.facebook, FacebookCrawlerController.class);
    }

    private void register(Injector injector, DataSource.Type type, Class<? extends CrawlerController> cls) {
        try {
            // The key is type.name(), so get("jdbc") returns the DIHCrawlerController. The put
            // runs only after getInstance returns, so a failed build leaves no entry and no log
            // line saying it was registered.
            controllers.put(type.name(), injector.getInstance(cls));
            log.info("Registered crawler controller {} for type {}", cls.getSimpleName(), type.name());
        } catch (RuntimeException | LinkageError e) {
            log.error("Crawler controller " + cls.getName() + " for type " + type.name() + " could not be created", e);
        }
    }

    /**
     * The controller of the crawler type, or null when the type has none.
     */
    public CrawlerController get(String type) {
        return type == null ? null : controllers.get(type);
    }

    public Map<String, CrawlerController> getControllers() {
        // This is a read-only view, not a copy: callers see the live map, and any attempt to
        // modify it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(controllers);
    }

    /**
     * Aborts the active jobs of every controller. A failing controller does not stop the others;
     * the first failure is thrown at the end.
     */
    public void abortAllJobs() throws Exception {
        // Only the first failure is kept; later ones are only logged. For example, if the second
        // and fifth controllers fail, every controller is still tried and the second one's
        // exception is thrown.
        Exception first = null;
        for (CrawlerController cc : controllers.values()) {
            try {
                cc.abortAllJobs();
            } catch (Exception e) {
                log.warn("Abort of the jobs of " + cc.getClass().getSimpleName() + " failed", e);
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            // The exception is rethrown only after the loop, so every controller gets an abort
            // call first.
            throw first;
        }
    }
}
