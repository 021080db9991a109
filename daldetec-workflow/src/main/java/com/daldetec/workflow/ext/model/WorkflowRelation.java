/*
 * Records one link between a paused process and work item and the active process and work item
 * that caused the pause, together with a running or finished state. The string constants name the
 * pause and active properties and match the field names. Unlike the other model classes here, it
 * does not implement Serializable.
 */
package com.daldetec.workflow.ext.model;

public class WorkflowRelation {	
	/**
	 * 任务运行状态为0
	 */
	public final static Integer STATE_RUNNING = new Integer(0);
	
	/**
	 * 任务运行状态为1，已结束
	 */
	public final static Integer STATE_FINISHED = new Integer(1);
	
	/**
	 * 被挂起的流程id
	 */
    public final static String PAUSEPROCESSID = "pauseProcessId";
    
    /**
     *被挂起流程对应的工作项id 
     */
    public final static String PAUSEWORKITEMID = "pauseWorkItemId";

    /**
     * 激活流程id，导致挂起的新流程
     */
    public final static String ACTIVEPROCESSID = "activeProcessId";
    
    /**
     * 激活流程对应的工作项id，导致挂起的新流程
     */
    public final static String ACTIVEWORKITEMID = "activeWorkItemId";
    
    /**
     * Fields have package access, so classes in this package can read them directly; the id field
     * is spelled Id, while its accessors are getId and setId.
     */
    Integer Id;
    Integer pauseProcessId;
    Integer pauseWorkItemId;
    Integer activeProcessId;
    Integer activeWorkItemId;
    /**
     * Holds STATE_RUNNING (0) or STATE_FINISHED (1), or null if never set.
     */
    Integer state;
	
	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public Integer getActiveProcessId() {
		return activeProcessId;
	}
	public void setActiveProcessId(Integer activeProcessId) {
		this.activeProcessId = activeProcessId;
	}

	public Integer getActiveWorkItemId() {
		return activeWorkItemId;
	}
	public void setActiveWorkItemId(Integer activeWorkItemId) {
		this.activeWorkItemId = activeWorkItemId;
	}
	public Integer getId() {
		return Id;
	}
	public void setId(Integer id) {
		// No this. prefix is needed because the field is Id and the parameter id, so the names do
		// not clash.
		Id = id;
	}
	public Integer getPauseProcessId() {
		return pauseProcessId;
	}
	public void setPauseProcessId(Integer pauseProcessId) {
		this.pauseProcessId = pauseProcessId;
	}
	public Integer getPauseWorkItemId() {
		return pauseWorkItemId;
	}
	public void setPauseWorkItemId(Integer pauseWorkItemId) {
		this.pauseWorkItemId = pauseWorkItemId;
	}
    
}
