/*
 * Holds the timing settings of an activity: a deadline and its handling mode, reminder settings, a
 * flag for notifying the sender, and timer IDs for the reminder and the deadline.
 */
package com.daldetec.workflow.ext.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 计时信息数据对象
 */
public class ActivityExtInfoForm implements Serializable {

	private static final long serialVersionUID = 620125005522023147L;
	
	public static final String DEADLINE_MODE_CALLBACK = "callback";
	public static final String DEADLINE_MODE_MESSAGE = "message";
	public static final String REMINDER_MODE_PENDING = "pending";
	/**
	 * Shares the value "message" with DEADLINE_MODE_MESSAGE, so a mode string alone does not tell
	 * which field it came from.
	 */
	public static final String REMINDER_MODE_MESSAGE = "message";
	public static final String REMINDER_MODE_EMAIL = "email";





	private Integer id;
	private Date deadline;
	private String deadlineMode;
	private Integer reminderDate;
	private Integer reminderFrequency;
	private String reminderMode;
	private Integer notifySendUser;
	/**
	 * Primitive longs, so both timer IDs read 0 rather than null until set.
	 */
	private long reminderTimerId;
	private long deadlineTimerId;
	
	/**
	 * True only when all six nullable settings checked here are null. deadlineMode and the two
	 * timer IDs are not checked, so an object holding only a deadline mode still counts as empty.
	 */
	public boolean isEmpty(){
		if (id == null && deadline == null
				&& reminderDate == null
				&& reminderFrequency == null
				&& reminderMode == null
				&& notifySendUser == null
				){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Only the value 1 means notify; null, 0 or any other number gives false.
	 */
	public boolean isNotifySend(){
		if(notifySendUser==null){
			return false;
		}
		if(this.notifySendUser.intValue()==1){
			return true;
		}else{
			return false;
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Date getDeadline() {
		return deadline;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	public String getDeadlineMode() {
		return deadlineMode;
	}

	public void setDeadlineMode(String deadlineMode) {
		this.deadlineMode = deadlineMode;
	}

	public Integer getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Integer reminderDate) {
		this.reminderDate = reminderDate;
	}

	public Integer getReminderFrequency() {
		return reminderFrequency;
	}

	public void setReminderFrequency(Integer reminderFrequency) {
		this.reminderFrequency = reminderFrequency;
	}

	public String getReminderMode() {
		return reminderMode;
	}

	public void setReminderMode(String reminderMode) {
		this.reminderMode = reminderMode;
	}

	public Integer getNotifySendUser() {
		return notifySendUser;
	}

	public void setNotifySendUser(Integer notifySendUser) {
		this.notifySendUser = notifySendUser;
	}

	public long getReminderTimerId() {
		return reminderTimerId;
	}

	public void setReminderTimerId(long reminderTimerId) {
		this.reminderTimerId = reminderTimerId;
	}

	public long getDeadlineTimerId() {
		return deadlineTimerId;
	}

	public void setDeadlineTimerId(long deadlineTimerId) {
		this.deadlineTimerId = deadlineTimerId;
	}

}
