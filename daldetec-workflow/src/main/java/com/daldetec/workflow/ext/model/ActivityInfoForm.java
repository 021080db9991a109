/*
 * Represents one work item of a process activity. It records the activity instance and definition
 * it belongs to, who takes part and how many have finished, who sent it, and its processing state
 * and remark. The class constants define the integer state codes stored in activityState, the
 * participant types stored in activityType, and fixed remark strings.
 */
package com.daldetec.workflow.ext.model;

import java.io.Serializable;
import java.util.Date;

/**
 * <br/> 流程节点信息对象
 * 
 */
public class ActivityInfoForm implements Serializable {

	private static final long serialVersionUID = 6201250055220235586L;

	
	
	// 节点处理状态
	/**
	 * 节点处理中
	 */
	public static Integer STATE_INPROCESSING = new Integer(0);
	/**
	 * 节点处理中断
	 */
	public static Integer STATE_SUSPENDED  = new Integer(3);
	/**
	 * 节点处理完成
	 */
	public static Integer STATE_COMPLETED = new Integer(1);  
	/**
	 * 流程结束后，修改本节点的状态
	 */
	public static Integer STATE_PROCESS_FINISHED = new Integer(2); 
    /**
	 * 流程退回时，修改本节点的状态   
	 * 流程退回修改目标节点状态：CALLBACK,SENDBACK
	 */
	public static Integer STATE_PROCESS_BACK = new Integer(90);
	/**
	 * Computed once at class initialization from STATE_PROCESS_BACK: 90 + 1 = 91. Reassigning the
	 * non-final base later does not change it.
	 */
	public static Integer STATE_PROCESS_CALLBACK = new Integer(STATE_PROCESS_BACK.intValue()+1);
	/**
	 * Likewise 90 + 2 = 92.
	 */
	public static Integer STATE_PROCESS_SENDBACK = new Integer(STATE_PROCESS_BACK.intValue()+2);

	 /**
		 * 流程退回时，修改源节点的状态
		 * 流程退回修改源节点状态：CALLBACK_HISTORY,SENDBACK_HISTORY
		 */
    public static Integer STATE_PROCESS_CALLBACK_HISTORY = new Integer(-91);
    /**
     * Each history code is the negated target code: CALLBACK 91 on the target node pairs with -91
     * on the source node, and SENDBACK 92 pairs with -92.
     */
    public static Integer STATE_PROCESS_SENDBACK_HISTORY = new Integer(-92);
    
    /**
	 * 流程被作废或停止后，修改本节点的状态
	 */
	public static Integer STATE_CANCELED = new Integer(-10); 
	
	// 节点参与者类型	
	public final static Integer TYPE_PERSON = new Integer(0);
	/**
	 * Participant type codes are 0 for a person and 1 for a post; activityType starts as
	 * TYPE_PERSON.
	 */
	public final static Integer TYPE_POST   = new Integer(1); // 岗位
	/**
	 * Fixed strings for the remark field. The multiCompleteStrategy prefix ends in the same "@"
	 * character as remark_prefix.
	 */
	public static final String remark_prefix ="@";
	public static final String remark_prefix_multiCompleteStrategy = "multiCompleteStrategy@";
	public static final String remark_fork = "fork activity";
	public static final String remark_join = "join activity";	
	public static final String remark_concurrent = "activity in concurrent block";
	public static final String remark_concurrent_canceled = "activity canceled in concurrent block";
	
	
	/**
	 * The Integer and String fields stay null until set; only activityType and remark have
	 * defaults.
	 */
	private Integer id;
	// 节点实例ID
	private String activityInstId;
	// 流程节点定义ID
	private String activityDefId;
	// 节点名称
	private String activityName;
	// 节点处理状态
	private Integer activityState;
	// 节点参与者类型	
	private Integer activityType = TYPE_PERSON;
	// 参与者登录名
	private String participantId;
	// 参与者姓名
	private String participantCN;
	// 参与者部门
	private String participantDept;
	// 参与者人数
	private Integer participantCount;
	// 处理完成的参与者人数
	private Integer completedPersonNum;
	// 节点发送人
	private String senderID;
	// 拆分工作项ID
	private Integer parentActivityId;
	// 转发节点
	private String fromActivityName;
	// 工作项处理人ID
	private String authorID;
	// 流程定义ID
	private String processDefinitionId;
	// 流程实例ID
	private Integer processInstanceId;
	// 业务对象ID
	private Integer businessObjectId;
	// 处理完成时间
	private Date completedDate;
	// 流程节点UUID
	private String nodeUUID;
	// 备注
	private String remark = "";
	
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Holds one of the STATE_ codes, for example 0 while processing, 1 when completed, or -10 when
	 * canceled. The codes are not ordered by progress: suspended is 3 while completed is 1. Null
	 * until set.
	 */
	public Integer getActivityState() {
		return activityState;
	}

