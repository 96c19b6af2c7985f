/*
 * Crawls an LDAP directory into Solr input documents and hands them to a task queue, and decodes
 * binary objectSid and objectGUID values into text. The constructor looks up the index schema once
 * for the data source's collection. Crawl runs one search with the current searchBase and
 * searchFilter, either on a new connection or on one already open. iterativeCrawl opens a single
 * connection, rewrites those two fields for each selection and calls Crawl without reopening.
 * setStopCrawl may be called from another thread to end the loop early.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.telnerex.task.ITaskQueue;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlLdap
{
    private static transient Logger log  = LoggerFactory.getLogger(CrawlLdap.class);
    String searchBase;
    String searchFilter;
    ITaskQueue queue;

    //Two-digit lowercase hex representation of a byte value
    static String AddLeadingZero(int k) {
        // Expects a value from 0 to 255 and pads single hex digits, so 10 gives "0a" and 171 gives
        // "ab".
        return k <= 15 ? "0" + Integer.toHexString(k) : Integer.toHexString(k);
    }

    //Converts a binary objectSid into its "S-revision-authority-subauthorities" string form
    public static String decodeSID(byte[] sid) {
        StringBuilder strSid = new StringBuilder("S-");
        int revision = sid[0];
        strSid.append(Integer.toString(revision));
        // Masked so that a count byte above 127 does not turn negative and skip the loop.
        int countSubAuths = sid[1] & 0xff;
        long authority = 0L;
        for (int i = 2; i <= 7; i++) {
            authority |= (long) (sid[i] << 8 * (5 - (i - 2)));
        }
        strSid.append("-");
        strSid.append(Long.toHexString(authority));
        int offset = 8;
        int size = 4;
        //Sub authorities are little endian 32 bit values
        for (int j = 0; j < countSubAuths; j++) {
            long subAuthority = 0L;
            for (int k = 0; k < size; k++) {
                // Each byte is masked to unsigned before shifting, so bytes 0x01, 0x02, 0x00, 0x00
                // give 0x0201, which is 513.
                subAuthority |= (sid[offset + k] & 0xffL) << 8 * k;
            }
            strSid.append("-");
            strSid.append(subAuthority);
            offset += size;
        }
        return strSid.toString();
    }

    //Converts a binary objectGUID into its dashed string form; the first three groups are stored little endian
    public static String getGuid(Object value) {
        String strGUID = "";
        String byteGUID = "";
        try {
            byte[] GUID = (byte[]) value;
            for (int c = 0; c < GUID.length; c++) {
                byteGUID = byteGUID + "\\" + AddLeadingZero(GUID[c] & 0xff);
            }
            // With bytes 00 through 0f the result is "03020100-0504-0706-0809-0a0b0c0d0e0f". A
            // value that is not a byte array, or has fewer than 16 bytes, throws inside this try,
            // and whatever text was built before the failure is returned.
            strGUID = strGUID + AddLeadingZero(GUID[3] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[2] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[1] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[0] & 0xff);
            strGUID = strGUID + "-";
            strGUID = strGUID + AddLeadingZero(GUID[5] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[4] & 0xff);
            strGUID = strGUID + "-";
            strGUID = strGUID + AddLeadingZero(GUID[7] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[6] & 0xff);
            strGUID = strGUID + "-";
            strGUID = strGUID + AddLeadingZero(GUID[8] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[9] & 0xff);
            strGUID = strGUID + "-";
            strGUID = strGUID + AddLeadingZero(GUID[10] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[11] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[12] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[13] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[14] & 0xff);
            strGUID = strGUID + AddLeadingZero(GUID[15] & 0xff);
        } catch (Exception e) {
            log.debug("error converting SID value " + value.toString());
        }
        return strGUID;
    }

    public static String getString(Object obj) {
        try {
            // A null argument throws here and yields the empty string.
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static List<String> getStringArray(Attribute obj) throws NamingException {
        List<String> lst = new ArrayList<>();
        NamingEnumeration<String> ne = null;
        try {
            // The unchecked cast assumes every value of the attribute is a String.
            ne = (NamingEnumeration<String>) obj.getAll();
        } catch (NamingException e) {
            log.info("Error occoured during getStringArray" + StackTraceUtil.getBriefErrorDetail(e));
        }
        // If getAll failed, ne stays null and an empty list is returned, but a failure from
        // hasMore or next still propagates as NamingException.
        while (ne != null && ne.hasMore()) {
            lst.add(ne.next());
        }
        return lst;
    }

    LdapDataSource ds = null;
    private CvLdapConnection ldapConnection = null;
    CvCoreContainer cores;

    /**
     * Volatile so that a stop request set from another thread is seen by the loop in
     * iterativeCrawl.
     */
    volatile boolean stopCrawl = false;
    /**
     * Passed to getSolrInputDocuments as the Solr document batch size.
     */
    int batchSize = 1000;
    IndexSchema schema = null;

    public CrawlLdap(String searchFilter, String searchBase, ITaskQueue queue, LdapDataSource ds, CvCoreContainer cores){
        this.searchBase = searchBase;
        this.queue = queue;
        this.searchFilter = searchFilter;
        this.ds = ds;
        this.cores = cores;
        schema = CoreCollections.getIndexSchema(cores, ds.getCollection());
    }

    public void Crawl(String domain,String port, boolean isSecured, boolean createNewConnection) throws Exception {
        final String methodName = "Crawl";
        List<SolrInputDocument> documents = null;
        try {
            //Create connectionObj with given arguments.
            if (createNewConnection) {
                log.info("{} :: Creating a new ldap connection object", methodName);
                // The connection opened here is closed in the finally block of this same call.
                ldapConnection = new CvLdapConnectionImpl(domain, port, ds.getString("username"), ds.getDecrytedPassword(), isSecured, getFollowReferral());
            } else {
                // In this branch ldapConnection must already be open, as iterativeCrawl arranges;
                // if it is still null, the call below throws and the exception is logged and
                // rethrown.
                log.info("{} :: Not creating a new ldap connection object. Utilizing the existing connection to perform ldap operations. Crawl() is probably being called iteratively with different search bases", methodName);
            }

            // Fixed LDAP page size, separate from the Solr batch size.
            int numberOfRecordsInPage = 1000;

            log.debug("{}:: Fetching Solr documents for LDAP objects with domain:{} , search baseDN: {}, search filter: {}, Solr docs batch size: {} and LDAP results batch size: {}",methodName, domain, searchBase, searchFilter, batchSize, numberOfRecordsInPage);
            // The queue is passed in as well, and whatever list comes back is enqueued below only
            // when it is non-empty.
            documents = ldapConnection.getSolrInputDocuments(domain, searchBase, searchFilter, queue, batchSize, numberOfRecordsInPage, schema);

            if (documents != null && documents.size() > 0)
                queue.EnqueueTask(documents);

            if (stopCrawl) {
                log.info("{}::Crawl stopped request was received", methodName);
            }
        } catch (Exception e) {
            log.error("Exception occurred during ldap crawl of domain: {}; searchBase: {}; searchFilter: {}", domain, searchBase, searchFilter);
            log.error(StackTraceUtil.getBriefErrorDetail(e));
            throw e;
        } finally{
            // Only a connection created by this call is closed, so a connection shared by
            // iterativeCrawl stays open between search bases.
            if (createNewConnection && ldapConnection!=null){
                ldapConnection.close();
            }
        }
    }

    private boolean getFollowReferral(){
        final String methodName = "getfollowReferral";
        boolean returnValue = true;
        String followReferral = CvGuiceServletConfig.getInstance(CvConfig.class).getFollowReferral();
        log.debug("{}::Obtained followReferrals param as: {}", methodName, followReferral);
        //If followReferral is not set, default is to follow referrals
        if (followReferral!=null && followReferral.equalsIgnoreCase("false")) {
            log.info("{}:: Will ignore referrals.", methodName);
            returnValue = false;
        }
        else{
            log.info("{}:: Will follow referrals.", methodName);
        }
        return returnValue;
    }

    void iterativeCrawl(String domain, String port, boolean isSecured, List<GenericMetaInfo.NameValueMap> selectionList) throws Exception {
        final String methodName = "iterariveCrawl";
        // One connection serves every entry and is closed in the finally block, even when the loop
        // ends by break or exception.
        ldapConnection = new CvLdapConnectionImpl(domain, port, ds.getString("username"),  ds.getDecrytedPassword(), isSecured, getFollowReferral());
        try {
        for ( GenericMetaInfo.NameValueMap ele :selectionList ) {
            if(!stopCrawl){
                // The selection overwrites the instance fields that Crawl reads, so after the loop
                // they hold the last entry's values.
                searchBase = ele.value;
                if(ele.values != null)
                    searchFilter = ele.values.get(0);

                if (CvSolrCommonUtils.StringNullOrWhiteSpace(searchFilter))
                    searchFilter = "(&(objectCategory=*)(objectClass=*))";

                try {
                    // Passing false keeps Crawl from opening and closing its own connection for
                    // each search base.
                    Crawl(domain, port, isSecured, false);
                }
                catch (Exception ex){
                    //Moving to the next searchBase, if available.
                    log.warn("{}::Exception occurred during iterative ldap crawl with searchBase: {}; searchFilter: {}. Moving to the next search base if available...",methodName, searchBase, searchFilter);
                }
            }
            else{
                log.info("{} :: Received signal to stop. Stopping crawl.",methodName);
                break;
            }
        }
        } finally {
            if (ldapConnection != null)
                ldapConnection.close();
        }
    }

    public void setStopCrawl(boolean stopCrawl) {
        this.stopCrawl = stopCrawl;
        // Forwarded so that a search already running on the connection also gets the flag; before
        // any connection exists, only the field is set.
        if(ldapConnection != null)
            ldapConnection.setStopProcess(stopCrawl);
    }
 }
