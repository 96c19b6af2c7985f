/*
 * Declares the LDAP operations the crawler depends on: a metadata lookup under a search base, a
 * paged search that builds Solr documents against an index schema, attribute metadata, the default
 * search base, a stop flag and closing the connection.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.task.ITaskQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.schema.IndexSchema;

public interface CvLdapConnection {

    public ArrayList<GenericMetaInfo.NameValueMap> getGenericMetaInfoNameValueMap(String domain, String searchBase, int limit) throws Exception;

    /**
     * CrawlLdap passes a Solr batch size and a separate LDAP page size, both 1000, and enqueues
     * whatever list is returned.
     */
    public List<SolrInputDocument> getSolrInputDocuments(String domain, String searchBase, String searchFilter, ITaskQueue queue, int batchSize, int ldapPageSize, IndexSchema schema) throws Exception;

    public List<LDAPDataSourcevalidator.LdapAttributeMetaInfo> getAttributeMetaInfo(int objectClass) throws Exception;
    public String getDefaultSearchBase()throws Exception;
    void setStopProcess(boolean stopCrawl);

    public void close();
}
