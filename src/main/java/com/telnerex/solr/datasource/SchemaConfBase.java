package com.telnerex.solr.datasource;

import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.util.XmlCommonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.xpath.XPathExpressionException;

import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM access to the schema file and solrconfig.xml of one core, read from the directory the core
 * loads its configuration from (instanceDir/conf, or the config set it shares). Field operations
 * edit the classic schema file, save it and reload the core; when the reload fails the previous
 * file is put back. The static rules decide which field names and types are accepted.
 */
public abstract class SchemaConfBase {

	private static final Logger log = LoggerFactory.getLogger(SchemaConfBase.class);

	/** Transformer output properties for the configuration files written as text. */
	public static final Map<String, String> ATTRIBS;
	static {
		Map<String, String> attribs = new HashMap<>();
		attribs.put(OutputKeys.INDENT, "yes");
		attribs.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
		attribs.put("{http://xml.apache.org/xslt}indent-amount", "2");
		ATTRIBS = Collections.unmodifiableMap(attribs);
	}

	/** Copy-field destinations behind the searchDefault, autocomplete and spellcheck flags. */
	public static final String SEARCH_DEFAULT_FIELD = "defaultSearchField";
	public static final String AUTOCOMPLETE_FIELD = "autocomplete";
	public static final String SPELL_FIELD = "spell";

