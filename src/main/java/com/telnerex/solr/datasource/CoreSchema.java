package com.telnerex.solr.datasource;

import com.telnerex.common.CvSchema;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.schema.CopyField;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

/**
 * Reads a core's schema as a CvSchema, and runs the field operations of the
 * /servlets/collection SCHEMAFIELD request.
 */
public class CoreSchema {

	/** Keys of the SCHEMAFIELD request object (see ParamConstants). */
	private static final String CORE_NAME = "corename";
	private static final String OPERATION = "optype";
	private static final String SCHEMA_TYPE = "schtype";
	private static final String FIELD_NAME = "fieldname";
	private static final String FIELD_TYPE = "fieldtype";
	private static final String STORED = "stored";
	private static final String INDEXED = "indexed";
	private static final String MULTIVALUED = "multivalued";
	private static final String COPY_FIELDS = "copyFields";
	/** Keys written unchanged as attributes of the field element. */
	private static final List<String> EXTRA_ATTRIBUTES = Arrays.asList("required", "termVectors", "omitNorms",
			"omitPositions", "omitTermFreqAndPositions");

	private final CvConfig config;

	@Inject
	public CoreSchema(CvConfig config) {
		this.config = config;
	}

	/**
	 * The explicit fields of the core's current schema, sorted by name, and with
	 * withDynamicFields its dynamic fields. Fields that are only the target of copy fields are left
	 * out unless withInternalCopyFields. Copy fields to defaultSearchField, autocomplete and spell
	 * are given as the searchDefault, autocomplete and spellcheck flags; skipdelete comes from the
	 * schema file's field metadata.
	 */
	public CvSchema getSchema(String coreName, boolean withDynamicFields, boolean withInternalCopyFields)
			throws Exception {
		CvCoreContainer cores = CoreCollections.getInstance().getCoreContainer();
		if (cores == null)
			throw new CvException(14, "core container is null");
		IndexSchema schema = CoreCollections.getIndexSchema(cores, coreName);
		if (schema == null)
			throw new CvException(3, "Request core [" + coreName + "] doesnt exists");
		SchemaFields schemaFile = new SchemaFields(config, cores, coreName);

		List<CvSchemaField> fields = new ArrayList<>();
		for (SchemaField sf : schema.getFields().values()) {
			if (!withInternalCopyFields && schema.isCopyFieldTarget(sf))
				continue;
			CvSchemaField field = toSchemaField(sf, schema.getCopyFieldsList(sf.getName()));
			field.setSkipdelete(schemaFile.isSkipdelete(sf.getName()));
			fields.add(field);
		}
		fields.sort(Comparator.comparing(CvSchemaField::getFieldName));

		CvSchema result = new CvSchema();
		result.setSchemaFields(fields);
		if (withDynamicFields) {
			List<CvSchemaField> dynFields = new ArrayList<>();
			for (SchemaField sf : schema.getDynamicFieldPrototypes())
				dynFields.add(toSchemaField(sf, new ArrayList<>()));
			result.setDynSchemaFields(dynFields);
		}
		return result;
	}

	/**
	 * Runs one field operation described by the request object: corename, optype
	 * (create|modify|delete), schtype ("dynamicField" or "dynamic" for a dynamic field, otherwise
	 * a field), fieldname, fieldtype, stored, indexed, multivalued, copyFields (list or comma
	 * separated), and required, termVectors, omitNorms, omitPositions, omitTermFreqAndPositions,
	 * which are written as they are.
	 */
	public FieldOperationResp performSchemaFieldOperation(Map<String, Object> request) {
		if (request == null)
			return new FieldOperationResp(new ErrorObj(4, "Input request object is empty"));
		CvCoreContainer cores = CoreCollections.getInstance().getCoreContainer();
		String coreName = string(request.get(CORE_NAME));
		OperationType op = OperationType.GetEnum(string(request.get(OPERATION)));
		String schemaType = string(request.get(SCHEMA_TYPE));
		boolean dynamic = "dynamicField".equalsIgnoreCase(schemaType) || "dynamic".equalsIgnoreCase(schemaType);

		CvSchemaField field = new CvSchemaField();
		field.setFieldName(string(request.get(FIELD_NAME)));
		field.setType(string(request.get(FIELD_TYPE)));
		field.setStored(bool(request.get(STORED), true));
		field.setIndexed(bool(request.get(INDEXED), true));
		field.setMultiValued(bool(request.get(MULTIVALUED), false));
		Object copies = request.get(COPY_FIELDS);
		if (copies instanceof List) {
			List<String> list = new ArrayList<>();
			for (Object o : (List<?>) copies)
				if (o != null)
					list.add(o.toString());
			field.setCopyFields(list);
		} else if (copies != null) {
			field.setCopyFields(new ArrayList<>(Arrays.asList(copies.toString().split("\\s*,\\s*"))));
		}
		Map<String, String> extra = new HashMap<>();
		for (String key : EXTRA_ATTRIBUTES)
			if (request.get(key) != null)
				extra.put(key, Boolean.toString(bool(request.get(key), false)));

		SchemaConfBase schemaConf = dynamic ? new SchemaDynFields(config, cores, coreName)
				: new SchemaFields(config, cores, coreName);
		return schemaConf.performOperation(op, field, dynamic, extra);
	}

	private static CvSchemaField toSchemaField(SchemaField sf, List<CopyField> copyFields) {
		CvSchemaField field = new CvSchemaField();
		field.setFieldName(sf.getName());
		field.setType(sf.getType().getTypeName());
		field.setIndexed(sf.indexed());
		field.setStored(sf.stored());
		field.setMultiValued(sf.multiValued());
		field.setDocValues(sf.hasDocValues());
		List<String> copies = new ArrayList<>();
		for (CopyField cf : copyFields) {
			String dest = cf.getDestination().getName();
			if (SchemaConfBase.SEARCH_DEFAULT_FIELD.equals(dest))
				field.setSearchDefault(true);
			else if (SchemaConfBase.AUTOCOMPLETE_FIELD.equals(dest))
				field.setAutocomplete(true);
			else if (SchemaConfBase.SPELL_FIELD.equals(dest))
				field.setSpellcheck(true);
			else
				copies.add(dest);
		}
		field.setCopyFields(copies);
		return field;
	}

	private static String string(Object o) {
		return o == null ? null : o.toString().trim();
	}

	private static boolean bool(Object o, boolean def) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o == null || o.toString().trim().isEmpty())
			return def;
		return Boolean.parseBoolean(o.toString().trim());
	}
}
