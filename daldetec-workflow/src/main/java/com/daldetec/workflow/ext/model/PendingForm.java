/*
 * Serializable bean for one workflow to-do entry: the work item, activity and process instance it
 * belongs to, who holds it, its title, state code, open flag, parameter string and dates. The
 * public constants supply the integer codes stored in pendingState and openState, plus the title
 * prefixes and parameter keys used for copied, countersigned, delivered and delegated entries.
 * Every accessor stores or returns its field without checks or conversion. PendingFormVO extends
 * it with display-only fields and can fill it from a query row.
 */
package com.daldetec.workflow.ext.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 待办表
 * 
 * 
 */
public class PendingForm implements Serializable {

	/**
	 * Fixed serialization version id; changing it makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1944961044471866524L;

	/**
	 * 等待签收
	 */
	public final static Integer PENDING_STATE_WAITTING = new Integer(-3);

	/**
	 * 待撤办结束
	 */
	public final static Integer PENDING_STATE_INVALIDATE_DONE = new Integer(-2);

	/**
	 * 待撤办
	 */
	public final static Integer PENDING_STATE_INVALIDATE = new Integer(-1);

	/**
	 * 待办初始状态
	 */
	public final static Integer PENDING_STATE_RUNNING = new Integer(0);

	/**
	 * 已办
	 */
	public final static Integer PENDING_STATE_COMPLETED = new Integer(1);

	/**
	 * 传阅待办
	 */
	public final static Integer PENDING_STATE_CC = new Integer(5);

	/**
	 * 挂起
	 */
	public final static Integer PENDING_STATE_SUSPENDED = new Integer(2);

	/**
	 * 挂起状态时,恢复后的状态 针对需签收的Pending
	 */
	public final static Integer PENDING_SPECIAL_STATE_RUNNING = new Integer(3);

	/**
	 * 挂起状态时,恢复后的状态 针对需签收的Pending
	 */
	public final static Integer PENDING_SPECIAL_STATE_COMPLETED = new Integer(4);

	/**
	 * 挂起状态时,恢复后的状态 针对日常跟踪的Pending
	 */
	public final static Integer PENDING_SPECIAL_STATE_GENZONG = new Integer(7);
	
	/**
	 * 子流程起始状态
	 */
	public final static Integer PENDING_STATE_FORKED = new Integer(20);
	
	/**
	 *  子流程起始待办取消后将待办状态置为该状态
	 */
	public final static Integer PENDING_STATE_FORKED_CANCEL = new Integer(-20);
	
	/**
	 * 代理人待办
	 * PENDING_DELEGATION_OUT 委托出的待办
	 * PENDING_DELEGATION_IN 委托进的待办
	 * 与未签收待办、挂起待办标记为未处理待办
	 */
	public final static Integer PENDING_DELEGATION_OUT = new Integer(51);
	/**
	 * Together with 0, 5 and 7, the codes 51 and 52 appear in the comma-separated string
	 * PENDING_STATE_UNDO, so that string and these constants have to be kept in step.
	 */
	public final static Integer PENDING_DELEGATION_IN = new Integer(52);
	
	/**
	 * PENDING_DELEGATION_OUT_WAITTING 委托出但未签收的待办
	 * PENDING_DELEGATION_IN_WAITTING 委托进但未签收的待办
	 */
	public final static Integer PENDING_DELEGATION_OUT_WAITTING = new Integer(-51);
	/**
	 * Each unsigned delegation code is the negation of its signed counterpart, -51 pairing with 51
	 * and -52 with 52; neither negative code appears in PENDING_STATE_UNDO.
	 */
	public final static Integer PENDING_DELEGATION_IN_WAITTING = new Integer(-52);
	
	
	/**
	 * 未处理待办的状态
	 */
	public final static String PENDING_STATE_UNDO = "0,5,7,51,52";

	/**
	 * 待办传阅标题的前缀字符串
	 */
	public final static String PENDING_TITILE_COPY = "抄送:";

	/**
	 * 待办会签标题的前缀字符串
	 */
	public final static String PENDING_TITILE_COUNTERSIGN = "会签:";
	
	/**
	 * 待办转送标题的参数首字符
	 */
	public final static String PENDING_TITILE_DELIVER_KEY = "__deliver:";
	
	/**
	 * 待办转送标题的前缀字符串
	 */
	public final static String PENDING_TITILE_DELIVER_VALUE = "转送:";
	
	/**
	 * 待办委托标题的参数首字符
	 */
	public final static String PENDING_TITILE_DELEGATION_KEY = "__delegation:";
	
	/**
	 * 待办委托标题的前缀字符串
	 */
	public final static String PENDING_TITILE_DELEGATION_VALUE = "代理:";
	
	/**
	 * 强制关闭此待办标题前缀
	 */
	public final static String PENDING_TITILE_PREFIX = "[关联流程]";

