/*
 * A bean holding the leave request's title, days, reason and opinion. The title also serves as the
 * pending title, so a form without one gives null there.
 */
package com.daldetec.workflow.sample;

import com.daldetec.easycare.control.internal.impl.ActionFormImpl;

/**
 * 请假单：示例流程 leave 的业务表单(wfpPojoName)。
 */
public class LeaveForm extends ActionFormImpl {
	private String title;
	private Integer days;
	private String reason;
	private String opinion;

	/**
	 * Answers the same field as getTitle.
	 */
	public String getPendingTitle() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getDays() {
		return days;
	}

	public void setDays(Integer days) {
		this.days = days;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}
}
