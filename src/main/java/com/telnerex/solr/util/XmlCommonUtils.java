package com.telnerex.solr.util;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath look-ups, element creation and serialization of DOM documents (schema.xml,
 * solrconfig.xml, DIH data configs).
 */
public class XmlCommonUtils {

    /**
     * The first node the XPath expression selects from the context node (a Document or an
     * Element), or null when it selects none.
     */
    public static Node getNode(String xpath, Node context) throws XPathExpressionException {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODE);
    }

    /**
     * All nodes the XPath expression selects from the context node, in document order.
     */
    public static NodeList getNodes(String xpath, Node context) throws XPathExpressionException {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
    }

    /**
     * Creates an element with the given attributes and text (either may be null), appends it to
     * parent when parent is not null, and returns it.
     */
    public static Element createNode(String tag, Map<String, String> attributes, String text, Node parent, Document doc) {
        Element element = doc.createElement(tag);
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                element.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        if (text != null) {
            element.setTextContent(text);
        }
        if (parent != null) {
            parent.appendChild(element);
        }
        return element;
    }

    /**
     * Writes the document to the file, replacing it. The document's own whitespace is kept as is,
     * so a file that is read, edited and saved again does not gain blank lines.
     */
    public static void saveXML(Document doc, Path file) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(doc), new StreamResult(file.toFile()));
    }

    /**
     * Serializes the node to text with the given transformer output properties (names from
     * javax.xml.transform.OutputKeys, e.g. "indent" -> "yes"); null means the defaults.
     */
    public static String toString(Node node, Map<String, String> outputProperties) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        if (outputProperties != null) {
            for (Map.Entry<String, String> property : outputProperties.entrySet()) {
                transformer.setOutputProperty(property.getKey(), property.getValue());
            }
        }
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
