package com.telnerex.app.business.crawl;

import com.telnerex.app.business.collection.datasource.DataSourceId;

import java.io.Serializable;
import java.util.Objects;

/**
 * Id of a crawl definition; there is one per data source, so it is the data source id. A CrawlId
 * built from a Long equals one built from the DataSourceId of the same number, and toString() is
 * the bare number.
 */
public final class CrawlId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public CrawlId(Long dsId) {
        this.id = String.valueOf(dsId);
    }

    public CrawlId(DataSourceId dsId) {
        this.id = String.valueOf(dsId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CrawlId)) {
            return false;
        }
        return Objects.equals(id, ((CrawlId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
