/*
 * Wraps one authenticated UnboundID LDAP connection and reads a directory through it with paged
 * searches. The constructor opens and binds the connection and retries connect errors; every later
 * reader needs that connection and throws NullPointerException without it. The readers share one
 * loop: build a paged request, search, collect entries, copy the server's cookie into the next
 * request, and stop on an empty cookie, while a referral error keeps the partial result instead of
 * failing. One reads attribute definitions from the schema container, one lists the direct
 * children of a base, and one turns every entry under a base into Solr documents, handing full
 * batches to a task queue. A volatile stop flag, set from outside, lets the schema and document
 * loops end early.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.task.ITaskQueue;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultReference;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.ssl.SSLUtil;


import java.lang.invoke.MethodHandles;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocketFactory;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection opened in the constructor is reused by every reader and is released only through
 * close.
 */
public class CvLdapConnectionImpl implements CvLdapConnection {

    /**
     * Volatile so that a value set through setStopProcess on another thread is seen by a loop
     * already running; it is read between pages and, in the document crawl, before each entry.
     */
    private volatile boolean stopProcess = false;
    /**
     * Reassigned on every connect attempt in the constructor; on a non-connect failure it is
     * closed before the constructor throws.
     */
    private LDAPConnection ldapConnection = null;
    /**
     * Read once from the shared configuration when the object is built; when true,
     * getSolrInputDocuments copies only attributes whose names are in LdapDataSource.ldapAttrSet.
     */
    private Boolean limitAttr = CommonUtils.getCvConfig().isLimitLdapAttributes();
    
    private static Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /*
     * Creates and returns search request for given search parameters
     */
    private static SearchRequest getInitialSearchRequest(
 final String searchBase,
            final String searchFilter, final SearchScope searchScope, final int numberOfRecordsInPage)
            throws LDAPException {
        String methodName = "getInitialSearchRequest";
        log.debug(
            "{}::Creating initial search request for LDAPConnection with baseDN(searchBase): {} , searchFilter: {}, searchScope: {}, numberOfRecordsInPage: {}",
            methodName, searchBase, searchFilter, searchScope.toString(), numberOfRecordsInPage);
        // The empty attribute array asks the server for all user attributes of each entry.
        final SearchRequest searchRequest = new SearchRequest(searchBase, searchScope, searchFilter,
            new String[0]);

        // A null cookie requests the first page, and the true flag marks the control critical, so
        // a server that cannot page must reject the search; callers swap this control for one
        // carrying the returned cookie after each page.
        searchRequest.setControls(new SimplePagedResultsControl(numberOfRecordsInPage, null, true));
        return searchRequest;

    }
    