	private static final Pattern FIELD_NAME = Pattern.compile("[a-zA-Z0-9_\\-]+");
	private static final Pattern DYN_FIELD_NAME = Pattern.compile("\\*[a-zA-Z0-9_\\-]+|[a-zA-Z0-9_\\-]+\\*");
	/** ASCII punctuation and blanks other than '_' and '-'. */
	private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\p{Punct}\\s&&[^_\\-]]");

	private static final ConcurrentHashMap<String, Object> coreLocks = new ConcurrentHashMap<>();

	protected final CvConfig config;
	protected final CvCoreContainer coreContainer;
	protected final String coreName;

	private Path confDir;
	private Path schemaFilePath;
	private Path solrConfigFilePath;
	private Document schemaDoc;
	private Document configDoc;

	protected SchemaConfBase(CvConfig config, CvCoreContainer coreContainer, String coreName) {
		this.config = config;
		this.coreContainer = coreContainer;
		this.coreName = coreName;
	}

	/**
	 * The default type for values of unknown data type: text_general, else string, else the
	 * first type the schema declares; null without a schema.
	 */
	public static String getDefaultFieldTypeName(IndexSchema schema) {
		if (schema == null || schema.getFieldTypes().isEmpty())
			return null;
		Map<String, ?> types = schema.getFieldTypes();
		if (types.containsKey("text_general"))
			return "text_general";
		if (types.containsKey("string"))
			return "string";
		return types.keySet().iterator().next();
	}

	/** True when the type name is one of the given schema field types (exact match). */
	public static boolean isFieldTypeValid(String type, List<String> fieldTypes) {
		return type != null && fieldTypes != null && fieldTypes.contains(type);
	}

	/** A field name holds only a-z A-Z 0-9 - _ and is not empty. */
	public static boolean isValidFieldName(String name) {
		return name != null && FIELD_NAME.matcher(name).matches();
	}

	/** A dynamic field name is a valid field name with one leading or trailing '*'. */
	public static boolean isValidDynFieldName(String name) {
		return name != null && DYN_FIELD_NAME.matcher(name).matches();
	}

	/**
	 * Trims the name and replaces ASCII punctuation and blanks other than '_' and '-' by '_', e.g.
	 * "First Name." gives "First_Name_". Other characters are kept, so isValidFieldName can still
	 * reject them. Null gives null.
	 */
	public static String replaceSpecialChar(String name) {
		if (name == null)
			return null;
		return SPECIAL_CHARS.matcher(name.trim()).replaceAll("_");
	}

	public String getCoreName() {
		return coreName;
	}

	/** The parsed schema file of the core. The same instance is returned until a field operation. */
	public Document getSchemaDoc() {
		if (schemaDoc == null)
			schemaDoc = parse(getSchemaFilePath());
		return schemaDoc;
	}

	/** The parsed solrconfig.xml of the core; the same instance is returned on every call. */
	public Document getConfigDoc() {
		if (configDoc == null)
			configDoc = parse(getSolrConfigFilePath());
		return configDoc;
	}

	public Path getSchemaFilePath() {
		resolvePaths();
		return schemaFilePath;
	}

	public Path getSolrConfigFilePath() {
		resolvePaths();
		return solrConfigFilePath;
	}

	/** The directory the core reads its configuration files from. */
	protected Path getConfDir() {
		resolvePaths();
		return confDir;
	}

	private synchronized void resolvePaths() {
		if (confDir != null)
			return;
		SolrCore core = coreContainer == null ? null : coreContainer.getCore(coreName);
		if (core == null)
			throw new IllegalStateException("Core [" + coreName + "] doesnt exist");
		try {
			confDir = Paths.get(core.getResourceLoader().getConfigDir());
			schemaFilePath = confDir.resolve(core.getCoreDescriptor().getSchemaName());
			solrConfigFilePath = confDir.resolve(core.getCoreDescriptor().getConfigName());
		} finally {
			core.close();
		}
	}

	protected static Document parse(Path file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			return factory.newDocumentBuilder().parse(file.toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("Could not parse " + file + ": " + e.getMessage(), e);
		}
	}

	protected boolean coreExists() {
		return CoreCollections.isCoreExists(coreContainer, coreName);
	}

	// ---------------------------------------------------------------- field operations

	/**
	 * Runs one create, modify or delete of a field (dynamic=false) or dynamic field. extraAttrs
	 * are written as further attributes of the element (create/modify only; may be null).
	 */
	protected FieldOperationResp performOperation(OperationType op, CvSchemaField field, boolean dynamic,
			Map<String, String> extraAttrs) {
		ErrorObj err = checkCore();
		if (err == null)
			err = (op == null || !op.isValidType()) ? new ErrorObj(5, "Invalid field operation type " + op) : null;
		if (err == null)
			err = checkName(field, dynamic);
		if (err != null)
			return new FieldOperationResp(err);
		String name = field.getFieldName().trim();
		synchronized (lockFor()) {
			try {
				reloadSchemaDoc();
				Element existing = findFieldElement(name, dynamic);
				if (op.isCreate() && existing != null)
					return new FieldOperationResp(new ErrorObj(63, fieldLabel(dynamic) + " [" + name + "] already exists"));
				if (!op.isCreate() && existing == null)
					return new FieldOperationResp(new ErrorObj(61, fieldLabel(dynamic) + " [" + name + "] doesnt exist"));
				if (op.isDelete()) {
					if (isSkipdelete(name))
						return new FieldOperationResp(new ErrorObj(64, fieldLabel(dynamic) + " [" + name + "] is marked skipdelete and cannot be deleted"));
					removeField(existing, name);
				} else {
					err = checkType(field, dynamic);
					if (err != null)
						return new FieldOperationResp(err);
					upsertField(field, dynamic, extraAttrs);
				}
				return new FieldOperationResp(saveSchemaAndReload());
			} catch (Exception e) {
				log.warn("Field operation {} on {} of core {} failed: {}", op, name, coreName, StackTraceUtil.getBriefErrorDetail(e));
				return new FieldOperationResp(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
			}
		}
	}

	/**
	 * Adds the fields and dynamic fields that are absent and redefines those that exist, then
	 * saves once and reloads once. Either list may be null. Nothing is changed when any entry is
	 * invalid.
	 */
	protected ErrorObj performBulk(List<CvSchemaField> fields, List<CvSchemaField> dynFields) {
		ErrorObj err = checkCore();
		if (err != null)
			return err;
		List<CvSchemaField> all = new ArrayList<>();
		List<Boolean> dynamic = new ArrayList<>();
		if (fields != null)
			for (CvSchemaField f : fields) {
				all.add(f);
				dynamic.add(false);
			}
		if (dynFields != null)
			for (CvSchemaField f : dynFields) {
				all.add(f);
				dynamic.add(true);
			}
		if (all.isEmpty())
			return new ErrorObj();
		synchronized (lockFor()) {
			try {
				reloadSchemaDoc();
				for (int i = 0; i < all.size(); i++) {
					err = checkName(all.get(i), dynamic.get(i));
					if (err == null)
						err = checkType(all.get(i), dynamic.get(i));
					if (err != null)
						return err;
				}
				for (int i = 0; i < all.size(); i++)
					upsertField(all.get(i), dynamic.get(i), null);
				return saveSchemaAndReload();
			} catch (Exception e) {
				log.warn("Schema update of core {} failed: {}", coreName, StackTraceUtil.getBriefErrorDetail(e));
				return new ErrorObj(1, StackTraceUtil.getErrorMessage(e));
			}
		}
	}

	/** The field (or dynamic field) as defined in the schema file, or null when absent. */
	protected CvSchemaField readField(String name, boolean dynamic) {
		if (name == null || !coreExists())
			return null;
		try {
			Element el = findFieldElement(name, dynamic);
			return el == null ? null : toSchemaField(el);
		} catch (XPathExpressionException e) {
			log.warn("Could not read field {} of core {}: {}", name, coreName, e.getMessage());
			return null;
		}
	}

	/** True when schema metadata marks the field skipdelete. */
	protected boolean isSkipdelete(String name) throws XPathExpressionException {
		Element meta = findMetadata(name);
		return meta != null && Boolean.parseBoolean(meta.getAttribute("skipdelete"));
	}

	private ErrorObj checkCore() {
		if (coreContainer == null)
			return new ErrorObj(14, "core container is null");
		if (coreName == null || coreName.trim().isEmpty())
			return new ErrorObj(4, "Input request core name is empty");
		if (!coreExists())
			return new ErrorObj(3, "Request core [" + coreName + "] doesnt exists");
		return null;
	}

	private static ErrorObj checkName(CvSchemaField field, boolean dynamic) {
		String name = field == null ? null : field.getFieldName();
		if (name == null || name.trim().isEmpty())
			return new ErrorObj(60, "Input field name is empty..");
		name = name.trim();
		if (dynamic ? !isValidDynFieldName(name) : !isValidFieldName(name))
			return new ErrorObj(60, fieldLabel(dynamic) + " name [" + name
					+ "] is not supported. It should contain only  a-z A-Z 0-9 - _" + (dynamic ? " and a leading or trailing *" : ""));
		return null;
	}

	private ErrorObj checkType(CvSchemaField field, boolean dynamic) throws XPathExpressionException {
		List<String> types = new ArrayList<>();
		NodeList nodes = XmlCommonUtils.getNodes("//fieldType/@name | //fieldtype/@name", getSchemaDoc());
		for (int i = 0; i < nodes.getLength(); i++)
			types.add(nodes.item(i).getNodeValue());
		if (!isFieldTypeValid(field.getType(), types))
			return new ErrorObj(69, "Invalid field type [" + field.getType() + "] for " + fieldLabel(dynamic).toLowerCase()
					+ " [" + field.getFieldName() + "]");
		return null;
	}

	private static String fieldLabel(boolean dynamic) {
		return dynamic ? "Dynamic field" : "Field";
	}

	private Object lockFor() {
		return coreLocks.computeIfAbsent(coreName, k -> new Object());
	}

	/** Re-reads the schema file so that an operation starts from what is on disk. */
	private void reloadSchemaDoc() {
		schemaDoc = parse(getSchemaFilePath());
	}

	/**
	 * Writes the schema document and reloads the core. When Solr rejects the new schema the
	 * previous file content is written back (the core keeps running on the old schema).
	 */
	private ErrorObj saveSchemaAndReload() throws Exception {
		Path file = getSchemaFilePath();
		byte[] previous = Files.readAllBytes(file);
		XmlCommonUtils.saveXML(schemaDoc, file);
		try {
			CoreCollections.reloadCore(coreContainer, coreName);
		} catch (Exception e) {
			Files.write(file, previous);
			schemaDoc = null;
			String msg = "Schema change rejected by core [" + coreName + "], previous schema restored. Reason : "
					+ StackTraceUtil.getErrorMessage(e);
			log.warn(msg);
			return new ErrorObj(65, msg);
		}
		return new ErrorObj();
	}

	private Element findFieldElement(String name, boolean dynamic) throws XPathExpressionException {
		NodeList nodes = getSchemaDoc().getElementsByTagName(dynamic ? "dynamicField" : "field");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			if (name.equals(el.getAttribute("name")) && isSchemaChild(el))
				return el;
		}
		return null;
	}

	/** Field elements sit under schema or schema/fields; this skips "field" elements elsewhere. */
	private static boolean isSchemaChild(Element el) {
		Node parent = el.getParentNode();
		return parent instanceof Element && ("schema".equals(((Element) parent).getTagName())
				|| "fields".equals(((Element) parent).getTagName()));
	}

	private Element findMetadata(String name) throws XPathExpressionException {
		NodeList nodes = XmlCommonUtils.getNodes("/schema/metadata/fieldmetadata", getSchemaDoc());
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			if (name.equals(el.getAttribute("name")))
				return el;
		}
		return null;
	}

	private List<Element> findCopyFields(String attr, String value) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = getSchemaDoc().getElementsByTagName("copyField");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			if (value.equals(el.getAttribute(attr)))
				result.add(el);
		}
		return result;
	}

	private CvSchemaField toSchemaField(Element el) throws XPathExpressionException {
		CvSchemaField f = new CvSchemaField();
		String name = el.getAttribute("name");
		f.setFieldName(name);
		f.setType(el.getAttribute("type"));
		f.setIndexed(!"false".equals(el.getAttribute("indexed")));
		f.setStored(!"false".equals(el.getAttribute("stored")));
		f.setMultiValued("true".equals(el.getAttribute("multiValued")));
		f.setDocValues("true".equals(el.getAttribute("docValues")));
		f.setSkipdelete(isSkipdelete(name));
		List<String> copies = new ArrayList<>();
		for (Element cf : findCopyFields("source", name)) {
			String dest = cf.getAttribute("dest");
			if (SEARCH_DEFAULT_FIELD.equals(dest))
				f.setSearchDefault(true);
			else if (AUTOCOMPLETE_FIELD.equals(dest))
				f.setAutocomplete(true);
			else if (SPELL_FIELD.equals(dest))
				f.setSpellcheck(true);
			else
				copies.add(dest);
		}
		f.setCopyFields(copies);
		return f;
	}

	/**
	 * Writes the field element (new, or the existing one redefined) with its copy fields and
	 * skipdelete metadata. Attributes not named here are kept on an existing element. A null
	 * copyFields list leaves the other copy fields of the field as they are; skipdelete is only
	 * ever set, never cleared.
	 */
	private void upsertField(CvSchemaField field, boolean dynamic, Map<String, String> extraAttrs)
			throws XPathExpressionException {
		Document doc = getSchemaDoc();
		String name = field.getFieldName().trim();
		String tag = dynamic ? "dynamicField" : "field";
		Element el = findFieldElement(name, dynamic);
		if (el == null) {
			el = doc.createElement(tag);
			insertAfterLast(el, tag);
		}
		el.setAttribute("name", name);
		el.setAttribute("type", field.getType());
		el.setAttribute("indexed", Boolean.toString(field.isIndexed()));
		el.setAttribute("stored", Boolean.toString(field.isStored()));
		el.setAttribute("multiValued", Boolean.toString(field.isMultiValued()));
		if (field.isDocValues() || el.hasAttribute("docValues"))
			el.setAttribute("docValues", Boolean.toString(field.isDocValues()));
		if (extraAttrs != null)
			for (Map.Entry<String, String> attr : extraAttrs.entrySet())
				if (attr.getValue() != null)
					el.setAttribute(attr.getKey(), attr.getValue());

		Map<String, Boolean> internal = new HashMap<>();
		internal.put(SEARCH_DEFAULT_FIELD, field.isSearchDefault());
		internal.put(AUTOCOMPLETE_FIELD, field.isAutocomplete());
		internal.put(SPELL_FIELD, field.isSpellcheck());
		Set<String> wanted = new LinkedHashSet<>();
		for (Map.Entry<String, Boolean> e : internal.entrySet()) {
			if (!e.getValue())
				continue;
			if (findFieldElement(e.getKey(), false) != null)
				wanted.add(e.getKey());
			else
				log.warn("Core {} has no field {}, no copy field added for {}", coreName, e.getKey(), name);
		}
		if (field.getCopyFields() != null)
			for (String dest : field.getCopyFields())
				if (dest != null && !dest.trim().isEmpty() && !dest.trim().equals(name))
					wanted.add(dest.trim());
		for (Element cf : findCopyFields("source", name)) {
			String dest = cf.getAttribute("dest");
			boolean managed = internal.containsKey(dest) || field.getCopyFields() != null;
			if (wanted.contains(dest))
				wanted.remove(dest);
			else if (managed)
				removeElement(cf);
		}
		for (String dest : wanted) {
			Element cf = doc.createElement("copyField");
			cf.setAttribute("source", name);
			cf.setAttribute("dest", dest);
			insertAfterLast(cf, "copyField");
		}

		if (field.isSkipdelete()) {
			Element meta = findMetadata(name);
			if (meta == null) {
				Element metadata = (Element) XmlCommonUtils.getNode("/schema/metadata", doc);
				if (metadata == null) {
					metadata = doc.createElement("metadata");
					appendIndented(doc.getDocumentElement(), metadata);
				}
				meta = doc.createElement("fieldmetadata");
				meta.setAttribute("name", name);
				appendIndented(metadata, meta);
			}
			meta.setAttribute("skipdelete", "true");
		}
	}

	/** Removes the field element, the copy fields from and to it, and its metadata. */
	private void removeField(Element el, String name) throws XPathExpressionException {
		removeElement(el);
		for (Element cf : findCopyFields("source", name))
			removeElement(cf);
		for (Element cf : findCopyFields("dest", name))
			removeElement(cf);
		Element meta = findMetadata(name);
		if (meta != null)
			removeElement(meta);
	}

	/**
	 * Inserts the element after the last element with the same tag, or at the end of the schema
	 * when there is none, indented like its neighbours.
	 */
	private void insertAfterLast(Element el, String tag) {
		Document doc = getSchemaDoc();
		NodeList same = doc.getElementsByTagName(tag);
		Element last = null;
		for (int i = same.getLength() - 1; i >= 0 && last == null; i--) {
			Element candidate = (Element) same.item(i);
			if (candidate != el && ("copyField".equals(tag) || isSchemaChild(candidate)))
				last = candidate;
		}
		if (last == null) {
			appendIndented(doc.getDocumentElement(), el);
			return;
		}
		Node parent = last.getParentNode();
		Node next = last.getNextSibling();
		String indent = indentOf(last);
		if (indent != null)
			parent.insertBefore(doc.createTextNode("\n" + indent), next);
		parent.insertBefore(el, next);
	}

	/** Appends the element as the last child, before the closing tag's own line if there is one. */
	private static void appendIndented(Node parent, Element el) {
		Node last = parent.getLastChild();
		Node ref = isBlankText(last) ? last : null;
		String indent = null;
		for (Node child = parent.getFirstChild(); child != null && indent == null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE)
				indent = indentOf(child);
		if (indent != null)
			parent.insertBefore(parent.getOwnerDocument().createTextNode("\n" + indent), ref);
		parent.insertBefore(el, ref);
	}

	/** The blanks that start the line of the node, or null when it does not start a line. */
	private static String indentOf(Node node) {
		Node prev = node.getPreviousSibling();
		if (!isBlankText(prev) || prev.getNodeValue().indexOf('\n') < 0)
			return null;
		String text = prev.getNodeValue();
		return text.substring(text.lastIndexOf('\n') + 1);
	}

	private static boolean isBlankText(Node node) {
		return node != null && node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().isEmpty();
	}

	/** Removes the element and the blank text just before it. */
	private static void removeElement(Element el) {
		Node parent = el.getParentNode();
		if (parent == null)
			return;
		Node prev = el.getPreviousSibling();
		if (isBlankText(prev))
			parent.removeChild(prev);
		parent.removeChild(el);
	}
}
