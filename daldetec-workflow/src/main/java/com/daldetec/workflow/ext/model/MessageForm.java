/*
 * A message record carried as an action form: type, title, content, sender, receiver with
 * department and role, read state and times. Identity is by id. equals compares ids, hashCode is
 * cached per id and reset by setId, and compareTo orders by that hash. The PROP_ and REF constants
 * name the message properties as strings.
 */
package com.daldetec.workflow.ext.model;

import com.daldetec.easycare.control.internal.impl.ActionFormImpl;

import java.util.Date;

public class MessageForm extends ActionFormImpl {

	public final static String SENDER_SYSTEM = "系统消息";
	public final static String RECEIVER_ROLE_ADMIN = "管理员"; 
	public static final long serialVersionUID = 1L;
	
	/**
	 * Read state codes for the state field: 0 is unread and 1 is read; -1 is a third value with no
	 * label here.
	 */
	public final static Integer STATE_noread = new Integer(0); //未读
	public final static Integer STATE_isread= new Integer(1); //已读
	public final static Integer STATE_no= new Integer(-1); 
	
	/**
	 * Type codes 1 to 3 for the type field.
	 */
	public final static Integer TYPE_system= new Integer(1);//系统消息
	public final static Integer TYPE_flow= new Integer(2);//工作流消息
	public final static Integer TYPE_user= new Integer(3);//用户消息 
	


	public MessageForm() {
		super();
	}

	/**
	 * Goes through setId so the cached hash is reset along with the id.
	 */
	public MessageForm(Integer id) {
		this.setId(id);
	}
	public static String REF = "TbMessage";
	public static String PROP_TYPE = "Type";
	public static String PROP_SENDERNAME = "Sendername";
	public static String PROP_RECEIVER = "Receiver";
	public static String PROP_SENDTIME = "Sendtime";
	public static String PROP_RECEIVERNAME = "Receivername";
	public static String PROP_ATTACHMENT = "Attachment";
	public static String PROP_ROLENAME = "Rolename";
	public static String PROP_DEPARTMENTNAME = "Departmentname";
	public static String PROP_READTIME = "Readtime";
	public static String PROP_FLAG = "Flag";
	public static String PROP_SENDER = "Sender";
	public static String PROP_TITLE = "Title";
	public static String PROP_ROLE = "receiverRole";
	public static String PROP_CONTENT = "Content";
	public static String PROP_DEPARTMENT = "receiverDepartment";
	public static String PROP_ID = "Id";
	public static String PROP_STATE = "state";

	// Fields 
	private int hashCode = Integer.MIN_VALUE;
	
	/**
	 * The only field used by equals and hashCode; the other fields do not affect identity.
	 */
	private Integer id;

	// 1.系统消息   2.工作流消息   3.用户消息
	private Integer type;
	private String title;
	private String content;
	private String attachment;
	//发送人登录名
	private String sender;
	//发送人姓名
	private String senderName;
	//接收人登录名
	private String receiver;
	//接收人姓名
	private String receiverName;
	//接收人部门登录名
	private String receiverDepartment;
	//接收人部门姓名
	private String receiverDepartmentName;
	//接收人角色登录名
	private String receiverRole;
	//接收人角色名
	private String receiverRoleName;
	//状态 0：未读	1：已读
	private Integer state;
	private Date sendTime;
	private Date readTime;
	
	
	
	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
		// MIN_VALUE marks the cached hash as not yet computed, so the next hashCode call
		// recalculates it from the new id.
		this.hashCode = Integer.MIN_VALUE;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Date getReadTime() {
		return readTime;
	}

	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}

	/**
	 * Returns equals
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (null == obj) return false;
		if (!(obj instanceof MessageForm)) return false;
		else {
			MessageForm tbMessage = (MessageForm) obj;
			// A null id on either side gives false, so two unsaved messages are equal only when
			// they are the same object.
			if (null == this.getId() || null == tbMessage.getId()) return false;
			else return (this.getId().equals(tbMessage.getId()));
		}
	}

	public int hashCode() {
		if (Integer.MIN_VALUE == this.hashCode) {
			// Without an id the inherited hash is returned and nothing is cached, so the value can
			// change once an id is set.
			if (null == this.getId()) return super.hashCode();
			else {
				// For example, id 5 gives the string
				// "com.daldetec.workflow.ext.model.MessageForm:5", whose String hash becomes the
				// cached value. Because getClass is used, a subclass gets a different hash for the
				// same id.
				String hashStr = this.getClass().getName() + ":" + this.getId().hashCode();
				this.hashCode = hashStr.hashCode();
			}
		}
		return this.hashCode;
	}

	/**
	 * Returns 1 when the other object's hash is larger, so an ascending sort puts larger hashes
	 * first. Equal hashes give 0 even for different messages, and a null argument throws
	 * NullPointerException.
	 */
	public int compareTo(Object obj) {
		if(obj.hashCode()>this.hashCode())
			return 1;
		else if (obj.hashCode()<this.hashCode())
			return -1;
		return 0;
	}

	public String toString() {
		return super.toString();
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getReceiverRole() {
		return receiverRole;
	}

	public void setReceiverRole(String receiverRole) {
		this.receiverRole = receiverRole;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getReceiverDepartment() {
		return receiverDepartment;
	}

	public void setReceiverDepartment(String receiverDepartment) {
		this.receiverDepartment = receiverDepartment;
	}

	public String getReceiverDepartmentName() {
		return receiverDepartmentName;
	}

	public void setReceiverDepartmentName(String receiverDepartmentName) {
		this.receiverDepartmentName = receiverDepartmentName;
	}

	public String getReceiverRoleName() {
		return receiverRoleName;
	}

	public void setReceiverRoleName(String receiverRoleName) {
		this.receiverRoleName = receiverRoleName;
	}

	

	
}
