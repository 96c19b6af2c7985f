/*
 * Extends the parent servlet module's configuration with this application's REST layer. After the
 * parent's configureServlets runs, it registers fourteen resource classes, two web analytics
 * handlers and two exception mappers as Guice bindings, so they can be built with injected
 * dependencies such as the constructor arguments of CvExportDataResource.
 */
package com.telnerex.app.jersey;

import com.telnerex.app.jersey.resources.CvExportDataResource;
import com.telnerex.app.jersey.resources.DSJobResource;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.app.jersey.resources.DataSourceHistoryResource;
import com.telnerex.app.jersey.resources.DataSourceUtilResource;
import com.telnerex.app.jersey.resources.FileUploadResource;
import com.telnerex.app.jersey.resources.GeneralInfoResource;
import com.telnerex.app.jersey.resources.ManageCertificatesResource;
import com.telnerex.app.jersey.resources.MetaInfoResource;
import com.telnerex.app.jersey.resources.SearchViewResource;
import com.telnerex.app.jersey.resources.ShardsQueryResource;
import com.telnerex.app.jersey.resources.SolrHandlersResource;
import com.telnerex.app.jersey.resources.UpdateSchemaResource;
import com.telnerex.app.jersey.resources.UpgradeSchemaResource;
import com.telnerex.solr.servlet.CvRestServletModule;
import com.telnerex.webanalytics.server.QueryHandler;
import com.telnerex.webanalytics.server.UpdateHandler;

public class CvSeaRestServletModule extends CvRestServletModule {

    @Override
    protected void configureServlets() {
        // Runs the parent module's setup first so its servlet mappings and bindings stay in place;
        // dropping this call would leave only the bindings below.
        super.configureServlets();
        bind(DSStatusResource.class);
        bind(UpdateSchemaResource.class);
        bind(DataSourceHistoryResource.class);
        bind(DSJobResource.class);
        bind(FileUploadResource.class);
        bind(GeneralInfoResource.class);
        bind(SolrHandlersResource.class);
        bind(SearchViewResource.class);
        bind(ShardsQueryResource.class);
        bind(MetaInfoResource.class);
        bind(DataSourceUtilResource.class);
        bind(ManageCertificatesResource.class);
        bind(UpgradeSchemaResource.class);
        bind(CvExportDataResource.class);
        bind(UpdateHandler.class);
        bind(QueryHandler.class);
        // Exception mappers are bound alongside the resources so the framework can find and apply
        // them when requests fail.
        bind(ParamExceptionMapper.class);
        bind(EntityNotFoundMapper.class);
    }
}
