package com.telnerex.common.util;

import com.telnerex.config.CvConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole application: blank checks, the Solr URL, cloud mode, the
 * settings object and the reversible cipher used for stored secrets.
 */
public class CommonUtils {

    /**
     * Scheme prefix of Solr URLs built from host:port/solr.
     */
    public static final String SOLR_URL_SCHEME = "http://";

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    protected CommonUtils() {
    }

    private static final class ConfigHolder {
        static final CvConfig INSTANCE = new CvConfig();
    }

    public static boolean StringNullOrWhiteSpace(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean CollectionNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * toString() of the value, or null.
     */
    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * toString() of the value, or def when the value is null.
     */
    public static String getString(Object value, String def) {
        return value == null ? def : value.toString();
    }

    /**
     * True when Solr runs in cloud mode, i.e. the zkHost system property is set.
     */
    public static boolean isSolrCloudSetup() {
        return !StringNullOrWhiteSpace(System.getProperty("zkHost"));
    }

    /**
     * Base URL of the local Solr, without a trailing slash: the cv.solr.url system property, or
     * http://localhost:&lt;jetty.port, default 8983&gt;/solr.
     */
    public static String getSolrUrl() {
        String url = System.getProperty("cv.solr.url");
        if (StringNullOrWhiteSpace(url)) {
            return SOLR_URL_SCHEME + "localhost:" + Integer.getInteger("jetty.port", 8983) + "/solr";
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The shared settings object, created on first use; safe to call from static initializers.
     */
    public static CvConfig getCvConfig() {
        return ConfigHolder.INSTANCE;
    }

    /**
     * Integer value of a machine-level setting, read from the settings file (there is no
     * registry on this platform). Null when the key is absent or not a whole number.
     */
    public static Integer getIntValueFromRegistry(String key) {
        String value = CvSolrCommonUtils.SettingProperties.getSettingString(key);
        if (StringNullOrWhiteSpace(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Encrypts text with AES-GCM under the configured key. The result is URL-safe Base64
     * without padding, so it never contains '.'. Null gives null and "" gives "".
     */
    public static String CVEncrpt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(getCvConfig()), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reverses CVEncrpt with the key of config (the shared settings when config is null). Null
     * and blank values are returned unchanged; a value that is not such a cipher text throws
     * IllegalArgumentException.
     */
    public static String CVDecrypt(CvConfig config, String cipherText) {
        if (StringNullOrWhiteSpace(cipherText)) {
            return cipherText;
        }
        byte[] in;
        try {
            in = Base64.getUrlDecoder().decode(cipherText.trim());
        } catch (IllegalArgumentException e) {
            in = new byte[0];
        }
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Value is not an encrypted string");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key(config == null ? getCvConfig() : config),
                    new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Value could not be decrypted: " + e.getMessage(), e);
        }
    }

    private static SecretKeySpec key(CvConfig config) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(config.getEncryptionKey().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
