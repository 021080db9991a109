/*
 * Describes one delegation: who hands over work, to whom, for which process definition and over
 * what time window, plus a state that starts as running. Equality rests on the delegation id
 * alone, so two separately loaded objects with the same id are equal and hash alike, and a
 * collection can find and replace a record by id.
 */
package com.daldetec.workflow.ext.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程代理（委托）信息：权限所有者在有效期内把某流程的待办委托给代理人
 */
public class DelegationForm implements Serializable {

	private static final long serialVersionUID = 7296133487164652170L;

	/**
	 * 代理有效
	 */
	public final static Integer DELEGATION_STATE_RUNNING = new Integer(0);
	/**
	 * 代理已结束
	 */
	public final static Integer DELEGATION_STATE_FINISHED = new Integer(1);

	private Integer delegationId;
	// 权限所有者登录名
	private String ownerLogName;
	// 代理人登录名
	private String agentLogName;
	// 代理人部门ID
	private Integer agentDepartmentId;
	// 流程定义ID
	private String processDefinitionId;
	// 代理开始时间
	private Date startTime;
	// 代理结束时间
	private Date endTime;
	// 代理状态
	private Integer state = DELEGATION_STATE_RUNNING;

	public Integer getDelegationId() {
		return delegationId;
	}

	public void setDelegationId(Integer delegationId) {
		this.delegationId = delegationId;
	}

	public String getOwnerLogName() {
		return ownerLogName;
	}

	public void setOwnerLogName(String ownerLogName) {
		this.ownerLogName = ownerLogName;
	}

	public String getAgentLogName() {
		return agentLogName;
	}

	public void setAgentLogName(String agentLogName) {
		this.agentLogName = agentLogName;
	}

	public Integer getAgentDepartmentId() {
		return agentDepartmentId;
	}

	public void setAgentDepartmentId(Integer agentDepartmentId) {
		this.agentDepartmentId = agentDepartmentId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	/**
	 * 同一代理ID即为同一代理（代理列表中按ID移除重新加载的代理）
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A record without an id equals only itself, through the identity check above, so two
		// unsaved records never match.
		if (!(obj instanceof DelegationForm) || delegationId == null)
			return false;
		return delegationId.equals(((DelegationForm) obj).getDelegationId());
	}

	public int hashCode() {
		// Falls back to the identity hash while the id is null; assigning an id later changes the
		// hash, so give a record its id before placing it in a hash set or map.
		return delegationId == null ? super.hashCode() : delegationId.hashCode();
	}

}
