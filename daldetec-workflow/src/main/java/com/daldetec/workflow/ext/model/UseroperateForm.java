/*
 * Serializable bean linking one person to a to-do and work item, with a permission code and a
 * creation date. The POPEDOM_* constants give the codes 0 to 4 that popedom holds, and the
 * accessors store and return fields without checks.
 */
package com.daldetec.workflow.ext.model;

import java.io.Serializable;
import java.util.Date;

public class UseroperateForm  implements Serializable {

	/**
	 * Fixed serialization version id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5907498590192445123L;

	// 可编辑
	public static Integer POPEDOM_WRITE = new Integer(0);

	// 可查看
	public static Integer POPEDOM_READ = new Integer(1);

	// 可抄送
	public static Integer POPEDOM_CARBONCOPY = new Integer(2);

	// 可撤办
	public static Integer POPEDOM_CALLBACK = new Integer(3);

	// 可拒办
	public static Integer POPEDOM_SENDBACK = new Integer(4);

	/**
	 * Record key; null until setId is called.
	 */
	private Integer id;

	/**
	 * 待办ID
	 */
	private Integer pendingId;

	/**
	 * Work item id, of the same type as PendingForm's workItemId.
	 */
	private Integer workItemId;

	/**
	 * 待办人ID信息
	 */
	private String personID;

	/**
	 * 待办人姓名
	 */
	private String personCN;

	/**
	 * Holds one POPEDOM_* code: 0 edit, 1 view, 2 carbon copy, 3 callback, 4 send back. A single
	 * record holds a single code. The constants are separate boxed instances, so compare with
	 * equals or intValue.
	 */
	private Integer popedom;

	/**
	 * 待办创建时间
	 */
	private Date createDate;

	public Integer getPendingId() {
		return pendingId;
	}

	public void setPendingId(Integer pendingId) {
		this.pendingId = pendingId;
	}

	public Integer getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(Integer workItemId) {
		this.workItemId = workItemId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * 获取 待办人姓名
	 * 
	 * @return
	 */
	public String getPersonCN() {
		return personCN;
	}

	/**
	 * 设置 待办人姓名
	 * 
	 * @param personCN
	 */
	public void setPersonCN(String personCN) {
		this.personCN = personCN;
	}

	/**
	 * 获取 待办人ID的信息
	 * 
	 * @return
	 */
	public String getPersonID() {
		return personID;
	}

	/**
	 * 设置 待办人ID的信息
	 * 
	 * @param personID
	 */
	public void setPersonID(String personID) {
		this.personID = personID;
	}

	public Integer getPopedom() {
		return popedom;
	}

	public void setPopedom(Integer popedom) {
		this.popedom = popedom;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
