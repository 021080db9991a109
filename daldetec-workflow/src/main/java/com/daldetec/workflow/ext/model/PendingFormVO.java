/*
 * Adds display fields to a to-do record and can fill itself from one query result row given as an
 * Object array. The array constructor copies title, owner name, states, sender, parameter, dates
 * and process name from fixed positions. Selectability is computed from openState on every read.
 */
package com.daldetec.workflow.ext.model;

import java.sql.Timestamp;
import java.util.Date;

/**
 * 待办vo
 * 
 * 
 */
public class PendingFormVO extends PendingForm {

	/**
	 * Key names for query criteria; this class only defines them.
	 */
	public static final String QUERY_START_DATE = "start_date";
	public static final String QUERY_END_DATE = "end_date";
	public static final String QUERY_PROCESS_ID = "processDefinitionId";
	public static final String QUERY_TITLE_KEY = "title";

	private String processName;
	/**
	 * 当前节点名称
	 */
	private String activityName;

	/**
	 * 当前处理人(多个处理人之间用”,“分隔)
	 */
	private String curParticipants;

	/**
	 * 政务公开业务信息内容
	 */
	private String assetContent;

	/**
	 * 请求页面
	 */
	private String module;

	/**
	 * 额外的信息（根据业务系统自行设定）
	 */
	private Object[] additionInfos;

	/**
	 * Written by setEc_selectable, but isEc_selectable computes its answer from openState and does
	 * not read this field.
	 */
	private boolean ec_selectable = false;

	public PendingFormVO() {
		super();
	}

	/**
	 * The array needs at least 16 elements because load reads index 15; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PendingFormVO(Object[] objs) {
		load(objs);
	}

	/**
	 * Reads fixed positions: 2 title, 4 owner name, 6 state, 7 open state, 10 sender, 11
	 * parameter, 12 and 13 dates, 15 process name; other positions are ignored, and a value of the
	 * wrong type throws ClassCastException.
	 */
	private void load(Object[] objs) {
		setTitle((String) objs[2]);
		setOwnerCN((String) objs[4]);
		setPendingState((Integer) objs[6]);
		setOpenState((Integer) objs[7]);
		setSenderCN((String) objs[10]);
		setParameter((String) objs[11]);

		if (null != objs[12]) {
			// Copies the Date's millisecond value into a new Timestamp, so later changes to the
			// row's Date object do not reach this record; a null date leaves the field unset.
			Timestamp createTimestamp = new Timestamp(((Date) objs[12]).getTime());
			setCreateDate(createTimestamp);
		}
		if (null != objs[13]) {
			Timestamp completedTimestamp = new Timestamp(((Date) objs[13]).getTime());
			setCompletedDate(completedTimestamp);
		}

		setProcessName((String) objs[15]);
	}

	public String getAssetContent() {
		return assetContent;
	}

	public void setAssetContent(String assetContent) {
		this.assetContent = assetContent;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getCurParticipants() {
		return curParticipants;
	}

	public void setCurParticipants(String curParticipants) {
		this.curParticipants = curParticipants;
	}

	public Object[] getAdditionInfos() {
		return additionInfos;
	}

	public void setAdditionInfos(Object[] additionInfos) {
		this.additionInfos = additionInfos;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	/**
	 * For example, openState 1 gives true, while 0 or null gives false.
	 */
	public boolean isEc_selectable() {
		if (this.getOpenState() != null && this.getOpenState().intValue() == PENDING_OPENSTATE_OPENED.intValue()) {
			return true;
		} else {
			return false;
		}
	}

	public void setEc_selectable(boolean hide) {
		this.ec_selectable = hide;
	}
}
