/*
 * Carries the inputs for one transition check: the work item and process instance ids, the source
 * and target activity names, a business object and the current person. Every field is a plain
 * getter and setter pair with no validation, so a field stays null until it is set.
 */
package com.daldetec.workflow.ext.event;

public class TransitionConditionEvent {
	private String currentWorkItemId;
	private String processInstanceId;
	private String sourceActivityName;
	private String targetActivityName;
	/**
	 * Both this field and currentPerson are typed Object, so a reader must cast each one to
	 * whatever class the caller stored.
	 */
	private Object bizObject;
	private Object currentPerson;
	
	public String getCurrentWorkItemId() {
		return currentWorkItemId;
	}
	public void setCurrentWorkItemId(String currentWorkItemId) {
		this.currentWorkItemId = currentWorkItemId;
	}
	public String getProcessInstanceId() {
		return processInstanceId;
	}
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
	public String getSourceActivityName() {
		return sourceActivityName;
	}
	public void setSourceActivityName(String sourceActivityName) {
		this.sourceActivityName = sourceActivityName;
	}
	public String getTargetActivityName() {
		return targetActivityName;
	}
	public void setTargetActivityName(String targetActivityName) {
		this.targetActivityName = targetActivityName;
	}
	public Object getBizObject() {
		return bizObject;
	}
	public void setBizObject(Object bizObject) {
		this.bizObject = bizObject;
	}
	public Object getCurrentPerson() {
		return currentPerson;
	}
	public void setCurrentPerson(Object currentPerson) {
		this.currentPerson = currentPerson;
	}
	
}
