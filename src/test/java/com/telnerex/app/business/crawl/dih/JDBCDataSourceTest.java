/*
 * Checks the XML form of a JDBC data source. An EloquaJDBCDataSource with driver, credentials,
 * queries and a comma-split field is written as request handler and data config elements. These
 * are reparsed from text and rebuilt through the JDBCDataSource constructor, then compared with
 * customEquals. After its settings change, dataConfigXml and requestHandlerXml are given the old
 * elements and must update them in place. A second test checks the transformer chosen for a regex
 * field.
 */
package com.telnerex.app.business.crawl.dih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.business.crawl.dih.eloqua.EloquaJDBCDataSource;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.solr.util.XmlCommonUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A JDBC data source written as request handler and data config XML, saved as text and read
 * back, is the same data source; a changed setting is seen, and an update in place keeps the rest.
 */
public class JDBCDataSourceTest {

    /**
     * Writing the element as text and parsing it into a new UTF-8 DOM document means the reading
     * side sees only what survives as saved XML, not live nodes of the writer's document.
     */
    private static Element reparse(Element element) throws Exception {
        String xml = XmlCommonUtils.toString(element, null);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Each build starts from a new empty DOM document.
     */
    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void handlerAndDataConfigRoundTrip() throws Exception {
        JDBCDataSource ds = new EloquaJDBCDataSource("eloqua", "shop");
        ds.setId(7);
        ds.setProperty("driver", "org.h2.Driver");
        ds.setProperty("url", "jdbc:h2:mem:x");
        ds.setProperty("username", "sa");
        // The password is stored encrypted with CommonUtils.CVEncrpt; the data config is expected
        // to hold the plain "secret", so dataConfigXml has to decrypt it.
        ds.setProperty("password", CommonUtils.CVEncrpt("secret"));
        ds.setProperty("sql_select_statement", "SELECT ID, TAGS FROM T");
        ds.setProperty("primary_key", "ID");
        // With a primary key and this delta query set, the source rebuilt from XML is expected to
        // report isIncremental.
        ds.setProperty("delta_sql_query", "SELECT ID FROM T WHERE C > '${dataimporter.last_index_time}'");
        // A root entity field that splits column TAGS on commas, carried as a list of
        // column-attribute maps.
        Map<String, String> field = new HashMap<String, String>();
        field.put("column", "TAGS");
        field.put("splitBy", ",");
        ds.setProperty("root_entity_fields", Collections.singletonList(field));

        Document doc = newDocument();
        Element handler = reparse(ds.requestHandlerXml(doc, null));
        Element dataConfig = reparse(ds.dataConfigXml(doc));
        // eloqua is found among the jdbc handlers; the data config holds the plain password
        assertEquals("jdbc", handler.getAttribute("type"));
        // Id 7 shows up in the handler name, in the config file name dataconfig_7.xml, and later
        // in the entity's preImportDeleteQuery data_source:7.
        assertEquals("/dataimport_7", handler.getAttribute("name"));
        assertEquals("dataconfig_7.xml", JDBCDataSource.getConfig(handler));
        assertTrue(XmlCommonUtils.toString(dataConfig, null).contains("password=\"secret\""));

        // The reading side is given the type "jdbc" and the reparsed elements; customEquals
        // compares settings, so the rebuilt object must match the original field by field.
        JDBCDataSource back = new JDBCDataSource("jdbc", "shop", handler, dataConfig);
        assertEquals(Long.valueOf(7), back.getId());
        assertTrue(back.isIncremental());
        assertTrue(ds.customEquals(back));

        // a changed query differs; updating the old config in place keeps its other parts
        ds.setProperty("sql_select_statement", "SELECT ID FROM T");
        // Without primary_key, the rebuilt handler is expected to lose its primary_key entry
        // rather than keep the old one.
        ds.removeProperty("primary_key");
        assertFalse(ds.customEquals(back));
        // A script element that ds does not produce is added to the old config, so finding it
        // afterwards shows dataConfigXml updated the element in place instead of replacing it.
        Document old = dataConfig.getOwnerDocument();
        old.getDocumentElement().appendChild(old.createElement("script"));
        Element updated = ds.dataConfigXml(old, old.getDocumentElement());
        assertNotNull(XmlCommonUtils.getNode("script", updated));
        // The XPath needs one entity that carries both the new query and the delete query for data
        // source 7.
        assertNotNull(XmlCommonUtils.getNode("document/entity[@query='SELECT ID FROM T'][@preImportDeleteQuery='data_source:7']", updated));
        // The handler is cloned so the one rebuilt earlier stays as it was.
        Element newHandler = ds.requestHandlerXml(handler.getOwnerDocument(), (Element) handler.cloneNode(true));
        assertEquals(null, XmlCommonUtils.getNode("lst/str[@name='primary_key']", newHandler));
        // Both updated elements, reparsed and rebuilt, must again match ds.
        assertTrue(ds.customEquals(new JDBCDataSource("jdbc", "shop", reparse(newHandler), reparse(updated))));
    }

    /**
     * A root entity field with a regex gets DIH's RegexTransformer on its entity, as splitBy does.
     */
    @Test
    public void regexFieldAddsRegexTransformer() throws Exception {
        JDBCDataSource ds = new EloquaJDBCDataSource("eloqua", "shop");
        ds.setId(8);
        ds.setProperty("sql_select_statement", "SELECT ID, PHONE FROM T");
        Map<String, String> field = new HashMap<String, String>();
        field.put("column", "PHONE");
        // The regex [^0-9] with an empty replaceWith strips everything but digits.
        field.put("regex", "[^0-9]");
        field.put("replaceWith", "");
        ds.setProperty("root_entity_fields", Collections.singletonList(field));

        // The XPath takes the first entity under document.
        Element entity = (Element) XmlCommonUtils.getNode("document/entity", reparse(ds.dataConfigXml(newDocument())));
        assertNotNull(entity);
        // On failure the message shows the transformer attribute actually written.
        assertTrue("transformer=\"" + entity.getAttribute("transformer") + "\"", entity.getAttribute("transformer").contains("RegexTransformer"));
    }
}
