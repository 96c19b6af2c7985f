/*
 * Validation runs as a chain of early returns. The required settings are checked first, then the
 * driver class is instantiated, then a trial connection is opened and closed. The first failure
 * stops the chain, so the list holds at most one ErrorObj. Each setting is read from the input map
 * through text.
 */
package com.telnerex.app.business.crawl.dih;

import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.core.SolrCore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the connection settings of a JDBC data-source request against the core that will crawl
 * it: driver, URL and select statement given, driver class loadable by the core, and a connection
 * that opens with the user and (encrypted) password of the request.
 */
public class JDBCDataSourceValidator {

    private static final Logger log = LoggerFactory.getLogger(JDBCDataSourceValidator.class);

    private JDBCDataSourceValidator() {
    }

    /**
     * The errors found, stopping at the first; an empty list when the settings work.
     */
    public static List<ErrorObj> validate(SolrCore core, Map<String, Object> input) throws Exception {
        List<ErrorObj> errors = new ArrayList<ErrorObj>();
        // text turns any value into its toString(), so a non-String value is checked by its text.
        // An absent key gives null.
        String driver = text(input.get("driver"));
        String url = text(input.get("url"));
        String username = text(input.get("username"));
        String password = text(input.get("password"));
        String select = text(input.get("sql_select_statement"));

        // The order of these checks decides which single error is reported. For example, a request
        // with neither driver nor URL gets only code 22.
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(driver)) {
            errors.add(new ErrorObj(22, "driver information not available"));
            return errors;
        }
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(url)) {
            errors.add(new ErrorObj(21, "Connection URL is not provided"));
            return errors;
        }
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(select)) {
            errors.add(new ErrorObj(28, "Empty query information supplied"));
            return errors;
        }

        // The driver class is resolved in the core's resource loader when a core is given, and in
        // this class's own loader otherwise.
        ClassLoader classLoader = core != null ? core.getResourceLoader().getClassLoader()
                : JDBCDataSourceValidator.class.getClassLoader();
        Driver jdbcDriver;
        try {
            jdbcDriver = (Driver) Class.forName(driver, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            log.info("Loading JDBC driver {} failed: {}", driver, e.getMessage());
            errors.add(new ErrorObj(25, "unknown JDBC driver class name"));
            return errors;
        }

        // A blank username or password leaves that property unset, so the driver connects with
        // whatever default it applies.
        Properties props = new Properties();
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(username)) {
            props.setProperty("user", username);
        }
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(password)) {
            // The request carries the password encrypted. A null result from CVDecrypt sends an
            // empty password rather than leaving the property out.
            String plain = CvSolrCommonUtils.CVDecrypt(password);
            props.setProperty("password", plain == null ? "" : plain);
        }
        Connection conn = null;
        try {
            conn = jdbcDriver.connect(url, props);
            // Under the JDBC contract, Driver.connect returns null for a URL the driver does not
            // handle rather than throwing. That case therefore gets its own code-26 message.
            if (conn == null) {
                errors.add(new ErrorObj(26, "Could not create jdbc connection. The driver " + driver
                        + " does not accept the URL " + url));
            }
        } catch (SQLException ex) {
            errors.add(new ErrorObj(26, "Could not create jdbc connection. Please recheck driver, URL, username and password. Database exception: "
                    + ex.getMessage()));
        } finally {
            // The connection only proves the settings work, so it is closed at once. A failure
            // while closing is logged and adds no error.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.warn("Closing the jdbc connection failed. {}", StackTraceUtil.getBriefErrorDetail(e));
                }
            }
        }
        return errors;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