	/**
	 * @param activityState 流程节点处理状态
	 */
	public void setActivityState(Integer activityState) {
		this.activityState = activityState;
	}

	public Integer getActivityType() {
		return activityType;
	}

	/**
	 * @param activityType 节点参与者类型
	 */
	public void setActivityType(Integer activityType) {
		this.activityType = activityType;
	}

	public String getParticipantId() {
		return participantId;
	}

	/**
	 * @param participantId 参与者登录名
	 */
	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getParticipantCN() {
		return participantCN;
	}

	/**
	 * @param participantCN 参与者姓名
	 */
	public void setParticipantCN(String participantCN) {
		this.participantCN = participantCN;
	}

	public String getParticipantDept() {
		return participantDept;
	}

	/**
	 * @param participantDept 参与者部门
	 */
	public void setParticipantDept(String participantDept) {
		this.participantDept = participantDept;
	}

	/**
	 * Null until set, like getCompletedPersonNum; unboxing either value while it is null throws
	 * NullPointerException.
	 */
	public Integer getParticipantCount() {
		return participantCount;
	}

	/**
	 * @param participantCount 参与者人数
	 */
	public void setParticipantCount(Integer participantCount) {
		this.participantCount = participantCount;
	}

	public Integer getCompletedPersonNum() {
		return completedPersonNum;
	}

	/**
	 * @param completedPersonNum 已完成的参与者人数
	 */
	public void setCompletedPersonNum(Integer completedPersonNum) {
		this.completedPersonNum = completedPersonNum;
	}

	/**
	 * senderID, participantId and authorID are separate string fields, for the sender, the
	 * participant's login name and the work item handler.
	 */
	public String getSenderID() {
		return senderID;
	}

	/**
	 * @param senderID 节点发送人
	 */
	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public Integer getParentActivityId() {
		return parentActivityId;
	}

	/**
	 * @param parentActivityId 拆分工作ID
	 */
	public void setParentActivityId(Integer parentActivityId) {
		this.parentActivityId = parentActivityId;
	}

	public String getFromActivityName() {
		return fromActivityName;
	}

	/**
	 * @param fromActivityName 转发节点
	 */
	public void setFromActivityName(String fromActivityName) {
		this.fromActivityName = fromActivityName;
	}

	public String getAuthorID() {
		return authorID;
	}

	/**
	 * @param authorID 工作项处理人ID
	 */
	public void setAuthorID(String authorID) {
		this.authorID = authorID;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	/**
	 * @param processDefinitionId the processDefinitionId to set
	 */
	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	/**
	 * processInstanceId is an Integer, while processDefinitionId is a String.
	 */
	public Integer getProcessInstanceId() {
		return processInstanceId;
	}

	/**
	 * @param processInstanceId the processInstanceId to set
	 */
	public void setProcessInstanceId(Integer processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Integer getBusinessObjectId() {
		return businessObjectId;
	}

	/**
	 * @param businessObjectId the businessObjectId to set
	 */
	public void setBusinessObjectId(Integer businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	/**
	 * Null until set; nothing in this class fills it on a state change.
	 */
	public Date getCompletedDate() {
		return completedDate;
	}

	/**
	 * @param completedDate the completedDate to set
	 */
	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	/**
	 * Starts as an empty string, so it is non-null unless explicitly set to null.
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * A string instance ID, separate from the Integer id and from nodeUUID.
	 */
	public String getActivityInstId() {
		return activityInstId;
	}

	public void setActivityInstId(String activityInstId) {
		this.activityInstId = activityInstId;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	/**
	 * Plain accessor pair; nothing in this class derives the UUID.
	 */
	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

}
