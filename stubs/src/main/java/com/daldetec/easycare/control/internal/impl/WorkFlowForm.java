// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.control.internal.impl;

import java.io.Serializable;
import java.util.List;

/** The workflow state of a business form: what the engine reads and sets when opening and sending on. */
public class WorkFlowForm implements Serializable {
	private String currentWorkItemID; // 当前工作项ID
	private String processInstanceID; // 流程实例ID
	private String processDefinitionID; // 流程定义ID
	private String processInstanceName; // 流程实例名称
	private String curPathState; // 下一环节（流程属性 curPathState）
	private String nextPath; // 流转路径（如“调度”）
	private String currentActivityName; // 当前环节名称
	private String currentActivityDefId; // 当前环节定义ID
	private String fromActivityName; // 来源环节名称
	private String fromUserName; // "1" 发起人 / "0" 待办
	private String activityType; // 环节类型
	private String activityState; // 环节状态
	private int workingPersonNum; // 处理人数
	private int completedPersonNum; // 已办人数
	private String authorID; // 起草人登录名
	private String authorCN; // 起草人姓名
	private String automationMode; // 自动流转模式
	private String ifDriveOther; // 是否驱动相关流程
	private String ifPause; // 是否暂停
	private String autoNextActivity; // 自动流转的下一环节
	private String isMultiple; // "1" 多人模式
	private String completionStrategy; // 多人完成策略
	private String pendingTitle; // 待办标题
	private String remark; // 备注
	private String ownPersonIDs; // 下一环节处理人登录名（逗号分隔）
	private String ownPersonCNs; // 下一环节处理人姓名（逗号分隔）
	private String ownDepartments; // 下一环节处理人部门（逗号分隔）
	private List nextActivityWorkItems; // 流转后的工作项（WMWorkItem）
	private List nextActivityParticipants; // 下一环节参与者（IParticipant）

	public String getCurrentWorkItemID() {
		return currentWorkItemID;
	}

	public void setCurrentWorkItemID(String currentWorkItemID) {
		this.currentWorkItemID = currentWorkItemID;
	}

	public String getProcessInstanceID() {
		return processInstanceID;
	}

	public void setProcessInstanceID(String processInstanceID) {
		this.processInstanceID = processInstanceID;
	}

	public String getProcessDefinitionID() {
		return processDefinitionID;
	}

	public void setProcessDefinitionID(String processDefinitionID) {
		this.processDefinitionID = processDefinitionID;
	}

	public String getProcessInstanceName() {
		return processInstanceName;
	}

	public void setProcessInstanceName(String processInstanceName) {
		this.processInstanceName = processInstanceName;
	}

	public String getCurPathState() {
		return curPathState;
	}

	public void setCurPathState(String curPathState) {
		this.curPathState = curPathState;
	}

	public String getNextPath() {
		return nextPath;
	}

	public void setNextPath(String nextPath) {
		this.nextPath = nextPath;
	}

	public String getCurrentActivityName() {
		return currentActivityName;
	}

	public void setCurrentActivityName(String currentActivityName) {
		this.currentActivityName = currentActivityName;
	}

	public String getCurrentActivityDefId() {
		return currentActivityDefId;
	}

	public void setCurrentActivityDefId(String currentActivityDefId) {
		this.currentActivityDefId = currentActivityDefId;
	}

	public String getFromActivityName() {
		return fromActivityName;
	}

	public void setFromActivityName(String fromActivityName) {
		this.fromActivityName = fromActivityName;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getActivityState() {
		return activityState;
	}

	public void setActivityState(String activityState) {
		this.activityState = activityState;
	}

	public int getWorkingPersonNum() {
		return workingPersonNum;
	}

	public void setWorkingPersonNum(int workingPersonNum) {
		this.workingPersonNum = workingPersonNum;
	}

	public int getCompletedPersonNum() {
		return completedPersonNum;
	}

	public void setCompletedPersonNum(int completedPersonNum) {
		this.completedPersonNum = completedPersonNum;
	}

	public String getAuthorID() {
		return authorID;
	}

	public void setAuthorID(String authorID) {
		this.authorID = authorID;
	}

	public String getAuthorCN() {
		return authorCN;
	}

	public void setAuthorCN(String authorCN) {
		this.authorCN = authorCN;
	}

	public String getAutomationMode() {
		return automationMode;
	}

	public void setAutomationMode(String automationMode) {
		this.automationMode = automationMode;
	}

	public String getIfDriveOther() {
		return ifDriveOther;
	}

	public void setIfDriveOther(String ifDriveOther) {
		this.ifDriveOther = ifDriveOther;
	}

	public String getIfPause() {
		return ifPause;
	}

	public void setIfPause(String ifPause) {
		this.ifPause = ifPause;
	}

	public String getAutoNextActivity() {
		return autoNextActivity;
	}

	public void setAutoNextActivity(String autoNextActivity) {
		this.autoNextActivity = autoNextActivity;
	}

	public String getIsMultiple() {
		return isMultiple;
	}

	public void setIsMultiple(String isMultiple) {
		this.isMultiple = isMultiple;
	}

	public String getCompletionStrategy() {
		return completionStrategy;
	}

	public void setCompletionStrategy(String completionStrategy) {
		this.completionStrategy = completionStrategy;
	}

	public String getPendingTitle() {
		return pendingTitle;
	}

	public void setPendingTitle(String pendingTitle) {
		this.pendingTitle = pendingTitle;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getOwnPersonIDs() {
		return ownPersonIDs;
	}

	public void setOwnPersonIDs(String ownPersonIDs) {
		this.ownPersonIDs = ownPersonIDs;
	}

	public String getOwnPersonCNs() {
		return ownPersonCNs;
	}

	public void setOwnPersonCNs(String ownPersonCNs) {
		this.ownPersonCNs = ownPersonCNs;
	}

	public String getOwnDepartments() {
		return ownDepartments;
	}

	public void setOwnDepartments(String ownDepartments) {
		this.ownDepartments = ownDepartments;
	}

	public List getNextActivityWorkItems() {
		return nextActivityWorkItems;
	}

	public void setNextActivityWorkItems(List nextActivityWorkItems) {
		this.nextActivityWorkItems = nextActivityWorkItems;
	}

	public List getNextActivityParticipants() {
		return nextActivityParticipants;
	}

	public void setNextActivityParticipants(List nextActivityParticipants) {
		this.nextActivityParticipants = nextActivityParticipants;
	}
}
