package com.telnerex.common.util;

import com.telnerex.common.CvSolrConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommonUtils plus JSON and settings-file helpers.
 */
public class CvSolrCommonUtils extends CommonUtils {

    private static final Logger log = LoggerFactory.getLogger(CvSolrCommonUtils.class);

    protected CvSolrCommonUtils() {
    }

    /**
     * CVDecrypt with the shared settings.
     */
    public static String CVDecrypt(String cipherText) {
        return CVDecrypt(getCvConfig(), cipherText);
    }

    /**
     * Base64 of the UTF-8 bytes; null gives null.
     */
    public static String Base64Encode(String value) {
        return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * JSON through Gson (fields, not getters; null fields left out). Parsed whole numbers become
     * Long, other numbers Double.
     */
    public static class JsonHelper {

        private static final Gson GSON = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
        }.getType();

        public static String getJsonString(Object object) {
            return GSON.toJson(object);
        }

        /**
         * Parses a JSON object; null or empty text gives null.
         */
        public static Map<String, Object> getMapStringObject(String json) {
            return GSON.fromJson(json, MAP_TYPE);
        }
    }

    /**
     * The settings file CV_DATA_HOME/setting/setting.properties, read on each call. A missing
     * file reads as empty.
     */
    public static class SettingProperties {

        public static final String SETTING_FILE = CvSolrConstants.CV_DATA_HOME + File.separator + "setting"
                + File.separator + "setting.properties";

        /**
         * The value of key, or null when absent.
         */
        public static String getSettingString(String key) {
            return getSettings().getProperty(key);
        }

        public static Properties getSettings() {
            Properties props = new Properties();
            File file = new File(SETTING_FILE);
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    props.load(in);
                } catch (IOException e) {
                    log.warn("Cannot read settings file {}: {}", SETTING_FILE, e.getMessage());
                }
            }
            return props;
        }
    }
}
