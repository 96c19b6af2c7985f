package com.telnerex.app.business.crawl.dih;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CvSolrCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * JDBC data source crawled by a DataImportHandler of its core. Each one has its own handler
 * "/dataimport_&lt;id&gt;" in solrconfig.xml (marked type="jdbc", also for the eloqua and
 * salesforce kinds) and its own data config file "dataconfig_&lt;id&gt;.xml" in the conf directory.
 * The data config has one data source and one entity named "root": query = sql_select_statement,
 * pk = primary_key, deltaQuery = delta_sql_query (DIH derives the delta import query from query
 * and pk), preImportDeleteQuery = this data source's documents, and one field element per entry of
 * root_entity_fields. The handler defaults carry primary_key for the update chain.
 */
public class JDBCDataSource extends DataSource {

    private static final long serialVersionUID = 1L;

    private static final String DIH_CLASS = "org.apache.solr.handler.dataimport.DataImportHandler";
    private static final String HANDLER_PREFIX = "/dataimport_";
    private static final String HANDLER_TYPE = "jdbc";
    private static final String ROOT_ENTITY = "root";

    private static final String DRIVER = "driver";
    private static final String URL = "url";
    private static final String USERNAME = "username";
    private static final String SELECT_QUERY = "sql_select_statement";
    private static final String PRIMARY_KEY = "primary_key";
    private static final String DELTA_QUERY = "delta_sql_query";
    private static final String ROOT_ENTITY_FIELDS = "root_entity_fields";

    /** Plain password read from a data config file; only set on data sources built from XML. */
    private transient String configPassword;

    protected JDBCDataSource() {
    }

    public JDBCDataSource(String crawlerType, String collection) {
        this(DataSource.Type.jdbc.toString(), crawlerType, collection);
    }

    protected JDBCDataSource(String type, String crawlerType, String collection) {
        super(type, crawlerType, collection);
        // New data sources start their push counter at 1.
        setProperty("sea_push_counter", 1);
    }

