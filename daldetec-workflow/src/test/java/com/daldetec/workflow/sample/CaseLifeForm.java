/*
 * Adds to the leave form the next activity and the persons for it, which automatic routing can
 * take from the form. Its open URL is fixed and ignores the login and activity names.
 */
package com.daldetec.workflow.sample;

/**
 * 案件单：测试流程 caselife 的业务表单(wfpPojoName)；自动流转时可由表单给出下一环节及其处理人。
 */
public class CaseLifeForm extends LeaveForm {
	private String nextPersonIDs;
	private String nextActivity;

	public String getNextPersonIDs() {
		return nextPersonIDs;
	}

	public void setNextPersonIDs(String nextPersonIDs) {
		this.nextPersonIDs = nextPersonIDs;
	}

	public String getNextActivity() {
		return nextActivity;
	}

	public void setNextActivity(String nextActivity) {
		this.nextActivity = nextActivity;
	}

	/** 待办打开的页面，已带参数 */
	public String getOpenUrl(String logName, String activityName) {
		return "caselife.jsp?form=case";
	}
}
