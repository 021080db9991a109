/*
 * Serializable record of one deployed process package. It holds descriptive fields, the XPDL
 * package as serialized bytes and the set of ProcessDefinition records that belong to it. The
 * class has no logic of its own.
 */
package com.daldetec.workflow.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 流程包(表wf_package): 包信息和序列化的XPDL包对象.
 */
public class Package implements Serializable {
	static final long serialVersionUID = -2093186620741553385L;

	private String packageId;
	private String name;
	private String description;
	private String author;
	private String version;
	// 序列化的XPDLPackage
	private byte[] xpdlPackage;
	// 包内的流程定义(ProcessDefinition)
	private Set processDefinitionEntity = new HashSet();

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte[] getXpdlPackage() {
		return xpdlPackage;
	}

	public void setXpdlPackage(byte[] xpdlPackage) {
		this.xpdlPackage = xpdlPackage;
	}

	/**
	 * Returns the live set, not a copy, so additions through it change this package.
	 */
	public Set getProcessDefinitionEntity() {
		return processDefinitionEntity;
	}

	/**
	 * Replaces the whole set reference, and the initial empty HashSet is discarded.
	 */
	public void setProcessDefinitionEntity(Set processDefinitionEntity) {
		this.processDefinitionEntity = processDefinitionEntity;
	}
}