    /**
     * Rebuilds a data source from its request handler and data config elements, with the id from
     * the handler name and the settings the data config holds; used to compare with customEquals.
     */
    public JDBCDataSource(String crawlerType, String collection, Element requestHandler, Element dataConfig) {
        super(DataSource.Type.jdbc.toString(), crawlerType, collection);
        String name = requestHandler.getAttribute("name");
        if (name.startsWith(HANDLER_PREFIX)) {
            setId(Long.parseLong(name.substring(HANDLER_PREFIX.length()).trim()));
        }
        Element dataSource = child(dataConfig, "dataSource", null);
        if (dataSource != null) {
            setAttributeProperty(DRIVER, dataSource, "driver");
            setAttributeProperty(URL, dataSource, "url");
            setAttributeProperty(USERNAME, dataSource, "user");
            configPassword = dataSource.hasAttribute("password") ? dataSource.getAttribute("password") : null;
        }
        Element entity = rootEntity(dataConfig);
        if (entity != null) {
            setAttributeProperty(SELECT_QUERY, entity, "query");
            setAttributeProperty(PRIMARY_KEY, entity, "pk");
            setAttributeProperty(DELTA_QUERY, entity, "deltaQuery");
            List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
            for (Element field : children(entity, "field")) {
                NamedNodeMap attributes = field.getAttributes();
                Map<String, String> map = new LinkedHashMap<String, String>();
                for (int i = 0; i < attributes.getLength(); i++) {
                    map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                if (!map.isEmpty()) {
                    fields.add(map);
                }
            }
            setProperty(ROOT_ENTITY_FIELDS, fields);
        }
    }

    /**
     * True for the types crawled through a JDBC data config: jdbc, eloqua and salesforce.
     */
    public static boolean IsTypeOfJDBC(DataSource.Type type) {
        return Arrays.asList(DataSource.Type.jdbc, DataSource.Type.eloqua, DataSource.Type.salesforce)
                .contains(type);
    }

    /**
     * Name of the data config file of a DIH request handler (its defaults/config), or null.
     */
    public static String getConfig(Element requestHandler) {
        Element defaults = child(requestHandler, "lst", "defaults");
        Element config = defaults == null ? null : child(defaults, "str", "config");
        if (config == null) {
            return null;
        }
        String name = config.getTextContent();
        return name == null ? null : name.trim();
    }

    protected String currentDSType() {
        return DataSource.Type.jdbc.toString();
    }

    public String requestHandlerName() {
        return HANDLER_PREFIX + id;
    }

    public String dataConfigFilename() {
        return "dataconfig_" + id + ".xml";
    }

    /**
     * File in which DIH keeps the time of the last import of this handler.
     */
    public String dataConfigPropertyFile() {
        return "dataimport_" + id + ".properties";
    }

    /**
     * True when a delta query is configured, so a crawl after the first can be a delta import.
     */
    public boolean isIncremental() {
        return !CvSolrCommonUtils.StringNullOrWhiteSpace(getString(DELTA_QUERY));
    }

    /**
     * The request handler element of this data source; old (a copy of the current element of the
     * same document) is updated when given, else a new element is made.
     */
    public Element requestHandlerXml(Document doc, Element old) {
        Element handler = old != null ? old : doc.createElement("requestHandler");
        handler.setAttribute("name", requestHandlerName());
        handler.setAttribute("class", DIH_CLASS);
        handler.setAttribute("type", HANDLER_TYPE);
        Element defaults = child(handler, "lst", "defaults");
        if (defaults == null) {
            defaults = doc.createElement("lst");
            defaults.setAttribute("name", "defaults");
            handler.appendChild(defaults);
        }
        Element config = child(defaults, "str", "config");
        if (config == null) {
            config = doc.createElement("str");
            config.setAttribute("name", "config");
            defaults.appendChild(config);
        }
        config.setTextContent(dataConfigFilename());
        // The update chain copies the request's primary_key column into contentid, so a delta
        // import replaces the documents of changed rows.
        Element pk = child(defaults, "str", PRIMARY_KEY);
        if (text(PRIMARY_KEY) == null) {
            if (pk != null) {
                defaults.removeChild(pk);
            }
        } else {
            if (pk == null) {
                pk = doc.createElement("str");
                pk.setAttribute("name", PRIMARY_KEY);
                defaults.appendChild(pk);
            }
            pk.setTextContent(text(PRIMARY_KEY));
        }
        return handler;
    }

    /**
     * A new data config element, created with the given document.
     */
    public Element dataConfigXml(Document doc) {
        Element root = doc.createElement("dataConfig");
        Element dataSource = doc.createElement("dataSource");
        fillDataSource(dataSource);
        root.appendChild(dataSource);
        Element document = doc.createElement("document");
        root.appendChild(document);
        Element entity = doc.createElement("entity");
        entity.setAttribute("name", ROOT_ENTITY);
        document.appendChild(entity);
        fillRootEntity(doc, entity);
        return root;
    }

    /**
     * Updates the data source and the root entity of an existing data config in place and returns
     * it; anything else in it is kept. Null when old lacks either part.
     */
    public Element dataConfigXml(Document doc, Element old) {
        if (old == null) {
            return null;
        }
        Element dataSource = child(old, "dataSource", null);
        Element entity = rootEntity(old);
        if (dataSource == null || entity == null) {
            return null;
        }
        fillDataSource(dataSource);
        fillRootEntity(doc, entity);
        return old;
    }

    /**
     * True when both give the same data config: id, driver, url, user, password, query, primary
     * key, delta query and root entity fields.
     */
    public boolean customEquals(JDBCDataSource other) {
        if (other == null) {
            return false;
        }
        return Objects.equals(getId(), other.getId())
                && Objects.equals(text(DRIVER), other.text(DRIVER))
                && Objects.equals(text(URL), other.text(URL))
                && Objects.equals(text(USERNAME), other.text(USERNAME))
                && Objects.equals(blankToNull(plainPassword()), blankToNull(other.plainPassword()))
                && Objects.equals(text(SELECT_QUERY), other.text(SELECT_QUERY))
                && Objects.equals(text(PRIMARY_KEY), other.text(PRIMARY_KEY))
                && Objects.equals(text(DELTA_QUERY), other.text(DELTA_QUERY))
                && rootEntityFields().equals(other.rootEntityFields());
    }

    private void fillDataSource(Element dataSource) {
        dataSource.setAttribute("type", "JdbcDataSource");
        setOrRemove(dataSource, "driver", text(DRIVER));
        setOrRemove(dataSource, "url", text(URL));
        setOrRemove(dataSource, "user", text(USERNAME));
        setOrRemove(dataSource, "password", blankToNull(plainPassword()));
    }

    private void fillRootEntity(Document doc, Element entity) {
        setOrRemove(entity, "query", text(SELECT_QUERY));
        setOrRemove(entity, "pk", text(PRIMARY_KEY));
        setOrRemove(entity, "deltaQuery", text(DELTA_QUERY));
        // A full import cleans only this data source's documents, not the whole core.
        entity.setAttribute("preImportDeleteQuery", "data_source:" + id);
        for (Element field : children(entity, "field")) {
            entity.removeChild(field);
        }
        boolean regex = false;
        boolean template = false;
        for (Map<String, String> map : rootEntityFields()) {
            Element field = doc.createElement("field");
            for (Map.Entry<String, String> e : map.entrySet()) {
                field.setAttribute(e.getKey(), e.getValue());
            }
            regex |= map.containsKey("splitBy") || map.containsKey("regex");
            template |= map.containsKey("template");
            entity.appendChild(field);
        }
        List<String> transformers = new ArrayList<String>();
        for (String t : entity.getAttribute("transformer").split(",")) {
            if (!t.trim().isEmpty() && !transformers.contains(t.trim())) {
                transformers.add(t.trim());
            }
        }
        if (regex && !transformers.contains("RegexTransformer")) {
            transformers.add("RegexTransformer");
        }
        if (template && !transformers.contains("TemplateTransformer")) {
            transformers.add("TemplateTransformer");
        }
        setOrRemove(entity, "transformer", transformers.isEmpty() ? null : String.join(",", transformers));
    }

    private String plainPassword() {
        return configPassword != null ? configPassword : getDecrytedPassword();
    }

    private String text(String property) {
        return blankToNull(getString(property));
    }

    /**
     * The root_entity_fields property as attribute maps, without empty entries and null values.
     */
    private List<Map<String, String>> rootEntityFields() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        Object value = getProperty(ROOT_ENTITY_FIELDS);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (!(item instanceof Map)) {
                    continue;
                }
                Map<String, String> map = new LinkedHashMap<String, String>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        map.put(e.getKey().toString(), e.getValue().toString());
                    }
                }
                if (!map.isEmpty()) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    private void setAttributeProperty(String property, Element element, String attribute) {
        if (element.hasAttribute(attribute)) {
            setProperty(property, element.getAttribute(attribute));
        }
    }

    private static String blankToNull(String value) {
        return CvSolrCommonUtils.StringNullOrWhiteSpace(value) ? null : value;
    }

    private static void setOrRemove(Element element, String attribute, String value) {
        if (value == null) {
            element.removeAttribute(attribute);
        } else {
            element.setAttribute(attribute, value);
        }
    }

    private static Element rootEntity(Element dataConfig) {
        Element document = child(dataConfig, "document", null);
        if (document == null) {
            return null;
        }
        List<Element> entities = children(document, "entity");
        for (Element entity : entities) {
            if (ROOT_ENTITY.equals(entity.getAttribute("name"))) {
                return entity;
            }
        }
        return entities.isEmpty() ? null : entities.get(0);
    }

    /** First child element with the tag and, when name is given, that name attribute. */
    private static Element child(Element parent, String tag, String name) {
        for (Element e : children(parent, tag)) {
            if (name == null || name.equals(e.getAttribute("name"))) {
                return e;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
