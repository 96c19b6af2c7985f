package com.telnerex.solr.datasource;

import java.util.Date;

/**
 * A core seen as a collection. It is stored as Gson JSON in the datasourceinfo core, so the
 * field names are the stored format. An id of 0 or below marks a collection not yet stored.
 */
public class Collection extends BeanBase {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private String instanceDir;
	private Date createDate = new Date();
	private Date lastModified = new Date(createDate.getTime());

	public Collection() {
	}

	public Collection(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstanceDir() {
		return instanceDir;
	}

	public void setInstanceDir(String instanceDir) {
		this.instanceDir = instanceDir;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
