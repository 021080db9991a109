/*
 * Holds the extension data kept beside the engine's own process instance under the same id: a
 * name, creation and completion times, and two notification flags. Both flags default to false, so
 * an instance notifies no one at its end unless a caller sets one. The class only stores values
 * and checks nothing; a null completedDate is how a still-running instance looks.
 */
package com.daldetec.workflow.ext.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程实例扩展信息，id为流程实例ID
 */
public class ProcessInstanceExtForm implements Serializable {

	private static final long serialVersionUID = 3905871261451366784L;

	// 流程实例ID
	private Integer id;
	// 流程名称（流程定义ID）
	private String name;
	// 创建时间
	private Date createdDate;
	// 结束时间
	private Date completedDate;
	// 流程结束时通知全部参与者
	private boolean notifyAll;
	// 流程结束时通知发起人
	private boolean notifyInit;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public boolean isNotifyAll() {
		return notifyAll;
	}

	public void setNotifyAll(boolean notifyAll) {
		this.notifyAll = notifyAll;
	}

	public boolean isNotifyInit() {
		return notifyInit;
	}

	public void setNotifyInit(boolean notifyInit) {
		this.notifyInit = notifyInit;
	}

}
