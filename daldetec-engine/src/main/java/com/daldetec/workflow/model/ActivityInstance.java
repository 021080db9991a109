/*
 * Serializable record of one activity instance, mapped to the wf_activityinstance table. Its
 * identity is a numeric id, also given as a string. The owning process instance is held both as an
 * id string and as an object reference. Dates are java.sql.Timestamp values, and apart from
 * toString the class has only getters and setters.
 */
package com.daldetec.workflow.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 活动实例(表wf_activityinstance). 状态按WfMC编号: 0未启动,1挂起,2运行,3中止,4终止,5完成.
 */
public class ActivityInstance implements Serializable {
	static final long serialVersionUID = -5319764231968207781L;

	/**
	 * Numeric key; getActivityInstanceId returns it as decimal text, so 42 gives "42".
	 */
	private long id;
	private String name;
	private String activityDefinitionId;
	private String processDefinitionId;
	/**
	 * A String, while ProcessInstance keeps a long id; ProcessInstance.getProcessInstanceId
	 * formats that long with String.valueOf.
	 */
	private String processInstanceId;
	// 与processInstanceId同列, 只读
	private ProcessInstance processInstance;
	/**
	 * Holds one of the WfMC state codes listed above; the setter does not check the range.
	 */
	private int state;
	private int priority;
	/**
	 * All dates stay null until set; nothing in this class fills them.
	 */
	private Timestamp startedDate;
	private Timestamp targetDate;
	private Timestamp dueDate;
	private Timestamp completedDate;
	// 来源活动实例(回调时返回到该活动)
	private String fromActivityInstanceId;
	// AND汇聚时已到达的分支数
	private int joinedCount;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getActivityInstanceId() {
		return String.valueOf(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(String activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Timestamp getStartedDate() {
		return startedDate;
	}

	public void setStartedDate(Timestamp startedDate) {
		this.startedDate = startedDate;
	}

	public Timestamp getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(Timestamp targetDate) {
		this.targetDate = targetDate;
	}

	public Timestamp getDueDate() {
		return dueDate;
	}

	public void setDueDate(Timestamp dueDate) {
		this.dueDate = dueDate;
	}

	public Timestamp getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Timestamp completedDate) {
		this.completedDate = completedDate;
	}

	public String getFromActivityInstanceId() {
		return fromActivityInstanceId;
	}

	public void setFromActivityInstanceId(String fromActivityInstanceId) {
		this.fromActivityInstanceId = fromActivityInstanceId;
	}

	public int getJoinedCount() {
		return joinedCount;
	}

	public void setJoinedCount(int joinedCount) {
		this.joinedCount = joinedCount;
	}

	/**
	 * Debug text; for example id 7, definition A1, process 3 and state 2 give
	 * ActivityInstance[7,A1,pi=3,state=2].
	 */
	public String toString() {
		return "ActivityInstance[" + id + "," + activityDefinitionId + ",pi=" + processInstanceId + ",state=" + state + "]";
	}
}
