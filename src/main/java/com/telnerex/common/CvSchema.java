/*
 * Holds a core's schema as two lists of CvSchemaField, one for regular fields and one for dynamic
 * fields, which are set and read through plain accessors.
 */
package com.telnerex.common;

import java.io.Serializable;
import java.util.List;

/**
 * The fields and dynamic fields of a core's schema. Either list may be null.
 */
public class CvSchema implements Serializable {

    /**
     * Fixed at 1, so a serialized schema stays readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private List<CvSchemaField> schemaFields;
    private List<CvSchemaField> dynSchemaFields;

    public CvSchema() {
    }

    public List<CvSchemaField> getSchemaFields() {
        return this.schemaFields;
    }

    public void setSchemaFields(List<CvSchemaField> schemaFields) {
        this.schemaFields = schemaFields;
    }

    public List<CvSchemaField> getDynSchemaFields() {
        return this.dynSchemaFields;
    }

    public void setDynSchemaFields(List<CvSchemaField> dynSchemaFields) {
        this.dynSchemaFields = dynSchemaFields;
    }
}
