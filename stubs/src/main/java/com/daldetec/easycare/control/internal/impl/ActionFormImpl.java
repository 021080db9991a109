// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.control.internal.impl;

import com.daldetec.easycare.control.IActionForm;
import com.ec.module.OwnForm;

import java.io.Serializable;

/**
 * Base class of the business forms: keeps the id, the workflow form and the own form (both created on
 * first use, never persisted), and does nothing in the hooks; business forms override what they need.
 */
public class ActionFormImpl implements IActionForm, Serializable {
	private Integer id;
	private String nodeUUID;
	private String operationKey;
	private String redirectURL;
	private WorkFlowForm workflowform;
	private OwnForm ownform;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public WorkFlowForm getWorkflowform() {
		if (workflowform == null)
			workflowform = new WorkFlowForm();
		return workflowform;
	}

	public void setWorkflowform(WorkFlowForm workflowform) {
		this.workflowform = workflowform;
	}

	public OwnForm getOwnform() {
		if (ownform == null)
			ownform = new OwnForm();
		return ownform;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public void beforeOpen() {
	}

	public void afterOpen() {
	}

	public void beforeMoveToNextStage() {
	}

	public void afterMoveToNextStage() {
	}

	public String getPendingTitle() {
		return null;
	}

	public String getOpenUrl(String logName, String activityName) {
		return null;
	}

	public String getNextPersonIDs() {
		return null;
	}

	public String getNextActivity() {
		return null;
	}
}
