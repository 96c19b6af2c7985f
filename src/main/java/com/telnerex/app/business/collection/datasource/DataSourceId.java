package com.telnerex.app.business.collection.datasource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Numeric id of a data source. getId() and toString() both give the bare number (e.g. "42"), since
 * the text goes into Solr queries ("data_source:42"), the fm.ds parameter and cache tokens.
 */
public class DataSourceId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    public DataSourceId(Long id) {
        this.id = id;
    }

    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataSourceId)) {
            return false;
        }
        return Objects.equals(id, ((DataSourceId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getId();
    }
}
