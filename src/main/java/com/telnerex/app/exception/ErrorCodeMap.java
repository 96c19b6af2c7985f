/*
 * Turns free-text error messages into numeric error codes, and numeric codes back into messages.
 * At class load, a static block reads a JSON resource into an ErrorConf, whose ordered
 * preDefinedError list is held in confMsgs. extract scans a message for each listed substring and
 * hands the first match's one-based position to ErrorCodeUtil. The reverse lookup ignores that
 * list and reads the ErrorMessages resource bundle instead.
 */
package com.telnerex.app.exception;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class maps the predefined error messages to error codes
 * 
 */


public class ErrorCodeMap {

    private static Logger log = LoggerFactory.getLogger(ErrorCodeMap.class);

    private static String configName = "/com/telnerex/app/exception/predefinederrormsg.conf";
    private static ErrorConf confMsgs = null;
    private static String errorMessagesPropFile = "com/telnerex/app/exception/ErrorMessages";

    static {
        log.info("Initializing ErrorCode Configuration");
        InputStream iStream = ErrorCodeMap.class.getResourceAsStream(configName);
        BufferedReader br = null;
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(iStream));
            // Lines are appended with no separator, so the whole resource becomes one JSON string
            // before parsing.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }

        String confStr = sb.toString();
        // Gson fills ErrorConf.preDefinedError from the JSON key of the same name, and the order
        // of that list decides the codes extract returns.
        confMsgs = new Gson().fromJson(confStr, ErrorConf.class);
    }


    public static int extract(String msg) {
        return extract(msg, 0);
    }

    /**
     * Entries are checked in list order and the first substring found wins. Position i becomes key
     * i+1 for ErrorCodeUtil, so a match on the first entry looks up key 1 and yields 433, while a
     * match on the sixth entry looks up key 6, which has no mapping, and yields defaultValue.
     */
    public static int extract(String msg, int defaultValue) {
        for (int i = 0; i < confMsgs.preDefinedError.size(); i++) {
            if (msg.contains(confMsgs.preDefinedError.get(i))) {
                return ErrorCodeUtil.getErrorCode(i + 1, defaultValue);
            }
        }
        return defaultValue;
    }

    public static String getErrorMessageFromErrorCode(Long errorCode) {
        return getErrorMessageFromErrorCode(errorCode, null);
    }

    public static String getErrorMessageFromErrorCode(Long errorCode, String defaultErrorMessage) {
        // A null code becomes the key "null" through String.valueOf, and a code missing from the
        // bundle returns the caller's default.
        String errorCodeStr = String.valueOf(errorCode);
        ResourceBundle bundle = ResourceBundle.getBundle(errorMessagesPropFile, Locale.ROOT);
        if (bundle.containsKey(errorCodeStr)) {
            return bundle.getString(errorCodeStr);
        }
        return defaultErrorMessage;
    }
}
