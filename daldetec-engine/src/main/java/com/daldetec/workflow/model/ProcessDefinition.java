/*
 * Serializable record of one process definition's metadata: identity, descriptive text, status,
 * validity window and the id of the package whose XPDL holds the process itself. It has only
 * getters and setters, with no checks or derived values.
 */
package com.daldetec.workflow.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 流程定义(表wf_processdefinition), 流程内容保存在所属流程包的XPDL中.
 */
public class ProcessDefinition implements Serializable {
	static final long serialVersionUID = 5187934625517360923L;

	private String id;
	private String name;
	private String description;
	private String author;
	/**
	 * A String status and an int state both exist; this class ties no meaning or consistency
	 * between them.
	 */
	private String status;
	private Timestamp createdDate;
	/**
	 * Plain timestamps; nothing here compares them with each other or with the current time.
	 */
	private Timestamp validFromDate;
	private Timestamp validToDate;
	private int state;
	/**
	 * Refers to a package by its packageId value only, with no object reference to a Package.
	 */
	private String packageId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}

	public Timestamp getValidFromDate() {
		return validFromDate;
	}

	public void setValidFromDate(Timestamp validFromDate) {
		this.validFromDate = validFromDate;
	}

	public Timestamp getValidToDate() {
		return validToDate;
	}

	public void setValidToDate(Timestamp validToDate) {
		this.validToDate = validToDate;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
}
