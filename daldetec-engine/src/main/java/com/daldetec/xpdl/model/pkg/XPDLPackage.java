/*
 * Root of a parsed XPDL package: id, name, description, RedefinableHeader, an array of
 * WorkflowProcess and extended attributes. Processes start as an empty array and are attached
 * later with setWorkflowProcess; the array is held by reference, not copied. Each WorkflowProcess
 * points back to its package, and Java serialization writes such a shared object only once per
 * stream.
 */
package com.daldetec.xpdl.model.pkg;

import com.daldetec.xpdl.model.misc.ExtendedAttributes;
import com.daldetec.xpdl.model.misc.RedefinableHeader;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.io.Serializable;

/**
 * XPDL 包：整体以Java序列化方式保存（PackageStoreImpl）
 */
public class XPDLPackage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String packageId;
	private String name;
	private String description;
	private RedefinableHeader redefinableHeader;
	/**
	 * An empty array rather than null, so getWorkflowProcess() can be looped over before any
	 * processes are set.
	 */
	private WorkflowProcess[] workflowProcess = new WorkflowProcess[0];
	private ExtendedAttributes extendedAttributes = new ExtendedAttributes();

	public XPDLPackage(String packageId, String name, String description, RedefinableHeader redefinableHeader) {
		this.packageId = packageId;
		this.name = name;
		this.description = description;
		this.redefinableHeader = redefinableHeader;
	}

	/**
	 * Same value as getPackageId, so setPackageId changes both.
	 */
	public String getId() {
		return packageId;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public RedefinableHeader getRedefinableHeader() {
		return redefinableHeader;
	}

	public WorkflowProcess[] getWorkflowProcess() {
		return workflowProcess;
	}

	/**
	 * No bounds check of its own: an index outside 0..length-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public WorkflowProcess getWorkflowProcess(int index) {
		return workflowProcess[index];
	}

	public void setWorkflowProcess(WorkflowProcess[] workflowProcess) {
		this.workflowProcess = workflowProcess;
	}

	public ExtendedAttributes getExtendedAttributes() {
		return extendedAttributes;
	}

	public String toString() {
		return packageId;
	}
}
