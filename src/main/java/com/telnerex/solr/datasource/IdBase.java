package com.telnerex.solr.datasource;

import java.util.Objects;

/**
 * Bean identified by a numeric id. Two beans of the same class are equal when their ids are.
 */
public class IdBase extends BeanBase {

	private static final long serialVersionUID = 1L;

	private Long id;

	public IdBase() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		return Objects.equals(id, ((IdBase) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
