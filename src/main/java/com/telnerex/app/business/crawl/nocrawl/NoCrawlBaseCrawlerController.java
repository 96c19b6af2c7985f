/*
 * Base controller for data source types that have no crawl job. Defining, starting and stopping a
 * job throw a CvException, while abortJob, reset and resetAll do nothing and CustomModification
 * returns true. The constructor stores the core container and collection manager, then asks the
 * subclass for its DataSourceFactory through createDataSourceFactory and keeps it for
 * getDataSourceFactory. Validation is handed to the subclass through SubClassValidate, and
 * Validate turns anything it throws into a list of ErrorObj instead of letting it propagate.
 */
package com.telnerex.app.business.crawl.nocrawl;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NoCrawlBaseCrawlerController extends CrawlerController {
    private static transient Logger log = LoggerFactory.getLogger(NoCrawlBaseCrawlerController.class);
    
    /**
     * Set once in the constructor from createDataSourceFactory and only read afterwards, by
     * getDataSourceFactory.
     */
    private DataSourceFactory dsFactory;
    
    protected CvCoreContainer cores;
    protected CollectionManager cm; 
    
    @Inject
    public NoCrawlBaseCrawlerController(final CvCoreContainer cores, final CollectionManager cm) {
        this.cm = cm;
        this.cores = cores;
        // createDataSourceFactory is called from this constructor, so it runs before any subclass
        // constructor body or field initializer; overrides must build the factory only from what
        // is at hand, as the shown ones do by passing this. cores and cm are assigned first, so
        // they are already set when the override runs.
        this.dsFactory = createDataSourceFactory();
        
    }
    
    @Override
    public void abortJob(CrawlId crawlId) throws Exception {
    }
    
    /**
     * Called exactly once, during construction; whatever it returns, including null, is what
     * getDataSourceFactory hands out for the life of the controller.
     */
    protected abstract DataSourceFactory createDataSourceFactory();

    @Override
    public boolean CustomModification(DataSource ds, String type, CrawlerManager cm, OperationType operation) throws Exception {
        return true;
    }
    
    @Override
    public CrawlId defineJob(DataSource dataSource) throws Exception {
        throw new CvException(17, "Cannot define job for nocrawl type datasource");
    }

    @Override
    public DataSourceFactory getDataSourceFactory() {
        return this.dsFactory;
    }

    @Override
    public void reset(String collection, DataSourceId dsId) throws Exception {
    }

    @Override
    public void resetAll(String coll) throws Exception {
    }
    
    @Override
    public void startJob(final CrawlId crawlId) throws Exception {
        // Forwards null request params to the two-argument overload, which always throws, so both
        // overloads fail the same way.
        this.startJob(crawlId, null);
    }
    
    @Override
    public void startJob(final CrawlId crawlId, RequestParams reqParams) throws Exception {
        throw new CvException(17, "Start job operation is not supported for nocrawl type datasource");
    }
    
    @Override
    public void stopJob(CrawlId crawlId) throws Exception {
        throw new CvException(17, "Stop job operation is not supported for nocrawl type datasource");
    }
    
    /**
     * Subclass validation hook: return normally to accept the input, or throw. A CvException keeps
     * its own error code and message in Validate, while any other Exception is reported with code
     * 1.
     */
    public abstract void SubClassValidate(String coreName, Map<String, Object> inputCollection) throws Exception;
    
    @Override
    public List<ErrorObj> Validate(String coreName, Map<String, Object> inputCollection) throws Exception {
        // Returns an empty list when SubClassValidate completes, or a list with exactly one
        // ErrorObj when it throws an Exception; each failure is logged at warn level and not
        // rethrown.
        final List<ErrorObj> errors = new ArrayList<>();
        try {
            SubClassValidate(coreName, inputCollection);
        } catch(CvException e) {
            log.warn("CVException during validation of datasource.Message : {}, {}", e.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(e));
            errors.add(new ErrorObj(e.getErrorCode(),e.getErrorMessage()));
        } catch(Exception e) {
            log.warn("Exception during validation of datasource. Exception : {}", StackTraceUtil.getBriefErrorDetail(e));
            errors.add(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
        }
        return errors;
    }
}
