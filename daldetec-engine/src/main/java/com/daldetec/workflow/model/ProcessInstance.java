/*
 * Serializable record of one process instance, mapped to the wf_processinstance table. It keeps a
 * numeric id (also given as a string), the definition id, a WfMC state, and scheduling dates for
 * both the instance and an activity. It also holds links to a parent activity instance and a
 * parent process instance, and a set of attribute instances. No method does more than return or
 * store a field, apart from the string forms.
 */
package com.daldetec.workflow.model;

import com.daldetec.engine.repository.metadata.RepositoryException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * 流程实例(表wf_processinstance). 状态按WfMC编号: 0未启动,1挂起,2运行,3中止,4终止,5完成.
 */
public class ProcessInstance implements Serializable {
	static final long serialVersionUID = 2618311384652739671L;

	/**
	 * Numeric key; getProcessInstanceId returns it as decimal text, so 12 gives "12".
	 */
	private long id;
	private String name;
	private String processDefinitionId;
	private int state;
	private int priority;
	private Timestamp createdDate;
	private Timestamp startedDate;
	private Timestamp targetDate;
	private Timestamp dueDate;
	private Timestamp completedDate;
	private Timestamp activityTargetDate;
	private Timestamp activityDueDate;
	// 子流程所属的父活动实例
	private ActivityInstance parentActivityInstance;
	/**
	 * A boxed Integer, so it can be null; as an int it holds ids only up to Integer.MAX_VALUE,
	 * while id itself is a long.
	 */
	private Integer parentProcessInstanceId;
	/**
	 * Kept as a String, unlike the numeric ids elsewhere in this class.
	 */
	private String currentWorkitemId;
	// 流程实例的属性(ownertype=0)
	private Set attributeInstances = new HashSet();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getProcessInstanceId() {
		return String.valueOf(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public Timestamp getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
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

	public Timestamp getActivityTargetDate() {
		return activityTargetDate;
	}

	public void setActivityTargetDate(Timestamp activityTargetDate) {
		this.activityTargetDate = activityTargetDate;
	}

	public Timestamp getActivityDueDate() {
		return activityDueDate;
	}

	public void setActivityDueDate(Timestamp activityDueDate) {
		this.activityDueDate = activityDueDate;
	}

	public ActivityInstance getParentActivityInstance() {
		return parentActivityInstance;
	}

	public void setParentActivityInstance(ActivityInstance parentActivityInstance) {
		this.parentActivityInstance = parentActivityInstance;
	}

	public Integer getParentProcessInstanceId() {
		return parentProcessInstanceId;
	}

	public void setParentProcessInstanceId(Integer parentProcessInstanceId) {
		this.parentProcessInstanceId = parentProcessInstanceId;
	}

	public String getCurrentWorkitemId() {
		return currentWorkitemId;
	}

	public void setCurrentWorkitemId(String currentWorkitemId) {
		this.currentWorkitemId = currentWorkitemId;
	}

	/**
	 * The signature declares RepositoryException, so callers must handle it, although this body
	 * only returns the live set.
	 */
	public Set getAttributeInstances() throws RepositoryException {
		return attributeInstances;
	}

	/**
	 * Replaces the set reference, and the initial empty HashSet is discarded.
	 */
	public void setAttributeInstances(Set attributeInstances) {
		this.attributeInstances = attributeInstances;
	}

	/**
	 * Debug text; for example id 12, name Order, definition P1 and state 2 give
	 * ProcessInstance[12,Order,P1,state=2].
	 */
	public String toString() {
		return "ProcessInstance[" + id + "," + name + "," + processDefinitionId + ",state=" + state + "]";
	}
}