    /*
     * Connects to the LDAP server and binds with the given credentials.
     * Connection failures with result code 91 are retried up to three times.
     * 
     * @param domainController : domain name of LDAP server
     * @param port : port for LDAP server
     * @param userName : username to authenticate to LDAP server
     * @param password : password to authenticate against LDAP server
     * 
     * @throws CvException when the connection or bind fails
     */
    public CvLdapConnectionImpl(
 final String domainController, final String port, final String userName,
            final String password, final boolean isSecured,final boolean followReferral) throws CvException {

        // Counts failed connect attempts against retry, giving at most three attempts: failures on
        // attempts one and two each sleep 5 seconds and raise the count to 1 and then 2, and a
        // third failure sees 2 + 1 == 3 and throws.
        int numConnectionAttempts = 0;
        int retry = 3;
        String portUsed = null;
        
        // Referral following is set on the options so the SDK itself chases referrals during later
        // searches on this connection.
        final LDAPConnectionOptions opts = new LDAPConnectionOptions(); 
        opts.setFollowReferrals(followReferral);
        
        log.debug(
            "Creating LDAPConnection object with domainController:{}, port:{}, userName:{}, isSecuredLdap:{}, followReferral:{}",
            domainController, port,
            userName, isSecured, followReferral);
        // Each pass opens a fresh connection and binds; success leaves through the break after the
        // bind, and every failure either continues after a pause or throws.
        while (true) {
            try {
                log.debug("Trying to connect to LDAP server; attempt {}", (numConnectionAttempts + 1));

                if (isSecured) {
                    SSLSocketFactory socketFactory = null;
    
                    // Validate the LDAP server certificate against the JVM default trust store
                    SSLUtil sslUtil = new SSLUtil();
                    socketFactory = sslUtil.createSSLSocketFactory();
    
                    // A null or blank port falls back to 636, the standard LDAPS port; any other
                    // text goes to Integer.parseInt, so a non-numeric port throws
                    // NumberFormatException out of the constructor without passing through the
                    // result-code handling below.
                    if (port == null || port.trim().isEmpty()) {
                        portUsed = "636";
                    } else {
                        portUsed = port;
                    }
                    log.debug("Creating secure LDAP connection with userName: {}, domainController: {}, port: {}, followReferral:{}",
                        userName, domainController, portUsed, followReferral);
                    ldapConnection = new LDAPConnection(socketFactory, opts, domainController, Integer.parseInt(portUsed));
                } else {
                    // Plain connections default to the standard LDAP port 389 in the same way.
                    if (port == null || port.trim().isEmpty()) {
                        portUsed = "389";
                    } else {
                        portUsed = port;
                    }
                    log.info("Creating LDAP connection with userName: {}, domainController: {}, port: {}, followReferral:{}",
                        userName, domainController, portUsed, followReferral);
                    ldapConnection = new LDAPConnection(opts, domainController, Integer.parseInt(portUsed));
                    log.info("LDAP connection successful. Trying to bind now");
                }
                // Try simple bind first and fall back to NTLM if it fails
                try {
                    log.info("Trying simple bind authentication mechanism with username as {}", userName);
                    // The user name is passed as given as the bind name; a rejected simple bind is
                    // not final, because the catch below tries the second mechanism.
                    ldapConnection.bind(userName, password);
                    log.info("Simple bind successful");
                } catch (LDAPException ex) {
                    log.warn("Authentication with simple bind failed. Trying NTLM bind.");
                    log.warn(ex.getExceptionMessage());
                    // if simple bind failed, try NTLM
                    log.debug("Trying NTLM bind with username as {}", userName);
                    // An LDAPException from this second bind is not caught here, so it reaches the
                    // outer handler and is classified by its result code like any connect failure.
                    NtlmBindRequest ntlmBindRequest = new NtlmBindRequest(userName, password);
                    ldapConnection.bind(ntlmBindRequest);
                    log.info("NTLM bind successful");
                    
                }
                break;
            } catch (LDAPException e) {
                String msg = e.getExceptionMessage();
                // 91: connect error
                if ((e.getResultCode().intValue() == 91))
                {
                    // Only result code 91 is retried; the third consecutive one becomes a
                    // CvException with code 462 and the SDK message.
                    if (numConnectionAttempts + 1 == retry) {
                        log.error("All attempts to connect to LDAP server failed");
                        log.error(msg);
                        throw new CvException(
                            462,
                            "Unable to connect to host " + msg);
                    } else {
                        log.warn("Unable to connect to LDAP server. Retrying...");
                        try {
                            Thread.sleep(5000);
                        } catch (Exception exSleep) {
                            // Restores the interrupt flag so the caller can still see the
                            // interruption, then gives up without further attempts.
                            Thread.currentThread().interrupt();
                            throw new CvException(
                                462,
                                "Unable to connect to host " + msg);
                        }
                        
                        if (++numConnectionAttempts < retry) {
                            continue;
                        }
                    }
                } else {
                    // Any other result code is final, so the open connection is closed before the
                    // exception leaves the constructor.
                    if (ldapConnection != null) {
                        ldapConnection.close();
                    }
                    // Result code 49 is reported with the message and error codes that
                    // LdapDataSource's lookup tables hold under the key "49"; every other code
                    // falls through to the generic 452 error.
                    if (e.getResultCode().intValue() == 49) {
                        log.error("Invalid credentials provided");
                        log.error(msg);
                        throw new CvException(
                            LdapDataSource.messageCodeLookup.get(
                                "49"),
                            LdapDataSource.errorCodeLookup.get(
                                "49"));
                    } else {
                        log.debug("Ladp exception occurred {" + msg
                                + "}. Check error code detals in UnboundID ResultCode API guide");
                        log.error(StackTraceUtil.getBriefErrorDetail(e));
                        log.error(e.getExceptionMessage());
                        throw new CvException(
                            452,
                            StackTraceUtil.getBriefErrorDetail(e));
                    }
                }
            } catch (GeneralSecurityException ex) {
                // Raised only on the secured path while building the socket factory, and never
                // retried.
                String msg = ex.getMessage();
                log.error("Error creating SSL Socket factory: {}", msg);
                log.error(StackTraceUtil.getBriefErrorDetail(ex));
                throw new CvException(452,
                    "Error creating SSL Socket factory");
            }
            break;
        }

    }

    
    @Override
    public void close() {
        // Guards the case where no connection was ever assigned.
        if (ldapConnection != null) {
            ldapConnection.close();
        }
    }

