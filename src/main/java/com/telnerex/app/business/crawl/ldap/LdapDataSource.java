/*
 * Describes an LDAP data source and holds shared LDAP lookup data. Static tables translate
 * directory error codes into text and into numeric message codes. Another static table lists the
 * attribute names known for LDAP entries, extended from configuration when the class is
 * initialised. Each instance starts with its push counter property set to 1 and derives a job name
 * from its id and display name.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class LdapDataSource extends DataSource {

	private static final long serialVersionUID = 1L;

	// constants
	public static final String DOMAIN_CONTROLLER = "domain";
	/**
	 * Matches any entry that has both an objectCategory and an objectClass value.
	 */
	public static final String DEFAULT_SEARCH_FILTER = "(&(objectCategory=*)(objectClass=*))";
	
	/**
	 * Public field backing isSecuredLdap(); it defaults to plain LDAP.
	 */
	public boolean isSecuredLdap = false;

	public static final String DEFAULT_SECURE_LDAP_PORT = "636";
	public static final String DEFAULT_LDAP_PORT = "389";

	
	/**
	 * Filled once in the static block; keys are codes kept as text, so "49" and "52e" are distinct
	 * keys.
	 */
	public static Map<String, String> errorCodeLookup = null;

	/**
	 * Uses the same keys as errorCodeLookup; "49" and "52e" both map to 454, so two texts share
	 * one message code.
	 */
	public static Map<String, Integer> messageCodeLookup = null;

	/**
	 * A mutable public set, so entries added here or by other code are seen by every user of the
	 * class.
	 */
	public static Set<String> ldapAttrSet = null;

	static {
		errorCodeLookup = new HashMap<String, String>();
		errorCodeLookup.put("525", "User not found");
		errorCodeLookup.put("49", "LDAP server invalid credentials");
		errorCodeLookup.put("52e", "AD invalid credentials");
		errorCodeLookup.put("530", "Not Permitted to Login at this time");
		errorCodeLookup.put("531", "Restricted to specific machines");
		errorCodeLookup.put("532", "Password expired");
		errorCodeLookup.put("533", "Account Disabled");
		errorCodeLookup.put("568", "Error too many context IDs");
		errorCodeLookup.put("701", "Account Expired");
		errorCodeLookup.put("773", "User must reset password");

		messageCodeLookup = new HashMap<String, Integer>();
		messageCodeLookup.put("525", 453);
		messageCodeLookup.put("49", 454);
		messageCodeLookup.put("52e", 454);
		messageCodeLookup.put("530", 455);
		messageCodeLookup.put("531", 456);
		messageCodeLookup.put("532", 457);
		messageCodeLookup.put("533", 458);
		messageCodeLookup.put("568", 459);
		messageCodeLookup.put("701", 460);
		messageCodeLookup.put("773", 461);

		ldapAttrSet = new HashSet<>();
		ldapAttrSet.add("addressType");
		ldapAttrSet.add("c");
		ldapAttrSet.add("cn");
		ldapAttrSet.add("co");
		ldapAttrSet.add("company");
		ldapAttrSet.add("countryCode");
		ldapAttrSet.add("dNSHostName");
		ldapAttrSet.add("department");
		ldapAttrSet.add("description");
		ldapAttrSet.add("disabledGatewayProxy");
		ldapAttrSet.add("displayName");
		ldapAttrSet.add("distinguishedName");
		ldapAttrSet.add("domainName");
		ldapAttrSet.add("extensionAttribute1");
		ldapAttrSet.add("extensionAttribute2");
		ldapAttrSet.add("extensionAttribute3");
		ldapAttrSet.add("extensionAttribute4");
		ldapAttrSet.add("extensionAttribute5");
		ldapAttrSet.add("extensionAttribute6");
		ldapAttrSet.add("extensionAttribute7");
		ldapAttrSet.add("extensionAttribute8");
		ldapAttrSet.add("extensionAttribute9");
		ldapAttrSet.add("extensionAttribute10");
		ldapAttrSet.add("extensionAttribute11");
		ldapAttrSet.add("extensionAttribute12");
		ldapAttrSet.add("extensionAttribute13");
		ldapAttrSet.add("extensionAttribute14");
		ldapAttrSet.add("extensionAttribute15");
		ldapAttrSet.add("givenName");
		ldapAttrSet.add("groupType");
		ldapAttrSet.add("homeDirectory");
		ldapAttrSet.add("homeDrive");
		ldapAttrSet.add("instanceType");
		ldapAttrSet.add("lastLogon");
		ldapAttrSet.add("lastLogonTimestamp");
		ldapAttrSet.add("location");
		ldapAttrSet.add("mail");
		ldapAttrSet.add("managedObjects");
		ldapAttrSet.add("memberOf");
		ldapAttrSet.add("msExchArchiveQuota");
		ldapAttrSet.add("msExchMailboxGuid");
		ldapAttrSet.add("name");
		ldapAttrSet.add("objectCategory");
		ldapAttrSet.add("objectClass");
		ldapAttrSet.add("objectClassCategory");
		ldapAttrSet.add("objectSid");
		ldapAttrSet.add("operatingSystem");
		ldapAttrSet.add("ou");
		ldapAttrSet.add("postalAddress");
		ldapAttrSet.add("postalCode");
		ldapAttrSet.add("proxyAddresses");
		ldapAttrSet.add("sAMAccountName");
		ldapAttrSet.add("sAMAccountType");
		ldapAttrSet.add("servicePrincipalName");
		ldapAttrSet.add("sn");
		ldapAttrSet.add("st");
		ldapAttrSet.add("streetAddress");
		ldapAttrSet.add("telephoneNumber");
		ldapAttrSet.add("title");
		ldapAttrSet.add("userPrincipalName");
		ldapAttrSet.add("whenChanged");
		ldapAttrSet.add("whenCreated");
		ldapAttrSet.add("objectGUID");

		//more common attributes
		ldapAttrSet.add("manager");
		ldapAttrSet.add("mailNickname");
		ldapAttrSet.add("physicalDeliveryOfficeName");
		ldapAttrSet.add("userAccountControl");
		ldapAttrSet.add("managedBy");

		//add additional attributes from property file
		String ldapAttrListStr = CommonUtils.getCvConfig().getLdapAttrList();
		if (!CommonUtils.StringNullOrWhiteSpace(ldapAttrListStr))  {     
			// Items are split on commas and trimmed, so "mail, title" adds mail and title; a name
			// already present is kept only once.
			ldapAttrSet.addAll(Arrays.stream(ldapAttrListStr.split(",")).map(String::trim).collect(Collectors.toList()));
		}

	}

	// Stores the search filters
	public String SEARCH_FILTERS = "searchfilters";

	// Stores the returned attributes
	public String RETURNED_ATTRIBUTES = "attributes";
	
	/**
	 * Unlike the two keys above, this and SEARCH_BASE_LIST are static.
	 */
	public static String IS_SECURED_LDAP = "isSecuredLdap";

	public static String SEARCH_BASE_LIST = "searchbaselist";
	
	LdapDataSource() {
	}

	public LdapDataSource(String crawlerType, String collection) {
		super(Type.ldap.toString(), crawlerType, collection);
		// Seeds sea_push_counter with 1, so the counter has a value before any crawl runs.
		setProperty("sea_push_counter", 1);
	}
	

	/**
	 * Builds the key from id and display name: id 42 with name "HR Users" gives ldap_42_HR-Users,
	 * and a blank or null name gives ldap_42_. Only space characters are replaced; other
	 * whitespace stays.
	 */
	public String getJobNameKey() {
		String dsId 	= getId().toString();
		String dsName 	= this.getDisplayName(); 
	
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(dsName))
			dsName = "";
		else
			dsName = dsName.replace(' ', '-');
			
		return String.format("ldap_%s_%s", dsId, dsName);
	}
	
	
	public boolean isSecuredLdap() {
		return isSecuredLdap;
	}

	public void setSecuredLdap(boolean isSecured) {
		isSecuredLdap = isSecured;
	}
}
