// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.control;

import com.daldetec.easycare.control.internal.impl.WorkFlowForm;
import com.ec.module.OwnForm;

/**
 * A business form driven by the workflow: its id, its workflow state (WorkFlowForm), the field
 * control of its owner (OwnForm) and the hooks the engine calls around opening and sending on.
 */
public interface IActionForm {
	Integer getId();

	String getNodeUUID();

	WorkFlowForm getWorkflowform();

	void setWorkflowform(WorkFlowForm workflowform);

	OwnForm getOwnform();

	void setOperationKey(String operationKey);

	void setRedirectURL(String redirectURL);

	void beforeOpen();

	void afterOpen();

	void beforeMoveToNextStage();

	void afterMoveToNextStage();

	/** Title of the pending items created for this form; null lets the engine keep its own. */
	String getPendingTitle();

	/** URL the pending item of the given person at the given activity opens; null for the configured form. */
	String getOpenUrl(String logName, String activityName);

	/** Comma-separated log names the form chooses for the next activity in auto mode; null for the configured ones. */
	String getNextPersonIDs();

	/** The next activity the form chooses in auto mode; null for the configured one. */
	String getNextActivity();
}