    @Override
    public List<LDAPDataSourcevalidator.LdapAttributeMetaInfo> getAttributeMetaInfo(int numberOfRecordsInPage)
            throws NullPointerException, LDAPException {
        final String methodName = "getAttributeMetaInfo";
        // Each reader starts with this check, logging and then throwing a bare
        // NullPointerException when no connection is held.
        if (ldapConnection == null) {
            log.error("{}::Exception getting attribute meta info. Obtained ldapConnection object as null", methodName);
            throw new NullPointerException();
        }

        // Add 'cvObjectSid' and 'deleted' attributes to the list by default; Although not present in schema
        List<LDAPDataSourcevalidator.LdapAttributeMetaInfo> lst = new ArrayList<LDAPDataSourcevalidator.LdapAttributeMetaInfo>();
        // The two synthetic entries head the list ahead of every schema result and are left out of
        // totalResultCount, so the logged total is two less than the size of the returned list.
        LDAPDataSourcevalidator.LdapAttributeMetaInfo ldapAttrInfo = new LDAPDataSourcevalidator.LdapAttributeMetaInfo();
        ldapAttrInfo.setLdapDataType("x.x.x.x.x");
        ldapAttrInfo.setName("cvObjectSid");
        ldapAttrInfo.setSingleVauled(true);
        lst.add(ldapAttrInfo);

        ldapAttrInfo = new LDAPDataSourcevalidator.LdapAttributeMetaInfo();
        ldapAttrInfo.setLdapDataType("1.2.5.5.8");
        ldapAttrInfo.setName("deleted");
        ldapAttrInfo.setSingleVauled(true);
        lst.add(ldapAttrInfo);

        ASN1OctetString cookie = null;
        SearchResult results = null;

        int totalResultCount = 0;

        String searchFilter = "(objectClass=attributeSchema)";
        String schemaNamingContext = null;
        // The search base is the RootDSE's schemaNamingContext attribute, with cn=schema used when
        // it is absent or empty.
        schemaNamingContext = ldapConnection.getRootDSE().getAttributeValue("schemaNamingContext");

        // If RootDSE doesn't return a valid DN, use static string
        if (schemaNamingContext == null || schemaNamingContext.isEmpty()) {
            schemaNamingContext = "cn=schema";
        }

        log.info("{}:: schemaNamingContext: {}, searchFilter: {}", methodName, schemaNamingContext, searchFilter);

        // Subtree scope with the attributeSchema filter yields one entry per attribute definition
        // below the schema container, numberOfRecordsInPage at a time.
        SearchRequest searchRequest = getInitialSearchRequest(schemaNamingContext, searchFilter,
                SearchScope.SUB, numberOfRecordsInPage);
        List<SearchResultEntry> entries = null;
        try {
            do {
                // Reset each page so that a page without an entry list is not mistaken for the
                // previous page's entries.
                entries = null;
                try {
                    results = ldapConnection.search(searchRequest);
                    
                } catch (LDAPSearchException e) {
                    // 10: referral
                    if (e.getResultCode().intValue() == 10) {
                        // Result code 10 is a referral answer; the references are only logged and
                        // the partial result carried by the exception is used, so the page still
                        // supplies its entries and its paging control.
                        List<SearchResultReference> references = e.getSearchReferences();
                        log.warn("{}::Encountered some errors while following referrals. Possible bad referrals below...", methodName);
                        for (SearchResultReference reference : references) {
                            log.info("Bad referral: " + reference.toString());
                        }
                        results = e.toLDAPResult();
                    } else {
                        log.error("{}::Encountered error while searching LDAP", methodName);
                        log.error(e.getExceptionMessage());
                        throw e;
                    }
                }

                if (results != null) {
                    if ((entries = results.getSearchEntries()) != null) {
                        // When the stop flag is seen, this page's entries are dropped before
                        // counting and the loop ends, and the method later returns null rather
                        // than a partial list.
                        if (stopProcess) {
                            break;
                        }
                        totalResultCount += results.getEntryCount();
                        for (final SearchResultEntry e : entries) {
                            ldapAttrInfo = new LDAPDataSourcevalidator.LdapAttributeMetaInfo();
                            // The data type joins the two schema values with a dot, e.g. omsyntax
                            // 4 and attributeSyntax 1.2 give 4.1.2; a missing value contributes
                            // the text null through string concatenation.
                            String oMSyntax = e.getAttributeValue("omsyntax") + ".";
                            ldapAttrInfo.setLdapDataType(oMSyntax + e.getAttributeValue("attributeSyntax"));
                            ldapAttrInfo.setName(e.getAttributeValue("lDAPDisplayName"));
                            // Parse the string obtained as attribute value from LDAP search to boolean value
                            ldapAttrInfo.setSingleVauled(TryParse.bool(e.getAttributeValue("issinglevalued"), false));
                            lst.add(ldapAttrInfo);
                        }
                    }
                }

                // Once the stop process is triggered, no further page is requested
                if (!stopProcess) {
                    // The server's response control carries the cookie for the next page; putting
                    // it into a new control on the same request asks for the page after this one.
                    SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(results);
                    if (responseControl == null) {
                        log.error(
                            "{}::No simple paged result control was received in the search response. Error in pagenation",
                            methodName);
                    }
    
                    // A cookie is returned from the server.
                    cookie = (responseControl == null) ? null : responseControl.getCookie();
    
                    searchRequest.setControls(new SimplePagedResultsControl(numberOfRecordsInPage, cookie, true));
                    
                }

                /**
                 * if stopProcess is true or if cookie is either null or of length zero, means result has been fully processsed.
                 */ 
            } while (((cookie != null) && (cookie.getValueLength() > 0) && !stopProcess));
        } catch (final LDAPException e) {
            log.error("{}:: Error while fecthing attribute meta info", methodName);
            log.error(e.getExceptionMessage());
            throw e;
        }

        // A stopped run returns null, so callers can tell an aborted read from a finished one,
        // whose list always holds at least the two synthetic entries.
        if (stopProcess) {
            log.info(
                "{}::Crawl process stopped. Aborting fetching attribute metainfo after fetching info for {} attributes",
                methodName, totalResultCount);
            return null;

        }

        log.info("{}::Number of attributes found in schema = {}", methodName, totalResultCount);

        return lst;
    }

