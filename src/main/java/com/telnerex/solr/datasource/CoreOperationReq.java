package com.telnerex.solr.datasource;

/**
 * Request to create or delete a core. A null template means template "default"; a config set
 * name makes the core use that config set instead of a template.
 */
public class CoreOperationReq extends BeanBase {

	private static final long serialVersionUID = 1L;

	public enum OperationType {
		CREATE, DELETE
	}

	private String coreName;
	private String templateName;
	private String configSetName;
	private Boolean copyConfigSet;
	private Boolean deleteDataDir;
	private OperationType operationType;

	public CoreOperationReq() {
	}

	public String getCoreName() {
		return coreName;
	}

	public void setCoreName(String coreName) {
		this.coreName = coreName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getConfigSetName() {
		return configSetName;
	}

	public void setConfigSetName(String configSetName) {
		this.configSetName = configSetName;
	}

	public Boolean getCopyConfigSet() {
		return copyConfigSet;
	}

	public void setCopyConfigSet(Boolean copyConfigSet) {
		this.copyConfigSet = copyConfigSet;
	}

	public Boolean getDeleteDataDir() {
		return deleteDataDir;
	}

	public void setDeleteDataDir(Boolean deleteDataDir) {
		this.deleteDataDir = deleteDataDir;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}
}
