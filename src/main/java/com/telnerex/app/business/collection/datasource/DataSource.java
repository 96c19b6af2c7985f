package com.telnerex.app.business.collection.datasource;

import com.telnerex.app.business.schedular.Schedule;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A configured data source. It is stored with Gson as the datasourceConfig of a "datasource"
 * document in the datasourceinfo core, so every non-static, non-transient field below (and those
 * of the subclasses) is persisted. Crawler settings live in the property map. After a round trip
 * through Gson its numbers come back as Double, objects as maps and arrays as lists, so the typed
 * getters accept Number, String and Boolean values alike.
 */
public class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Property holding the push counter stamped on every document of a crawl. */
    private static final String SEA_PUSH_COUNTER = "sea_push_counter";

    /** Longer integers lose digits as Double, so they are stored as text. */
    private static final long MAX_EXACT_DOUBLE = 1L << 53;

    /**
     * Data-source types. The constant name is both the type string of the data source and the key
     * of its crawler controller.
     */
    public enum Type {
        csv, jdbc, eloqua, salesforce, exe, file, http, ldap, web, nas, blank, dbanalysis, email, onedrive,
        sharepoint, twitter, facebook;

        /**
         * The constant of that exact (case-sensitive) name, or null for null or unknown names.
         */
        public static Type GetEnum(String type) {
            Type dsType = null;
            try {
                dsType = Type.valueOf(type);
            } catch (Exception e) {
            }
            return dsType;
        }
    }

    protected Long id;
    private String type;
    private String crawlerType;
    private String collection;
    private String displayName;
    private Date createDate;
    private Date lastModified;
    private Schedule schedule;
    private Map<String, Object> properties = new HashMap<String, Object>();

    protected DataSource() {
    }

    /**
     * @param type        the data-source type string
     * @param crawlerType the crawler type, the key of the controller that crawls it
     * @param collection  the core the data source feeds
     */
    protected DataSource(String type, String crawlerType, String collection) {
        this.type = type;
        this.crawlerType = crawlerType;
        this.collection = collection;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Same as getId().
     */
    public Long getDsId() {
        return id;
    }

    /**
     * The id wrapped; derived from the id each time, not stored.
     */
    public DataSourceId getDataSourceId() {
        return new DataSourceId(id);
    }

    public String getType() {
        return type;
    }

    public String getCrawlerType() {
        return crawlerType;
    }

    public String getCollection() {
        return collection;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    /**
     * Job name of the data source: type, id and display name with spaces turned into '-', e.g.
     * "jdbc_42_My-DB". Subclasses mostly build their own.
     */
    public String getJobNameKey() {
        String dsName = getDisplayName();
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsName)) {
            dsName = "";
        } else {
            dsName = dsName.replace(' ', '-');
        }
        return String.format("%s_%s_%s", type, id, dsName);
    }

    /**
     * Name of the scheduler job of this data source. A data source has one schedule, so this is its
     * job name key whatever the schedule holds.
     */
    public String getJobNameKey(Schedule schedule) {
        return getJobNameKey();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * The stored value, or def when the property is absent or null.
     */
    public Object getProperty(String name, Object def) {
        Object value = properties.get(name);
        return value == null ? def : value;
    }

    /**
     * Integers beyond the exact range of a double (2^53) are stored as their decimal text, so that
     * they survive the JSON round trip; getLong reads them back.
     */
    public void setProperty(String name, Object value) {
        if ((value instanceof Long && ((Long) value > MAX_EXACT_DOUBLE || (Long) value < -MAX_EXACT_DOUBLE))
                || value instanceof BigInteger) {
            value = value.toString();
        }
        properties.put(name, value);
    }

    public Object removeProperty(String name) {
        return properties.remove(name);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces all properties with a copy of the given map. A "name" among them becomes the display
     * name, so a modify renames the data source.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties == null ? new HashMap<String, Object>()
                : new HashMap<String, Object>(properties);
        Object name = this.properties.get("name");
        if (name != null) {
            displayName = name.toString();
        }
    }

    /**
     * A new mutable map that the data source factory can turn back into this data source: all
     * properties plus "id" (text), "name", "type" (the crawler type) and "corename".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>(properties);
        map.put("id", id == null ? null : id.toString());
        map.put("name", displayName);
        map.put("type", crawlerType);
        map.put("corename", collection);
        return map;
    }

    /**
     * Text of a property, or null when absent. Whole numbers have no ".0", and maps and lists are
     * given as JSON.
     */
    public String getString(String name) {
        return asString(properties.get(name));
    }

    public String getString(String name, String def) {
        String value = getString(name);
        return value == null ? def : value;
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    /**
     * True or false from a Boolean or the text "true"/"false" (any case); def otherwise.
     */
    public boolean getBoolean(String name, boolean def) {
        Object value = properties.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String text = value.toString().trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return def;
    }

    /**
     * 0 when the property is absent or not a number.
     */
    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int def) {
        return (int) getLong(name, def);
    }

    public long getLong(String name, long def) {
        Object value = properties.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            String text = value.toString().trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }
        return def;
    }

    /**
     * The property as a map of texts, read from a map or a JSON-object string; an empty map when it
     * is absent or neither.
     */
    public Map<String, String> getHashMap(String name) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Object value = properties.get(name);
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            value = new Gson().fromJson((String) value, Map.class);
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(e.getKey()), asString(e.getValue()));
            }
        }
        return result;
    }

    /**
     * Push counter of the next crawl (property sea_push_counter; 0 when unset).
     */
    public int getSeaPushCounter() {
        return getInt(SEA_PUSH_COUNTER, 0);
    }

    /**
     * Counter of the previous push, i.e. the current one minus 1.
     */
    public int getPrevSeaPushCounter() {
        return getSeaPushCounter() - 1;
    }

    /**
     * Adds 1 to the push counter. The caller stores the data source afterwards.
     */
    public void incrSeaPushCounter() {
        properties.put(SEA_PUSH_COUNTER, getSeaPushCounter() + 1);
    }

    /**
     * The "password" property decrypted; null or "" as stored when it is blank.
     */
    public String getDecrytedPassword() {
        String password = getString("password");
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(password)) {
            return password;
        }
        return CvSolrCommonUtils.CVDecrypt(password);
    }

    /**
     * JSON text of the "lookupparams" property: a list is serialised, a text returned as it is,
     * anything else gives null.
     */
    public String getLookupParamString() {
        Object value = properties.get("lookupparams");
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Collection) {
            return new Gson().toJson(value);
        }
        return null;
    }

    private static String asString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e18) {
                return Long.toString((long) d);
            }
            return value.toString();
        }
        if (value instanceof Map || value instanceof Collection) {
            return new Gson().toJson(value);
        }
        return value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataSource)) {
            return false;
        }
        return Objects.equals(id, ((DataSource) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", type=" + type + ", crawlerType=" + crawlerType
                + ", collection=" + collection + ", name=" + displayName + "]";
    }
}