    /*
     * Retrives and returns the default search base of the LDAP server (RootDSE's defaultNamingContext attribute).
     * 
     * @throws com.unboundid.ldap.sdk.LDAPException When reading the RootDSE fails
     */
    @Override
    public String getDefaultSearchBase() throws LDAPException, NullPointerException {
        final String methodName = "getdefaultSearchBase";
        if (ldapConnection == null) {
            log.error(
                "{}::Exception getting default search base (RootDSE's defaultNamingContext attribute). Obtained ldapConnection object as null",
                methodName);
            throw new NullPointerException();
        }
        try {
            // The UnboundID getAttributeValue returns null when the RootDSE has no
            // defaultNamingContext; getSolrInputDocuments uses this value as its base when given a
            // null searchBase.
            return ldapConnection.getRootDSE().getAttributeValue("defaultNamingContext");
        } catch (LDAPException e) {
            log.error("{}::Error getting default search base", methodName);
            log.error(e.getExceptionMessage());
            throw e;
        } catch (Exception e) {
            log.error("{}::Error getting default search base", methodName);
            log.error(StackTraceUtil.getBriefErrorDetail(e));
            throw e;
        }
    }
    
    @Override
    public ArrayList<GenericMetaInfo.NameValueMap> getGenericMetaInfoNameValueMap(
        String baseDN, String searchFilter, int numberOfRecordsInPage)
            throws LDAPException, NullPointerException, Exception {
        String methodName = "getGenericMetainfoNameValueMap";
        /*
         * Following attributes from LDAP result are required: "name" & "distinguishedName"
         */
        if (ldapConnection == null) {
            log.error(
                "{}::Exception getting meta info for first level objects. Obtained ldapConnection object as null",
                methodName);
            throw new NullPointerException();
        }

        SearchResult results = null;
        int totalResultCount = 0;

        ArrayList<GenericMetaInfo.NameValueMap> list = new ArrayList<GenericMetaInfo.NameValueMap>();
        ASN1OctetString cookie = null;

        try {
            // One-level scope returns only entries directly below baseDN, not the base entry
            // itself or anything deeper.
            SearchRequest searchRequest =
                getInitialSearchRequest(baseDN, searchFilter, SearchScope.ONE, numberOfRecordsInPage);

            do {
                try {
                    results = ldapConnection.search(searchRequest);
                } catch (LDAPSearchException e) {
                    // 10: referral
                    if (e.getResultCode().intValue() == 10) {
                        List<SearchResultReference> references = e.getSearchReferences();
                        log.warn(
                            "{}::Encountered some errors while following referrals. Possible bad referrals below...",
                            methodName);
                        for (SearchResultReference reference : references) {
                            log.info("Bad referral: " + reference.toString());
                        }
                        results = e.toLDAPResult();
                    } else {
                        log.error("{}::Encountered error while searching LDAP", methodName);
                        log.error(e.getExceptionMessage());
                        throw e;
                    }
                }
                // The same referral handling as in the other readers runs above, so a referral
                // answer still feeds its partial entries into this list.
                if (results != null) {
                    totalResultCount += results.getEntryCount();
                    List<SearchResultEntry> entries = results.getSearchEntries();

                    for (final SearchResultEntry e : entries) {
                        GenericMetaInfo.NameValueMap ele = new GenericMetaInfo.NameValueMap();
                        // Entries without a name attribute are skipped; the value is the
                        // distinguishedName attribute and is null when the server did not return
                        // it.
                        if (e.getAttributeValue("name") != null) {
                            ele.name = e.getAttributeValue("name");
                            ele.value = e.getAttributeValue("distinguishedName");
                            list.add(ele);
                        }
                    }
                }
                // Paging here has no stop check, so this method always reads to the last page or
                // to the first error.
                SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(results);
                if (responseControl == null) {
                    log.error(
                        "No simple paged result control was received in the search response. Error in pagenation");
                }

                // A cookie is returned from the server.
                cookie = (responseControl == null) ? null : responseControl.getCookie();

                searchRequest.setControls(new SimplePagedResultsControl(numberOfRecordsInPage, cookie, true));

                /**
                 * if the value of cookie is either null or of length zero means we have reached the end
                 */
            } while ((cookie != null) && (cookie.getValueLength() > 0));

            log.debug("{}::Total ldap search results obtained for search filter {}: {}", methodName,
                searchFilter, totalResultCount);

        } catch (LDAPException e) {
            // LDAP failures are logged in both message and brief stack form before being rethrown;
            // the partial list built so far is discarded.
            log.error("{}:: Error generating meta info for first level objects", methodName);
            log.error(e.getExceptionMessage());
            log.error(StackTraceUtil.getBriefErrorDetail(e));
            throw e;
        } catch (Exception e) {
            log.error("{}:: Error generating meta info for first level objects", methodName);
            log.error(StackTraceUtil.getBriefErrorDetail(e));
            throw e;
        }

        return list;
    }
    
