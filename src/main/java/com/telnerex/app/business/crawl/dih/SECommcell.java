/*
 * Builds JDBC connection settings for a SQL Server database from a host, an instance, a database
 * name and an encrypted access string. populateCommcellDetails decrypts the string and has
 * targetCSCreds split it into username and password. It then returns them with the URL and, when
 * the driver is available, the driver class; the password is encrypted again first.
 */
package com.telnerex.app.business.crawl.dih;

import com.telnerex.app.business.api.JDBCDriverManager;
import com.telnerex.common.util.CvSolrCommonUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SECommcell {
    
    public static Map<String,String> populateCommcellDetails(String sqlAccessInfo, String ccHostName, String dbName, String sqlInstance){
        Map<String,Object> inputCollection = new HashMap<>();
        Map<String,String> output = new HashMap<>();
        inputCollection.put("newcore", "True");
        JDBCDriverManager jdbc = new JDBCDriverManager(null);
    	List<String> driverLst = jdbc.retrieveJdbcDriver(inputCollection);
        if( driverLst.contains("com.microsoft.sqlserver.jdbc.SQLServerDriver") ){
            output.put("driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        }
        String[] cred = targetCSCreds(CvSolrCommonUtils.CVDecrypt(sqlAccessInfo));
    	output.put("username", cred[0]);
    	output.put("password", CvSolrCommonUtils.CVEncrpt(cred[1]));
        if(CvSolrCommonUtils.StringNullOrWhiteSpace(dbName)){
            dbName = "CommServ";
        }
    	output.put("url", MessageFormat.format("jdbc:sqlserver://{0};instanceName={1};databaseName={2}",ccHostName,sqlInstance,dbName));
        return output;
    }
    
    // Value format: <length of username digits><username><password>
    private static String[] targetCSCreds(String value){
        // Example: for 4userpass1 the digit run is 4, so count is 1, the username is substring(1,
        // 5) = user and the password is pass1. A value with no leading digit makes parseInt throw
        // NumberFormatException.
        String num="";
        String[] cred = new String[2];
        int count = 0;
        int no = 0;
        for(int i =0;i<value.length();i++){
            char c = value.charAt(i);
            if(!Character.isDigit(c))
                break;
            num=num+c;
            count = count+1;
        }
        no = Integer.parseInt(num);
        String username = value.substring(count, count+no);
        String pwd = value.substring(count+no, value.length());
        cred[0]=username;
        cred[1]=pwd;
        return cred;
    }
}
