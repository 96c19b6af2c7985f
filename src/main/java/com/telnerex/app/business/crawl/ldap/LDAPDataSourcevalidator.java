/*
 * Validates an LDAP data source and can add matching fields to the target collection's schema.
 * validateBasicInputs is the entry point. It checks the credentials, connects to the server
 * (possibly through a local port taken from the registry), reads the attribute metadata and closes
 * the connection. It then checks each attribute name against the collection's index schema and
 * bulk-creates fields for attributes that match dynamic fields. The static specialFields map is
 * shared by every instance. setStopFlag reaches the connection only after validateBasicInputs has
 * created it.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.crawl.csv.CSVDataSourceValidator;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SchemaFields;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.telnerex.solr.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPDataSourcevalidator {

 
  /**
   * One attribute's metadata as returned by getAttributeMetaInfo; isSingleVauled later becomes the
   * inverse of the created field's multiValued setting.
   */
  static class LdapAttributeMetaInfo {
    boolean isSingleVauled = false;
    String name;
    String ldapDataType;

	public String getLdapDataType() {
		return ldapDataType;
	}

	public String getName() {
		return name;
	}

	public boolean isSingleVauled() {
		return isSingleVauled;
	}

	public void setLdapDataType(String ldapDataType) {
		this.ldapDataType = ldapDataType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSingleVauled(boolean isSingleVauled) {
		this.isSingleVauled = isSingleVauled;
	}
  }

  public static final String UTF8_BOM = "\u00EF\u00BB\u00BF";
  public static final String UNICODE_STRING = "64.2.5.5.12";
  public static final String UTC_TIME_STRING = "23.2.5.5.11";
  public static final String GENERAL_TIME_STRING = "23.2.5.5.11";
  public static final String LARGE_INTEGER = "65.2.5.5.16";
  public static final String INTEGER = "2.2.5.5.9";
  public static final String  BOOLEAN = "1.2.5.5.8";
  public static final String  DEFAULT = "x.x.x.x.x";
  
  private transient static  Logger log = LoggerFactory.getLogger(LDAPDataSourcevalidator.class);
  
  static Map<String,String> dataTypeLookup = new HashMap<String,String>();
  /**
   * Maps an attribute name to a field type that replaces the type chosen by getSchemaField; being
   * static, it is shared by all instances and refilled with the same keys on every validation.
   */
  static Map<String,String> specialFields = new HashMap<String,String>();
  
  /**
   * Turns a dotted domain into a search base, adding a comma after every part except the last, so
   * "corp.example.com" gives "DC=corp,DC=example,DC=com".
   */
  public static String buildSearchBase(String domain) {
    StringBuilder str = new StringBuilder();

    String[] DCString = domain.split("\\.");
    for (int i = 0; i < DCString.length; i++) {
      if (i + 1 == DCString.length) {
        str.append("DC=" + DCString[i]);
      } else {
        str.append("DC=" + DCString[i] + ",");
      }
    }
    return str.toString();

  }
  
  /**
   * Volatile so that a stop request made from another thread is seen by the thread running the
   * validation.
   */
  private volatile boolean stopFlag = false;
  private CvConfig config;
  private CvLdapConnection ldapConnection = null;


  public LDAPDataSourcevalidator(CvConfig config, LdapDataSource ldapDS) {
		this.config = config;
	}

  /**
   * Reads the setting from the injector's CvConfig, not the instance field; only the text "false"
   * in any letter case disables referrals, while null or any other value follows them.
   */
  private boolean getFollowReferral() {
		String methodName = "getfollowReferral";
		CvConfig config = CvGuiceServletConfig.getInstance(CvConfig.class);
		String followReferral = config.getFollowReferral();
		log.debug("{}::Obtained followReferrals param as: {}", methodName, followReferral);
		
		if (followReferral != null && followReferral.equalsIgnoreCase("false")) {
			log.debug("{}:: Will ignore referrals", methodName);
			return false;
		}
		else {
			log.debug("{}:: Will follow referrals", methodName);
			return true;
		}
	}
  
  public boolean isStopFlag() {
    return stopFlag;
  }
  
	public void populateFieldtoDataTypeMap() {
		specialFields.put("msExchRecordedName", "text_general");
		specialFields.put("lastLogonTimestamp", "epoch");
		specialFields.put("lastLogon", "epoch");
		specialFields.put("pwdLastSet", "epoch");
		specialFields.put("accountExpires", "epoch");

	}

  
  /**
   * Forwards the flag to the live connection; before validateBasicInputs has connected, only the
   * flag itself changes.
   */
  public void setStopFlag(boolean stopFlag) {
    this.stopFlag = stopFlag;
    if (ldapConnection != null) {
    	ldapConnection.setStopProcess(stopFlag);
    }
  }

  /**
   * Method that can be used to validate the connection to LDAP server. This will also check if any of the LDAP attribute names
   * have invalid characters in them.
   * Params:
   * coreContainer: CvCoreContainer object
   * ds - LDAP data source
   * createFields - If this is true, fields will be created from the attributes else no fields will be created.
   * @return false if no attribute meta info was returned, true otherwise
   * @throws Exception
   */
  public boolean validateBasicInputs(CvCoreContainer coreContainer, LdapDataSource ds, boolean createFields) throws Exception {
	List<LdapAttributeMetaInfo> 	lst=null;
	String methodName = "validateBasicInputs";
	
    try {
      // Fails with code 451 before any connection attempt when either credential is null or
      // whitespace.
      if (StringUtils.isStringNullOrWhiteSpace(ds.getString("username")) || StringUtils.isStringNullOrWhiteSpace(ds.getString("password"))) {
        throw new CvException(451, "User name or password is blank");
      }
      // Falls back to false when the property cannot be read as a boolean.
      boolean isSecured = TryParse.bool(ds.getProperty(LdapDataSource.IS_SECURED_LDAP), false);
      populateFieldtoDataTypeMap();
      // Page size handed to getAttributeMetaInfo when it reads attributes.
      int numberOfRecordsInPage = 1000;
      String domain = ds.getString("domain");
      String port = null;
      // Splits "host:port" input, so "dc1.corp.com:636" gives domain "dc1.corp.com" and port
      // "636"; without a colon the port stays null.
      if (domain.contains(":")) {
    	  // This is the case where user enter domain:port which we need to support
          String[] arr = domain.split(":");
		  domain = arr[0];	
		  port = arr[1];
      }
      
      
      // TPPM may redirect the ldap connection for a domain; in that case the registry value "ldaptppm_<domain>"
      // holds the local port number to use to connect to LDAP
      Integer tppmPort = CommonUtils.getIntValueFromRegistry("ldaptppm_" + domain);
      
      // A positive registry value overrides the host and any typed port, so a value of 3890 makes
      // the connection go to localhost:3890.
      if (tppmPort != null && tppmPort.intValue() > 0) {
    	  domain = "localhost";
    	  port = tppmPort.toString();
      }
      
	// The connection is kept in a field so that setStopFlag can reach it while the metadata is
	// being fetched.
	try {
		// Connect to LDAP server and get meta-info
		ldapConnection = new CvLdapConnectionImpl(domain, port, ds.getString("username"), ds.getDecrytedPassword(), isSecured,
				getFollowReferral());
	} catch (CvException e) {
		log.error("{}::" + StackTraceUtil.getBriefErrorDetail(e), methodName);
		throw e;
	}

	  
      try {
      log.info("{}::Connection and binding to LDAP server successful. Fetching LDAP schema", methodName);

      // The finally block closes the connection on every path, including the early false return,
      // so no connection remains open during the schema work.
      lst = ldapConnection.getAttributeMetaInfo(numberOfRecordsInPage);
      
      if (lst == null) {
        return false;
      }
      }catch (Exception e) {
    	   log.error("{}::" + StackTraceUtil.getBriefErrorDetail(e), methodName);
    	   throw new CvException(1, " Error fetching LDAP attribute meta info");
      }
      finally {
    	  if (ldapConnection != null) 
    		  ldapConnection.close();
      }
      
      // Fetch the index schema of the collection to check the attribute names against
      IndexSchema idxSch = CoreCollections.getIndexSchema(coreContainer, ds.getCollection());
      
      // Get map of all field(custom_(field)_s) which are custom and corresponding to its datatype.
      Map<String, String> customToSolrFieldMap = CrawlerUtils.getLDAPcustomToSolrFieldMap(idxSch);
  	  String defaultField = SchemaConfBase.getDefaultFieldTypeName(idxSch);

      List<CvSchemaField> newFields = new ArrayList<CvSchemaField>();
      Map<String,CvSchemaField> fieldMap =  new HashMap<String, CvSchemaField>();
      
      LdapAttributeMetaInfo[] fieldnames=null;
      fieldnames = lst.toArray(new LdapAttributeMetaInfo[lst.size()]);
      StringBuilder invalidFields = new StringBuilder();
      for (int i = 0; i < fieldnames.length; i++) {
        String fieldName = fieldnames[i].getName();
        String customDataType = fieldnames[i].getLdapDataType();
        
        String originalFieldName = fieldName;
        // Special characters are replaced before the name is checked; invalid names are collected
        // rather than thrown, so one error can list all of them.
        fieldName = SchemaConfBase.replaceSpecialChar(originalFieldName);
        if (!SchemaConfBase.isValidFieldName(fieldName)) {
          String msg = "Column at index [%d] with name [%s] (original fieldname : %s) is not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
          
          msg = String.format(msg, i, fieldName, originalFieldName);
          log.info(msg);
          invalidFields.append(originalFieldName + " , ");
          continue;
        }
        
        CvSchemaField field = null;
        
        // Attributes with no matching schema field, or whose match is not dynamic, are skipped
        // without any message.
        if (idxSch.getFieldOrNull(fieldName) == null || !idxSch.isDynamicField(fieldName)) {
        	// Only attributes that map to a dynamic field are created
        	continue;
        }
        
		field = CSVDataSourceValidator.getSchemaField(fieldName, customDataType, customToSolrFieldMap,
				defaultField);
		// A single-valued attribute yields a field that is not multi-valued, and any other
		// attribute yields a multi-valued field.
		field.setMultiValued(!fieldnames[i].isSingleVauled());
		newFields.add(field);
		
        // The type override is applied after the field is already in newFields; it still takes
        // effect because the list holds the same object.
        if(specialFields.containsKey(fieldName)) {
        	field.setType(specialFields.get(fieldName));
        }
        fieldMap.put(fieldName, field);
      }
      
      // Any invalid name fails the whole call with code 60 before field creation, so no fields are
      // created even when other names are valid.
      if (invalidFields.length()> 0) {
    	  String exception = "Fields " +invalidFields.toString() + "are not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
    	  log.warn(exception);
          throw new CvException(60,exception);
      }
      

      // With createFields false the call only validates and reports success.
      if (!createFields) {
        return true;      // Return if we do not have to create fields
      }
      
  
      // Create the fields if there is something to be created
      if (newFields.size() > 0) {
        SchemaFields sch = new SchemaFields(config, coreContainer, ds.getCollection());
        ErrorObj err = sch.performSchemaFieldOperBulk(newFields);
        if (err != null && err.getErrorCode() > 0) {
          throw new CvException(err.getErrorCode(), err.getErrorMessage());
        }
      }
      

    } catch (Exception e) {
      // Rethrows the exception unchanged, so callers see the original code and message.
      throw e;
    }
    return true;
  }
}