    /*
     * Searches the directory from the search base and converts every entry found
     * into a Solr input document. Full batches are handed to the queue; the
     * remaining documents are returned.
     * 
     * @param searchBase : Search base; the default search base is used when null
     * 
     * @throws com.unboundid.ldap.sdk.LDAPException When Search fails
     */
    @Override
    public List<SolrInputDocument> getSolrInputDocuments(
            final String domain,
            final String searchBase, final String searchFilter, final ITaskQueue queue,
            final int solrBatchSize, final int ldapBatchSize, IndexSchema schema)
            throws NullPointerException, LDAPException{

        final String methodName = "getSolrInputDocuments";
        if (ldapConnection == null) {
            log.error("{}::Exception in crawl. Obtained ldapConnection object as null", methodName);
            throw new NullPointerException();
        }

        SearchResult results = null;

        List<SolrInputDocument> documents = null;
        SolrInputDocument doc = null;
        ASN1OctetString cookie = null;
        int loopCounter = 0;
        long recordCount = 0;
        // A null searchBase is replaced by the RootDSE's defaultNamingContext; an empty string is
        // kept as given.
        String base = searchBase;
        if (base == null) {
            base = getDefaultSearchBase();
        }
        
        log.info("{}::Search base : {}  searchFilter : {}, solrBatchSize: {}, ldapBatchSize: {} ",
            methodName, base, searchFilter, solrBatchSize, ldapBatchSize);
        documents = new ArrayList<SolrInputDocument>();
        // ldapBatchSize sets the LDAP page size and is independent of solrBatchSize, which sets
        // how many documents go to the queue at once.
        SearchRequest searchRequest = getInitialSearchRequest(base, searchFilter, SearchScope.SUB, ldapBatchSize);

        try {

            List<SearchResultEntry> entries = null;

            do {
                entries = null;

                try {
                    results = ldapConnection.search(searchRequest);
                } catch (LDAPSearchException e) {
                    // 10: referral
                    if (e.getResultCode().intValue() == 10) {
                        List<SearchResultReference> references = e.getSearchReferences();
                        log.warn(
                            "{}::Encountered some errors while following referrals. Possible bad referrals below...",
                            methodName);
                        for (SearchResultReference reference : references) {
                            log.info("Bad referral: " + reference.toString());
                        }
                        results = e.toLDAPResult();
                    } else {
                        log.error("{}::Encountered error while searching LDAP", methodName);
                        log.error(e.getExceptionMessage());
                        throw e;
                    }
                }

                // Counts pages requested, including one cut short by the stop flag, for the final
                // debug log.
                loopCounter++;

                if (results != null) {
                    if ((entries = results.getSearchEntries()) != null) {
                        for (final SearchResultEntry e : entries) {
                            // The stop flag is checked before each entry, so a crawl can end
                            // midway through a page; the break leaves the entry loop, the paging
                            // block below is skipped, and the loop condition ends the search.
                            if (!stopProcess) {
                                try {

                                    // Counted before conversion, so an entry that later fails
                                    // still counts in recordCount.
                                    recordCount++;
                                    doc = new SolrInputDocument();
                                    // Every document carries the crawl's domain argument under
                                    // domainName before any attribute is copied.
                                    doc.addField("domainName", domain);
                                    Collection<Attribute> attrs = e.getAttributes();
                                    String attrName = null;
                                    List<String> val = null;
                                    String val1 = null;
                                    
                                    for (Attribute attr : attrs) {
                                        if (attr != null) {
                                            attrName = attr.getName();
                                            val1 = null;
                                            // With limiting on, attributes not listed in
                                            // LdapDataSource.ldapAttrSet are left out entirely,
                                            // including the extra cvObjectSid and contentid fields
                                            // derived from them.
                                            if (limitAttr && !LdapDataSource.ldapAttrSet.contains(attrName)) {
                                                continue;
                                            }
                                            val = new ArrayList<String>();
                                            // If the attribute requires some cleaning
                                            switch (attrName) {
                                                // Decode SID bytes into a string
                                                case "objectSid":
                                                    // Binary attributes are read as raw bytes, where
                                                    // UnboundID returns only the first value, and are
                                                    // turned into text by the CrawlLdap helpers.
                                                    byte[] objectSID = attr.getValueByteArray();
                                                    val1 = CrawlLdap.decodeSID(objectSID);
                                                    val.add(val1);
                                                    break;
                                                // Decode GUID bytes into a string
                                                case "objectGUID":
                                                case "msExchMailboxGuid":
                                                    val1 = CrawlLdap.getGuid(attr.getValueByteArray());
                                                    val.add(val1);
                                                    break;
                                                // Cleanup the manager value - only select CN
                                                case "manager":
                                                    val1 = attr.getValue();
                                                    if (val1 != null) {
                                                        // Keeps the text between the first "CN=" and the
                                                        // next ",CN=", e.g. "CN=Ops Lead,CN=Users,DC=corp"
                                                        // gives start 0 and end 11, so the value becomes
                                                        // "Ops Lead"; when either marker is missing the full
                                                        // value is kept.
                                                        int startlength = val1.indexOf("CN=");
                                                        int endIndex = val1.indexOf(",CN=", startlength >= 0 ? startlength : 0);
                                                        val1 = (startlength >= 0 && endIndex > 3)
                                                                ? val1.substring(startlength + 3, endIndex)
                                                                : val1;
                                                        val.add(val1);
                                                    }
                                                    break;
                                                // Prefix mail nickname with domain name
                                                case "mailNickname":
                                                    val1 = attr.getValue();
                                                    // A nickname "ops" crawled for domain "CORP" becomes
                                                    // CORP\ops; a missing or empty nickname is stored as
                                                    // an empty string rather than skipped.
                                                    val1 = (val1 != null && !val1.isEmpty()) ? domain + "\\" + val1
                                                            : "";
                                                    val.add(val1);
                                                    break;
                                                // No values are collected from the entry's own
                                                // domainName attribute, leaving the field set from
                                                // the domain argument as its source.
                                                case "domainName":
                                                    // already added above
                                                    break;
                                                // If no special cleanup is required, just use all attribute values
                                                default:
                                                    // Any other attribute keeps all its string values in
                                                    // the order the server sent them.
                                                    val.addAll(Arrays.asList(attr.getValues()));
                                                    break;
                                            }
                                            // Copy sid to the cvObjectSid field with '-' replaced by 'X'
                                            if ("objectSid".equals(attrName)) {
                                                // The decoded SID is copied with each '-' replaced
                                                // by 'X', e.g. "a-b-c" becomes "aXbXc"; a null or
                                                // empty decode gives an empty string.
                                                String cvVal = (val1 != null && !val1.isEmpty()) ? val1.replace('-', 'X')
                                                        : "";
                                                doc.addField("cvObjectSid", cvVal);
                                            } else if ("distinguishedName".equals(attrName)) {
                                                // The distinguished name also fills contentid; later
                                                // steps assign new lists to val rather than changing
                                                // this one, so contentid keeps the values from
                                                // before limiting and truncation.
                                                doc.addField("contentid", val);
                                            }
    
                                            // Keep only the first value for single valued fields and
                                            // truncate long values of string type fields
                                            SchemaField field = null;
                                            // Attributes unknown to the Solr schema skip both
                                            // adjustments and are added exactly as collected.
                                            if ((field = schema.getFieldOrNull(attrName)) != null) {
                                                if (!field.multiValued() && val.size() > 1) {
                                                    log.warn(
                                                        "multiple values being indexed for non multivalued field {}, limiting to first value only",
                                                        attrName);
                                                    // For a field the schema marks single-valued, three
                                                    // collected values, for example, become a list
                                                    // holding only the first.
                                                    val = Arrays.asList(val.get(0));
                                                }
                                                if (field.getType().getTypeName().equalsIgnoreCase("string")
                                                        && val.size() > 0) {
                                                    // Values of 15000 characters or more are cut to
                                                    // their first 15000, so a 20000-character value is
                                                    // stored as 15000 characters and a 14999-character
                                                    // one is unchanged.
                                                    val = val.stream()
                                                            .map(value -> value.length() >= 15000
                                                                    ? value.substring(0, 15000) : value)
                                                            .collect(Collectors.toList());
                                                }
                                            }
                                            doc.addField(attrName, val);
                                        }
                                    }
    
                                    documents.add(doc);
                                    // When the list reaches exactly solrBatchSize it goes to the
                                    // queue and a new list replaces it, so a handed-off list is
                                    // not touched again here; what remains after the last page is
                                    // returned.
                                    if (documents.size() == solrBatchSize) {
                                        queue.EnqueueTask(documents);
                                        documents = new ArrayList<SolrInputDocument>();
                                    }
    
                                } catch (Exception ex) {
                                    // A failure on one entry is logged and that entry is left out
                                    // of the documents; the crawl continues with the next entry.
                                    log.info("Exception processing LDAP object [" + e.toString() + "] ; Error message {"
                                            + ex.getMessage() + "} detail {" + StackTraceUtil.getBriefErrorDetail(ex)
                                            + "}");
                                }
                            }
                            else {
                                break;
                            }
                        }
    
                    }
                }
                // The next page is requested only while not stopped; once stopped the cookie keeps
                // its last value, but the loop condition still ends the search.
                if (!stopProcess) {
                    SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(results);
                    if (responseControl == null) {
                        log.error(
                            "{}::No simple paged result control was received in the search response. Error in pagenation",
                            methodName);
                    }
                    cookie = (responseControl == null) ? null : responseControl.getCookie();
    
                    searchRequest.setControls(new SimplePagedResultsControl(ldapBatchSize, cookie, true));
                    
                }
                
            }
            // if stopProcess is true or if cookie is either null or of length zero, means result has been 
            //fully processsed.
            while (((cookie != null) && (cookie.getValueLength() > 0) && !stopProcess));
        } catch (LDAPException e) {
            // Rethrown unchanged; documents collected since the last batch are lost with the
            // exception, while batches already passed to the queue are not taken back.
            throw e;
        }
        
        log.debug("{}:: Number of pages in ldap search: {} ; Total number of records: {}", methodName,
            loopCounter, recordCount);
        // When stopped, this holds only the documents built since the last enqueued batch.
        return documents;
    }


    @Override
    public void setStopProcess(boolean stopFlag) {
        // No reader clears the flag, so while it stays true each later schema read returns null
        // and each later crawl stops at its first entry; the child listing ignores it.
        stopProcess = stopFlag;

    }
}
