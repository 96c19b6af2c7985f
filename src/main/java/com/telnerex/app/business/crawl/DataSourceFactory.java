package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds data sources from a create or modify request. Subclasses register the data-source class
 * of each type name in impls; every such class has a public (crawlerType, collection) constructor.
 */
public class DataSourceFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(DataSourceFactory.class);

    protected Map<String, Class<? extends DataSource>> impls = new HashMap<String, Class<? extends DataSource>>();

    /** The controller owning the factory; it may still be under construction here. */
    protected transient CrawlerController cc;

    public DataSourceFactory(CrawlerController cc) {
        this.cc = cc;
    }

    /**
     * A new data source of the class registered for m's "type", with that type as its crawler type,
     * the id from "id", the display name from "name", and every entry of m as a property. Null when
     * no class is registered for the type.
     */
    public DataSource create(Map<String, Object> m, String collection) throws Exception {
        Object typeValue = m.get("type");
        String type = typeValue == null ? null : typeValue.toString();
        Class<? extends DataSource> cls = type == null ? null : impls.get(type);
        if (cls == null) {
            log.warn("No datasource class registered for type {}", type);
            return null;
        }
        DataSource ds = cls.getConstructor(String.class, String.class).newInstance(type, collection);
        Object id = m.get("id");
        if (id instanceof Number) {
            ds.setId(((Number) id).longValue());
        } else if (id != null) {
            ds.setId(Long.parseLong(id.toString().trim()));
        }
        Object name = m.get("name");
        ds.setDisplayName(name == null ? null : name.toString());
        for (Map.Entry<String, Object> e : m.entrySet()) {
            ds.setProperty(e.getKey(), e.getValue());
        }
        return ds;
    }
}
