package com.telnerex.config;

import com.telnerex.common.util.CvSolrCommonUtils.SettingProperties;
import com.telnerex.common.util.TryParse;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server settings, read once when the instance is built: a system property of the key's name
 * wins, then the key in the settings file (CV_DATA_HOME/setting/setting.properties), then the
 * default.
 */
@Singleton
public class CvConfig {

    private static final Logger log = LoggerFactory.getLogger(CvConfig.class);

    private final int statsSyncDelayOnStartup;
    private final int solrMetricsSchedulerIntervalMins;
    private final int solrMetricsPruneOlderThanDays;
    private final String[] solrMetricsUpdateEndpoints;
    private final String[] solrMetricsQueryEndpoints;
    private final String[] solrMetricsCacheTypes;
    private final String followReferral;
    private final Boolean webanalyticsForceLoadCores;
    private final int webAnalyticsRetention;
    private final boolean limitLdapAttributes;
    private final String ldapAttrList;
    private final boolean textExtractionSyncEnabled;
    private final String encryptionKey;

    @Inject
    public CvConfig() {
        Properties file = SettingProperties.getSettings();
        this.statsSyncDelayOnStartup = TryParse.integer(get(file, "statsSyncDelayOnStartup"), 5);
        this.solrMetricsSchedulerIntervalMins = TryParse.integer(get(file, "solrMetricsSchedulerIntervalMins"), 15);
        this.solrMetricsPruneOlderThanDays = TryParse.integer(get(file, "solrMetricsPruneOlderThanDays"), 30);
        this.solrMetricsUpdateEndpoints = split(get(file, "solrMetricsUpdateEndpoints"));
        this.solrMetricsQueryEndpoints = split(get(file, "solrMetricsQueryEndpoints"));
        this.solrMetricsCacheTypes = split(get(file, "solrMetricsCacheTypes"));
        this.followReferral = get(file, "followReferral");
        this.webanalyticsForceLoadCores = TryParse.bool(get(file, "webanalyticsforceloadcores"), Boolean.FALSE);
        this.webAnalyticsRetention = TryParse.integer(get(file, "webanalyticsRetentiondays"), 30);
        this.limitLdapAttributes = TryParse.bool(get(file, "limitLdapAttributes"), Boolean.FALSE);
        this.ldapAttrList = get(file, "ldapAttrList");
        this.textExtractionSyncEnabled = TryParse.bool(get(file, "textExtractionSyncEnabled"), Boolean.FALSE);
        String key = get(file, "cvEncryptionKey");
        this.encryptionKey = (key == null || key.isEmpty()) ? installationKey() : key;
        log.debug("Settings read: statsSyncDelayOnStartup={}, solrMetricsSchedulerIntervalMins={}, webanalyticsRetentiondays={}",
                this.statsSyncDelayOnStartup, this.solrMetricsSchedulerIntervalMins, this.webAnalyticsRetention);
    }

    /**
     * The cvEncryptionKey of the settings file; when it has none, a random key is appended to it
     * first, so that each installation has its own key.
     */
    private static synchronized String installationKey() {
        String key = SettingProperties.getSettingString("cvEncryptionKey");
        if (key == null || key.isEmpty()) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            key = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            Path file = Paths.get(SettingProperties.SETTING_FILE);
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, Arrays.asList("", "cvEncryptionKey=" + key), StandardCharsets.ISO_8859_1,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot store the encryption key in " + file, e);
            }
        }
        return key;
    }

    private static String get(Properties file, String key) {
        String value = System.getProperty(key);
        return (value != null) ? value : file.getProperty(key);
    }

    /**
     * Splits a comma-separated value into trimmed, non-empty items; null when there are none.
     */
    private static String[] split(String value) {
        if (value == null) {
            return null;
        }
        String[] items = Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toArray(String[]::new);
        return items.length == 0 ? null : items;
    }

    /**
     * Minutes from scheduling to the first run of the stats and metrics jobs.
     */
    public int getStatsSyncDelayOnStartup() {
        return this.statsSyncDelayOnStartup;
    }

    public int getSolrMetricsSchedulerIntervalMins() {
        return this.solrMetricsSchedulerIntervalMins;
    }

    public int getSolrMetricsPruneOlderThanDays() {
        return this.solrMetricsPruneOlderThanDays;
    }

    /**
     * Extra "UPDATE./path" metric keys, or null.
     */
    public String[] getSolrMetricsUpdateEndpoints() {
        return this.solrMetricsUpdateEndpoints;
    }

    /**
     * Extra "QUERY./path" metric keys, or null.
     */
    public String[] getSolrMetricsQueryEndpoints() {
        return this.solrMetricsQueryEndpoints;
    }

    /**
     * Extra "CACHE.searcher.xxx" metric keys, or null.
     */
    public String[] getSolrMetricsCacheTypes() {
        return this.solrMetricsCacheTypes;
    }

    /**
     * Raw value; null when unset.
     */
    public String getFollowReferral() {
        return this.followReferral;
    }

    public Boolean getWebanalyticsForceLoadCores() {
        return this.webanalyticsForceLoadCores;
    }

    /**
     * Days of web analytics data to keep.
     */
    public int getWebAnalyticsRetention() {
        return this.webAnalyticsRetention;
    }

    public boolean isLimitLdapAttributes() {
        return this.limitLdapAttributes;
    }

    /**
     * Comma-separated extra LDAP attributes, or null.
     */
    public String getLdapAttrList() {
        return this.ldapAttrList;
    }

    public boolean isTextExtractionSyncEnabled() {
        return this.textExtractionSyncEnabled;
    }

    /**
     * Pass phrase of the CVEncrpt/CVDecrypt cipher (setting cvEncryptionKey, else the key made for
     * this installation).
     */
    public String getEncryptionKey() {
        return this.encryptionKey;
    }
}
