/*
 * Answers a metadata request against a JDBC source: getInfo loads the named driver class from the
 * jars in the shared library directory through a fresh class loader, connects with the request's
 * URL and credentials, and then lists tables or views, describes the columns and primary keys of
 * the requested tables, or runs a flat query and returns sample rows. The driver, loader and
 * connection are held in instance fields, so isValidDriver has to run before doConnection, and
 * doConnection before any populate or execute method. getInfo closes the connection and the loader
 * in its finally block. Every failure is turned into a CvException code and then into
 * response.error instead of being thrown to the caller.
 */
package com.telnerex.app.business.meta;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.crawl.dih.DIHCrawlerController;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCInfoFetch extends BaseMetaInfo {

	private static final Logger log = LoggerFactory.getLogger(JDBCInfoFetch.class);
	/**
	 * Set by doConnection, read by executeFlatQuery, populateColumnInfos and populateTableNames,
	 * and closed in getInfo's finally block.
	 */
	private Connection connection = null;
	private Driver jdbcDriver = null;
	/**
	 * Kept only so that getInfo can close it after the request, which releases the jar files it
	 * opened.
	 */
	private URLClassLoader driverLoader = null;

	/**
	 * Returns true or throws; it never returns false. The "user" and "password" properties are set
	 * only when they are non-blank, and the password arrives encrypted and is decrypted with
	 * CVDecrypt first. connect is called on the driver instance loaded by isValidDriver, so
	 * jdbcDriver must be set before this runs.
	 */
	private Boolean doConnection(GenericMetaInfo info) throws Exception {
		
		String connectionUrl = null;
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(info.url)) {
			throw new CvException(21, "Connection URL is not provided");
		}
		
		connectionUrl = info.url;
		Properties props = new Properties();
		if (!CvSolrCommonUtils.StringNullOrWhiteSpace((info.username))) {
			props.setProperty("user", info.username);
		}
		if (!CvSolrCommonUtils.StringNullOrWhiteSpace((info.password))) {
			String password = CvSolrCommonUtils.CVDecrypt(info.password);
			props.setProperty("password", password);
		}
		try {
			connection = jdbcDriver.connect(connectionUrl, props);
			// By the JDBC Driver contract, connect returns null when the driver does not accept
			// the URL, so that case is turned into an SQLException and reported with the same code
			// 26.
			if (connection == null) {
				throw new java.sql.SQLException();
			}
		} catch (java.sql.SQLException ex) {
			String msg = "Could not create jdbc connection. Please recheck driver, URL, username and password. ";
			log.info(msg + ex.getMessage());
			// The driver's own message replaces the generic hint when it has one, so the caller
			// sees the specific cause.
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace((ex.getMessage()))) {
				msg = ex.getMessage();
			}

			throw new CvException(26, msg);
		}
		return true;
	}

	/*
	 * Executes query retrieved from GenericMetaInfo.QueryInfo.query and retrieves samples and populates them
	 *  in response GenericMetaInfo.QueryInfo.outputInfos
	 * Returns response type GenericMetaInfo.QueryInfo with GenericMetaInfo.OutputInfo
	 * */
	private void executeFlatQuery(GenericMetaInfo inputInfo, GenericMetaInfo response) throws CvException {
		ResultSet resultSet = null;
		Statement stmt = null;
		GenericMetaInfo.QueryInfo queryInfo = inputInfo.queryInfo;
		try {
			// Sample size is 1 unless the request gives a positive outputInfos.rowsCnt. A missing
			// outputInfos or a rowsCnt of 0 yields one row.
			int rowCount = 1;
			if (queryInfo.outputInfos != null && queryInfo.outputInfos.rowsCnt > 0) {
				rowCount = queryInfo.outputInfos.rowsCnt;
			}

			stmt = DIHCrawlerController.createStatement(connection, rowCount, rowCount);
			String sql = queryInfo.query;
			//workaround for JDBC Drill where maxrows and fetchsize are not honored
			if (inputInfo.driver.equalsIgnoreCase("org.apache.drill.jdbc.Driver")) {
				String sqlWithoutLimit = "";
				log.info("org.apache.drill.jdbc.Driver does not support max rows or fetch size. Adding a LIMIT... ");
				// The regex is case-insensitive and dot-all, and it matches only a query that ends
				// in "limit <digits>". Everything before the last "limit" is kept, so "select *
				// from t limit 500" with rowCount 10 becomes "select * from t  LIMIT 10". A query
				// without a trailing limit simply has the clause appended.
				if (sql.matches("(?is).*\\blimit\\s+\\d+\\s*$")) {
					int startIdx = sql.toLowerCase().lastIndexOf("limit");
					for (int i=0; i<startIdx; i++) {
						char a = sql.charAt(i);
						sqlWithoutLimit+=a;
					}
					sql = sqlWithoutLimit;
				}
		        sql += " LIMIT "+rowCount;
			}
			log.debug("Executing SQL: " + sql);
			long start = System.nanoTime(); 
			resultSet = DIHCrawlerController.executeStatement(stmt, sql);
			log.trace("Time taken for sql :" + TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS));
			// JDBC column indexes are 1-based, hence the i + 1. Each column's label and database
			// type name come from the result set metadata.
			int count = resultSet.getMetaData().getColumnCount();
			response.queryInfo = new GenericMetaInfo.QueryInfo();
			response.queryInfo.init();
			for (int i = 0; i < count; i++) {
				GenericMetaInfo.ColumnsMetaInfo columnInfo = new GenericMetaInfo.ColumnsMetaInfo();
				columnInfo.columnName = resultSet.getMetaData().getColumnLabel(i + 1);
				columnInfo.dataType = resultSet.getMetaData().getColumnTypeName(i + 1);
				response.queryInfo.columnNames.add(columnInfo);
			}

			response.queryInfo.outputInfos = new GenericMetaInfo.OutputInfo();
			response.queryInfo.outputInfos.init();

			// Each row is stored as a list of raw column objects in column order, matching the
			// order of columnNames.
			while (resultSet.next()) {

				ArrayList<Object> columns = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					columns.add(resultSet.getObject(i + 1));
				}
				response.queryInfo.outputInfos.rows.add(columns);
			}
			log.info("Total number of rows retrieved {}, with column count {}",
					response.queryInfo.outputInfos.rows.size(), count);
		} catch (SQLException e) {
			String message = StackTraceUtil.getErrorMessage(e);
			log.error("Failed to execute the query [" + queryInfo.query + "]. Exception : " + message);
			throw new CvException(28, message);
		} finally {
			// Close failures are only logged, so they cannot replace an exception already being
			// thrown.
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					log.warn("Failed to close result set. Error: {}", e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					log.warn("Failed to close statement. Error: {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * Both isValidDriver and doConnection either return true or throw, so the branch runs whenever
	 * no exception occurs. A non-flat request with no tables listed gets a table or view listing;
	 * one with tables gets their column and key details. A flat request must carry a non-blank
	 * query, or it fails with code 28.
	 */
	@Override
	public GenericMetaInfo getInfo(GenericMetaInfo inputInfo) {

		GenericMetaInfo response = new GenericMetaInfo();

		try {
			if (inputInfo.driver == null) {
				throw new CvException(22, "driver information not available");
			}
			if (isValidDriver(inputInfo.driver) && doConnection(inputInfo)) {
				if (!inputInfo.isFlatQuery) {
					String requestType = null;
					if (inputInfo.additionalInfos != null && inputInfo.additionalInfos.containsKey("requestType")) {
						requestType = inputInfo.additionalInfos.get("requestType");
					}
					if (inputInfo.schemaInfo == null || inputInfo.schemaInfo.tablesInfo == null
							|| inputInfo.schemaInfo.tablesInfo.isEmpty()) {
						populateTableNames(response, requestType);
					} else {
						populateColumnInfos(inputInfo.schemaInfo, response);
					}
				} else {
					if(inputInfo.queryInfo == null || CvSolrCommonUtils.StringNullOrWhiteSpace(inputInfo.queryInfo.query)) {
						throw new CvException(28, "Empty query information supplied");
					}
					executeFlatQuery(inputInfo, response);
				}
			}
		} catch (CvException e) {
			// A CvException keeps its own code, and any other exception is reported as code 1.
			response.error = new ErrorObj(e.getErrorCode(), StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info: " + StackTraceUtil.getBriefErrorDetail(e));
		} catch (Exception e) {
			response.error = new ErrorObj(1, StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info: " + StackTraceUtil.getBriefErrorDetail(e));
		} finally {
			// A failure to close the connection overwrites any error already set on the response
			// with code 18.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					response.error = new ErrorObj(18, StackTraceUtil.getErrorMessage(e));
					log.error("Exception while closing connection." + e);
				}
			}
			if (driverLoader != null) {
				try {
					driverLoader.close();
				} catch (IOException e) {
					log.error("Exception while closing the driver class loader." + e);
				}
			}
		}
		return response;
	}

	/**
	 * Builds a class loader over every file ending in ".jar" directly inside CV_SHARED_LIB_HOME,
	 * loads and initializes the named class there, and instantiates it through its no-argument
	 * constructor. Any failure, including a class that is not a java.sql.Driver, becomes code 25.
	 */
	private Boolean isValidDriver(String driver) throws CvException {
		try {
			
			// load the driver through a class loader over the shared library jars
			File dependencyDirectory = new File(CvSolrConstants.CV_SHARED_LIB_HOME);
			File[] files = dependencyDirectory.listFiles();
			ArrayList<URL> urls = new ArrayList<URL>();
			for(int i=0; i<files.length; i++)
			{
			    if(files[i].getName().endsWith(".jar"))
			        urls.add(files[i].toURL());
			}
			driverLoader = URLClassLoader.newInstance(urls.toArray(new URL[urls.size()]));
			
			Class.forName(driver, true, driverLoader);
			// connect is later called on this instance directly, so the driver does not have to be
			// registered with DriverManager or be on the application class path.
			jdbcDriver = (Driver) Class.forName(driver, true, driverLoader).getDeclaredConstructor().newInstance();
			log.debug("Driver [" + driver + "] loaded after setting current context");
		}catch (Exception ee) {
			String message = "Load Driver [" + driver + "] failed with exception :" + StackTraceUtil.getErrorMessage(ee);
			throw new CvException(25, message);
		}

		return true;
	}

	/**
	 * Adds one TableInfo per requested table to response.schemaInfo, holding its column names, its
	 * type names and its primary key columns. Any SQLException becomes code 291.
	 */
	private void populateColumnInfos(GenericMetaInfo.SchemaInfo schemaInfo, GenericMetaInfo response)
			throws CvException {
		ResultSet res = null;
		ResultSet pKeys = null;
		try {
			if(response.schemaInfo == null) {
				response.schemaInfo = new GenericMetaInfo.SchemaInfo();
				response.schemaInfo.init();;
			}
			DatabaseMetaData meta = connection.getMetaData();
			GenericMetaInfo.TableInfo tblInfo = null;
			// Maps java.sql.Types integer codes to constant names, so a DATA_TYPE of 12 is
			// reported as "VARCHAR".
			HashMap<Integer, String> typeMap = MetaInfoFactory.getJdbcTypeName();
			for (GenericMetaInfo.TableInfo inputTblInfo : schemaInfo.tablesInfo) {
				tblInfo = new GenericMetaInfo.TableInfo();
				tblInfo.init();
				tblInfo.tableName = inputTblInfo.tableName;
				// names listed as schema.table (catalog.table without schemas) are split back
				String catalog = null, schema = null, table = inputTblInfo.tableName;
				// Only the first dot splits the name, so "a.b.c" gives qualifier "a" and table
				// "b.c". A name starting with a dot is looked up whole. For "sales.orders",
				// "sales" becomes the schema when the database supports schemas, and the catalog
				// otherwise.
				int dot = table.indexOf('.');
				if (dot > 0) {
					if (meta.supportsSchemasInTableDefinitions())
						schema = table.substring(0, dot);
					else
						catalog = table.substring(0, dot);
					table = table.substring(dot + 1);
				}
				res = meta.getColumns(catalog, schema, table, null);
				while (res.next()) {
					GenericMetaInfo.ColumnsMetaInfo columnInfo = new GenericMetaInfo.ColumnsMetaInfo();
					columnInfo.columnName = res.getString("COLUMN_NAME");
					columnInfo.dataType = typeMap.get(res.getInt("DATA_TYPE"));
					tblInfo.columnNames.add(columnInfo);
				}
				// Each table's cursors are closed inside the loop before the variables are reused,
				// and the finally block covers the last ones if an error interrupts.
				res.close();

				pKeys = meta.getPrimaryKeys(catalog, schema, table);
				if (pKeys != null) {
					while (pKeys.next()) {
						String columnName = pKeys.getString("COLUMN_NAME");
						tblInfo.primaryKey.add(columnName);
					}
					pKeys.close();
				}
				response.schemaInfo.tablesInfo.add(tblInfo);
			}
		} catch (java.sql.SQLException e) {
			String message = "Failed to populate table information. Exception :" + StackTraceUtil.getErrorMessage(e);
			throw new CvException(291, message);
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					log.warn("Failed to close result set. Error: {}", e.getMessage());
				}
			}
			if (pKeys != null) {
				try {
					pKeys.close();
				} catch (SQLException e) {
					log.warn("Failed to close result set. Error: {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * Lists every table, or every view when requestType equals "fetchDBViews" in any case, with no
	 * catalog, schema or name filter. Names are prefixed with the schema, or the catalog when
	 * there is no schema, which is the qualified form populateColumnInfos splits back.
	 */
	private void populateTableNames(GenericMetaInfo response, String requestType) throws CvException {
		ResultSet res = null;
		try {
			GenericMetaInfo.TableInfo tblInfo = null;
			if(response.schemaInfo == null) {
				response.schemaInfo = new GenericMetaInfo.SchemaInfo();
				response.schemaInfo.init();;
			}
			DatabaseMetaData meta = connection.getMetaData();
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(requestType) && requestType.equalsIgnoreCase("fetchDBViews")) {
				res = meta.getTables(null, null, null, new String[] { "VIEW" });
			} else {
				res = meta.getTables(null, null, null, new String[] { "TABLE" });
			}
			String schema = null;
			String cat = null;
			while (res.next()) {
				tblInfo = new GenericMetaInfo.TableInfo();

				schema = res.getString("TABLE_SCHEM");
				cat = res.getString("TABLE_CAT");
				if (!CvSolrCommonUtils.StringNullOrWhiteSpace(schema)) {
					tblInfo.tableName = schema + "." + res.getString("TABLE_NAME");
				} else if (!CvSolrCommonUtils.StringNullOrWhiteSpace(cat)) {
					tblInfo.tableName = cat + "." + res.getString("TABLE_NAME");
				} else {
					tblInfo.tableName = res.getString("TABLE_NAME");
				}
				response.schemaInfo.tablesInfo.add(tblInfo);
			}
		} catch (java.sql.SQLException e) {
			String message = "Failed to populate table information. Exception :" + StackTraceUtil.getErrorMessage(e);
			throw new CvException(291, message);
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					log.warn("Failed to close result set. Error: {}", e.getMessage());
				}
			}
		}
	}
}
