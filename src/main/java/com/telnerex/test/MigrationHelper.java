/*
 * Reads a schema XML file and renders one self-closing fieldmetadata line for every field or
 * dynamicField element directly under a schema element that carries a skipdelete attribute,
 * holding its name and skipdelete values. main passes the path from the first argument to
 * getFieldMetaData and prints what comes back, which is null when nothing matches.
 * getFieldMetaData parses the file, builds one XPath union from two getMetadataLookup results and
 * hands it to XmlCommonUtils.getNodes.
 */
package com.telnerex.test;

import com.telnerex.solr.util.XmlCommonUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MigrationHelper {

    /**
     * Joins two XPath expressions into a union so both element kinds come back in one NodeList.
     */
    private final static String XPATH_OR = " | ";

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            MigrationHelper mh = new MigrationHelper();
            System.out.println(mh.getFieldMetaData(new File(args[0])));
        } else {
            System.err.println("Please provide full path to Schema.xml");
        }
    }

    public String getFieldMetaData(File configFile) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // keep external entities and DTDs out of the parse
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document document = dBuilder.parse(configFile);
        document.getDocumentElement().normalize();

        // For example, the first call yields //schema/field[@skipdelete], so the full query is
        // //schema/field[@skipdelete] | //schema/dynamicField[@skipdelete].
        String query = getMetadataLookup("field", "skipdelete") + XPATH_OR + 
            getMetadataLookup("dynamicField", "skipdelete"); 
        NodeList fieldNodes = XmlCommonUtils.getNodes(query, document);


        if (fieldNodes != null && fieldNodes.getLength() > 0) {
            StringBuilder str = new StringBuilder();
            for (int index = 0; index < fieldNodes.getLength(); index++) {
                // The cast holds because the query selects only element steps.
                Element fieldNode = (Element) fieldNodes.item(index);
                str.append("<").append("fieldmetadata").append(" ");
                str.append("name").append("=\"").append(fieldNode.getAttribute("name"))
                        .append("\" ");
                str.append("skipdelete").append("=\"").append(fieldNode.getAttribute("skipdelete"));
                str.append("\" ").append("/>").append(System.lineSeparator());

            }
            return str.toString();
        }

        return null;
    }

    private String getMetadataLookup(String fieldName, String metadataName) {
        String format = "//%s/%s[@%s]";
        return String.format(format, "schema", fieldName, metadataName);
    }

}
