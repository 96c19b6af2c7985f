/*
 * Answers an LDAP metadata request by listing the objects under the directory's default search
 * base. getInfo takes the host, and optionally a port, from additionalInfos "domain" and may
 * redirect to a local port found in the registry. doConnection then builds a CvLdapConnectionImpl
 * from those instance fields together with the decrypted credentials, the secure flag and the
 * referral setting, and getFirstLevelObjects stores the search results in the response as
 * name-value maps. Errors are reported in response.error. A separate static loadKeyStore loads a
 * keystore file named by system properties into a shared static field.
 */
package com.telnerex.app.business.meta;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.crawl.ldap.CvLdapConnection;
import com.telnerex.app.business.crawl.ldap.CvLdapConnectionImpl;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.servlet.CvGuiceServletConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPMetaInfo extends BaseMetaInfo {
	private static final Logger log = LoggerFactory.getLogger(LDAPMetaInfo.class);

	/**
	 * Static, so it is shared by all instances and replaced on each loadKeyStore call.
	 */
	private static KeyStore ks = null;

	/**
	 * Reads the keystore path from the "KeystoreFile" system property and its password from
	 * "KeystorePassword", then loads it and builds key and trust managers into an SSL context.
	 * Failure to open or load the file throws IllegalStateException.
	 */
	public static KeyStore loadKeyStore() {
		SSLContext context = null;
		try {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			log.error("Error", e);
		}
		char[] password = System.getProperty("KeystorePassword", "changeit").toCharArray();
		FileInputStream fis = null;
		try {
			String property = System.getProperty("KeystoreFile");
			fis = new FileInputStream(property);
			ks.load(fis, password);
			context = SSLContext.getInstance("TLS");

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Errors while building the managers or the context are only logged, so the loaded
			// keystore is still returned.
			try {
				tmf.init(ks);
				KeyManagerFactory keyManagerFactory = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(ks, password);
				context = SSLContext.getInstance("SSL");
				context.init(keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);

			} catch (Exception e) {
				log.error("Error", e);
			}
			log.info("KeyStore loaded");
		} catch (Exception e) {
			log.error("Error", e);
			throw new IllegalStateException("Unable to load keystore", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		return ks;
	}

	/**
	 * getInfo sets domain and port before doConnection reads them. port stays null when the domain
	 * has no colon and the registry gives no port.
	 */
	String domain = null;
	String port = null;
	String userName = null;
	String password = null;

	CvLdapConnection ldapConnection = null;

	/**
	 * Always returns true once the connection object is constructed, because a constructor result
	 * is never null. isSecuredLdap comes from additionalInfos, with false passed to TryParse.bool
	 * as the fallback.
	 */
	private boolean doConnection(GenericMetaInfo info) throws Exception {
		String methodName = "doConnection";

		if (!CommonUtils.StringNullOrWhiteSpace((info.username))) {
			this.userName = info.username;
		}
		if (!CvSolrCommonUtils.StringNullOrWhiteSpace(info.password)) {
			this.password = CvSolrCommonUtils.CVDecrypt(info.password);
		}

		boolean isSecuredLdap = TryParse.bool(info.additionalInfos.get("isSecuredLdap"), false);
		
		log.info("{}::Obtaining LDAPConnection object", methodName);
		ldapConnection = new CvLdapConnectionImpl(domain, port, userName, password, isSecuredLdap, getfollowReferral());

		return ldapConnection != null;
	}

	/**
	 * Searches the connection's default search base with a filter that matches any object class,
	 * paging 1000 records at a time. After logging, the error is rethrown so getInfo can map it.
	 */
	private void getFirstLevelObjects(GenericMetaInfo response, GenericMetaInfo inputInfo  ) throws Exception {
		String methodName = "getFirstLevelObjects";
		List<GenericMetaInfo.NameValueMap> list = new ArrayList<GenericMetaInfo.NameValueMap>();
		int numberOfRecordsInPage = 1000;
		String searchFilter = "(objectClass=*)";

		try {
			String baseDN = ldapConnection.getDefaultSearchBase();
			log.debug("{}::Getting meta info for first level objects with search baseDN:{}, searchFilter:{}, number of records per LDAP page:{}",
					methodName, baseDN, searchFilter, numberOfRecordsInPage);
			
			list = ldapConnection.getGenericMetaInfoNameValueMap(baseDN, searchFilter, numberOfRecordsInPage);
			
			response.nameValueMaps = list;
		} catch (Exception e) {
			log.error("{}::Error processing search results for first level objects", methodName);
			throw e;
		}
	}
	
	/**
	 * Only the value "false", in any case, disables referral following. Null or any other value
	 * means referrals are followed.
	 */
	private boolean getfollowReferral() {
		String methodName = "getfollowReferral";
		CvConfig cvConfig = CvGuiceServletConfig.getInstance(CvConfig.class);
		String followReferral = cvConfig.getFollowReferral();
		log.debug("{}::Obtained followReferrals param as: {}", methodName, followReferral);
		if (followReferral != null){
			if (followReferral.equalsIgnoreCase("false")){
				log.info("{}:: Will ignore referrals.", methodName);
				return false; 
			}
		}
		log.info("{}:: Will follow referrals.", methodName);
		return true;
	}

	@Override
	public GenericMetaInfo getInfo(GenericMetaInfo inputInfo) {
		
		GenericMetaInfo response = new GenericMetaInfo();
		// "host:636" yields domain "host" and port "636". Any parts after a second colon are
		// dropped.
		domain = inputInfo.additionalInfos.get("domain");
		if(domain.contains(":")){
			String[] arr = domain.split(":");
			domain = arr[0];
			port = arr[1];
		}
		
		// check the Registry for tppm port and set this instance to connect to tppm
		Integer tppmPort = CommonUtils.getIntValueFromRegistry("ldaptppm_"+domain);
		// The lookup key uses the host without its port. A positive registry value replaces both
		// the host, with localhost, and the port.
		if(tppmPort != null && tppmPort > 0){
			domain = "localhost";
			port = tppmPort.toString();
		}
		
		try {
			if (doConnection(inputInfo)) {
				log.info("LDAP connection object obtained successfully. Retrieving first level objects");
				getFirstLevelObjects(response, inputInfo);
			}
		} catch (CvException e) {
			log.error(StackTraceUtil.getBriefErrorDetail(e));
			response.error = new ErrorObj(e.getErrorCode(), StackTraceUtil.getErrorMessage(e));
		} catch (Exception e) {
			log.error(StackTraceUtil.getBriefErrorDetail(e));
			response.error = new ErrorObj(1, StackTraceUtil.getErrorMessage(e));
		} 

		return response;
	}
}
