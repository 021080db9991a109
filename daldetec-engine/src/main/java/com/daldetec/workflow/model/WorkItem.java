/*
 * Persistent work item record that the store in this module loads and saves through Hibernate by
 * its numeric id. It carries the activity and process instance and definition ids it belongs to, a
 * state, a priority, four timestamps, a tool index and the participant and performer strings. It
 * is a plain bean: each field is set by its own setter and read back unchanged, with no validation
 * and no derived values.
 */
package com.daldetec.workflow.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 工作项(表wf_workitem). 工作项id同时是扩展表wf_activityinfo的行id.
 */
public class WorkItem implements Serializable {
	static final long serialVersionUID = 7735901462185524381L;

	/**
	 * Primary key. The store receives ids as strings and converts them with Long.valueOf before
	 * lookup, so ids must be decimal numbers.
	 */
	private long id;
	private String name;
	private String activityInstanceId;
	private String activityDefinitionId;
	private String processInstanceId;
	private String processDefinitionId;
	/**
	 * State and priority are raw int codes with no range check here; both are 0 until set.
	 */
	private int state;
	private int priority;
	private Timestamp startedDate;
	private Timestamp targetDate;
	private Timestamp dueDate;
	private Timestamp completedDate;
	private int toolIndex;
	private String participant;
	private String performer;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Alias for getId, returning the same long value.
	 */
	public long getWorkItemId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActivityInstanceId() {
		return activityInstanceId;
	}

	public void setActivityInstanceId(String activityInstanceId) {
		this.activityInstanceId = activityInstanceId;
	}

	public String getActivityDefinitionId() {
		return activityDefinitionId;
	}

	public void setActivityDefinitionId(String activityDefinitionId) {
		this.activityDefinitionId = activityDefinitionId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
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

	public int getToolIndex() {
		return toolIndex;
	}

	public void setToolIndex(int toolIndex) {
		this.toolIndex = toolIndex;
	}

	public String getParticipant() {
		return participant;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public String getPerformer() {
		return performer;
	}

	public void setPerformer(String performer) {
		this.performer = performer;
	}

	/**
	 * Debug form used in the store's log lines, e.g. WorkItem[5,Approve,ai=a1,pi=p1,state=1]; null
	 * fields print as null.
	 */
	public String toString() {
		return "WorkItem[" + id + "," + name + ",ai=" + activityInstanceId + ",pi=" + processInstanceId + ",state=" + state + "]";
	}
}
