package com.telnerex.common;

import java.io.Serializable;
import java.util.List;

/**
 * One Solr schema field (or dynamic field). indexed and stored start true, as in Solr; the other
 * flags start false. searchDefault, autocomplete and spellcheck stand for copy fields into
 * defaultSearchField, autocomplete and spell; copyFields lists any other copy destinations.
 * skipdelete is the schema metadata flag of fields left out of exports.
 */
public class CvSchemaField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String type;
    private boolean indexed = true;
    private boolean stored = true;
    private boolean multiValued;
    private boolean docValues;
    private boolean searchDefault;
    private boolean autocomplete;
    private boolean spellcheck;
    private boolean skipdelete;
    private List<String> copyFields;

    public CvSchemaField() {
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isIndexed() {
        return this.indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isStored() {
        return this.stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public boolean isMultiValued() {
        return this.multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public boolean isDocValues() {
        return this.docValues;
    }

    public void setDocValues(boolean docValues) {
        this.docValues = docValues;
    }

    public boolean isSearchDefault() {
        return this.searchDefault;
    }

    public void setSearchDefault(boolean searchDefault) {
        this.searchDefault = searchDefault;
    }

    public boolean isAutocomplete() {
        return this.autocomplete;
    }

    public void setAutocomplete(boolean autocomplete) {
        this.autocomplete = autocomplete;
    }

    public boolean isSpellcheck() {
        return this.spellcheck;
    }

    public void setSpellcheck(boolean spellcheck) {
        this.spellcheck = spellcheck;
    }

    public boolean isSkipdelete() {
        return this.skipdelete;
    }

    public void setSkipdelete(boolean skipdelete) {
        this.skipdelete = skipdelete;
    }

    public List<String> getCopyFields() {
        return this.copyFields;
    }

    public void setCopyFields(List<String> copyFields) {
        this.copyFields = copyFields;
    }
}