	/**
	 * 待办当处理人点击查看意见后，标识为“已经打开”;否则为“未打开”
	 */
	public final static Integer PENDING_OPENSTATE_OPENED = new Integer(1);

	/**
	 * The two open-state codes are 0 and 1; PendingFormVO.isEc_selectable reports true only for 1,
	 * and treats a null openState as not opened.
	 */
	public final static Integer PENDING_OPENSTATE_UNOPENED = new Integer(0);

	/**
	 * Record key of this to-do; nothing here assigns it, so it stays null until setId is called.
	 */
	private Integer id;

	/**
	 * Work item this to-do belongs to; UseroperateForm carries a field with the same name and
	 * type.
	 */
	private Integer workItemId;

	/**
	 * 流程活动定义ID
	 */
	private String activityDefId;

	/**
	 * 流程活动ID
	 */
	private String activityId;

	/**
	 * 待办主题
	 */
	private String title;

	/**
	 * 当前处理人ID
	 */
	private String ownerID;

	/**
	 * 当前处理人姓名
	 */
	private String ownerCN;

	/**
	 * 当前处理人所在部门
	 */
	private String ownerDeptName;

	/**
	 * 待办状态(0:初始；1:完成；2:挂起；3:需签收的待办发现工作项被撤办，进入撤办结束状态，状态码为负数;
	 * 4:需签收的待办发现工作项被撤办，进入撤办结束状态；5:抄送待办；)
	 */
	private Integer pendingState;

	/**
	 * 当处理人点击查看意见后，标识为"已经打开";否则为"未打开"
	 */
	private Integer openState;

	/**
	 * 业务对象ID
	 */
	private Integer businessObjectId;

	/**
	 * 流程ID
	 */
	private String processInstanceId;

	/**
	 * 流程模板ID
	 */
	private String processDefinitionId;

	/**
	 * 上一处理人
	 */
	private String senderCN;

	/**
	 * 流程参数信息-格式:key=value;key=value;...
	 */
	private String parameter;

	/**
	 * 待办创建时间
	 */
	private Date createDate;

	/**
	 * 完成时间
	 */
	private Date completedDate;

	/**
	 * 备注
	 */
	private String remark;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;

	}

	public Integer getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(Integer workItemId) {
		this.workItemId = workItemId;
	}

	/**
	 * 获取 待办主题
	 * 
	 * @return
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置 待办主题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取 当前处理人的ID信息
	 * 
	 * @return
	 */
	public String getOwnerID() {
		return ownerID;
	}

	/**
	 * 设置 当前处理人的ID信息
	 * 
	 * @param ownerID
	 */
	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	/**
	 * 获取 当前处理人的姓名
	 * 
	 * @return
	 */
	public String getOwnerCN() {
		return ownerCN;
	}

	/**
	 * 设置 当前处理人的姓名
	 * 
	 * @param ownerCN
	 */
	public void setOwnerCN(String ownerCN) {
		this.ownerCN = ownerCN;
	}

	public String getOwnerDeptName() {
		return ownerDeptName;
	}

	public void setOwnerDeptName(String ownerDeptName) {
		this.ownerDeptName = ownerDeptName;
	}

	/**
	 * 获取 待办值：0初始待办；1已完成待办；2挂起的待办；3—9 较特殊的待办值；
	 * 
	 * @return
	 */
	public Integer getPendingState() {
		// Returns the stored code, which may be null; each PENDING_* constant is a separate boxed
		// instance built with new Integer, so compare with equals or intValue rather than ==.
		return pendingState;
	}

	/**
	 * 设置 待办值：0初始待办；1已完成待办；2挂起的待办；3—9 较特殊的待办值；
	 * 
	 * @param pendingValue
	 */
	public void setPendingState(Integer pendingValue) {
		// Stores the code without checking it; the constants above span -52 to 52, with negative
		// codes for waiting, invalidated, cancelled-fork and unsigned delegated entries.
		this.pendingState = pendingValue;
	}

	public Integer getOpenState() {
		return openState;
	}

	public void setOpenState(Integer openState) {
		this.openState = openState;
	}

	/** @return 业务ID */
	public Integer getBusinessObjectId() {
		return businessObjectId;
	}

	/** 设置业务ID */
	public void setBusinessObjectId(Integer businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	/** 流程模板定义 */
	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getSenderCN() {
		return senderCN;
	}

	/**
	 * 上一处理人
	 * 
	 * @param senderCN
	 */
	public void setSenderCN(String senderCN) {
		this.senderCN = senderCN;
	}

	/**
	 * Returns the raw key=value;key=value string as stored; no parsing or splitting is done in
	 * this class.
	 */
	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * PendingFormVO.load passes a java.sql.Timestamp built from the row's Date, so the stored
	 * object may be a Timestamp rather than a plain Date.
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	/**
	 * Left null by PendingFormVO.load when the row has no completion date.
	 */
	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}
	
	public String getProcessInstanceId() {
		return processInstanceId;
	}
	
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

}
