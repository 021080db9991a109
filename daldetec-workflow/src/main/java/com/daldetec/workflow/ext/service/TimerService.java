/*
 * Builds scheduler timers from an activity's deadline and reminder settings, registers them with
 * the workflow engine's scheduler, and writes the timer ids back onto the activity extension
 * record before saving it. Both timer builders load the activity row and the engine work item
 * using the extension's id, so that id must match an existing activity and work item. Repeat and
 * duration are written as a number followed by a unit letter.
 */
package com.daldetec.workflow.ext.service;

import com.daldetec.easycare.common.db.DbHandleDao;
import com.daldetec.workflow.ext.WorkflowExtEngine;
import com.daldetec.workflow.ext.model.ActivityExtInfoForm;
import com.daldetec.workflow.ext.model.ActivityInfoForm;
import com.daldetec.workflow.ext.scheme.trigger.DeadlineTrigger;
import com.daldetec.workflow.ext.scheme.trigger.ReminderTrigger;
import com.daldetec.workflow.model.WorkFlowTimer;
import com.daldetec.workflow.wapi.WMWorkItemImpl;

import java.sql.Timestamp;

/**
 * 流程引擎的定时器服务
 */
public class TimerService {

	/**
	 * 数据库操作类
	 */
	private DbHandleDao dao;

	/**
	 * 构造方法
	 * 
	 * @param dao
	 *            数据库操作类
	 */
	public TimerService(DbHandleDao dao) {
		this.dao = dao;
	}

	/**
	 * 创建活动定时器（限办和催办定时）
	 * 
	 * @param activityExt 活动扩展信息
	 */
	public void createActivityTrigger(ActivityExtInfoForm activityExt) {
		// A deadline timer is made only when a deadline is set.
		if (activityExt.getDeadline() != null) {
			// 限办的定时器
			WorkFlowTimer timer = createDeadlineTimer(activityExt);
			WorkflowExtEngine.getExtEngine().getWfEngine().getServiceManager().getScheduler().createTimer(timer);
			// The timer id is read only after the timer has been handed to the scheduler.
			activityExt.setDeadlineTimerId(timer.getId());
		}

		// A reminder needs both a non-empty mode and a reminder date. The deadline is optional
		// here.
		if (activityExt.getReminderMode() != null && activityExt.getReminderMode().length() > 0
				&& activityExt.getReminderDate() != null) {
			// 催办的定时器
			WorkFlowTimer timer = createReminderTimer(activityExt);
			WorkflowExtEngine.getExtEngine().getWfEngine().getServiceManager().getScheduler().createTimer(timer);
			activityExt.setReminderTimerId(timer.getId());
		}
		// Saved once after both branches, so both timer ids are stored together. The record is
		// saved even when neither timer was created.
		dao.saveOrUpdate(activityExt);
	}

	/**
	 * 创建活动的催办定时器
	 * @param activityExt 活动扩展信息
	 * @return WorkFlowTimer 流程定时器
	 */
	public WorkFlowTimer createReminderTimer(ActivityExtInfoForm activityExt) {
		// The extension's id is used as the activity key and, below, as the work item id.
		ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, activityExt.getId());
		WMWorkItemImpl wfworkItem = (WMWorkItemImpl)WorkflowExtEngine.getExtEngine().getWorkItem(activity.getId().toString());
		
		String processDefinitionName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(wfworkItem.getProcessDefinitionId());
		// Prepare to create a timer scheduler.
		WorkFlowTimer timer = new WorkFlowTimer();

		timer.setName("催办:" + processDefinitionName+"["+wfworkItem.getName()+ "]");
		timer.setStartDate(new java.sql.Timestamp(wfworkItem.getStartedDate().getTime()));
		// When a deadline exists, it becomes the reminder timer's last date.
		if (activityExt.getDeadline() != null) {
			Timestamp lastDate = new Timestamp(activityExt.getDeadline().getTime());
			timer.setLastDate(lastDate);
		}
		timer.setWorkitemId(activityExt.getId().intValue());
		timer.setProcessInstanceId(activity.getProcessInstanceId().intValue());
		timer.setProcessDefinitionId(wfworkItem.getProcessDefinitionId());
		timer.setRepeat(activityExt.getReminderDate().toString() + "D");
		// Example: a reminder date of 2 and a frequency of 3 give a repeat of "2D" and a duration
		// of "6D". A null frequency fails when it is unboxed.
		timer.setDuration(activityExt.getReminderDate() * activityExt.getReminderFrequency() + "D");
		timer.setActionName(ReminderTrigger.class.getName());

		return timer;
	}

	/**
	 * 创建活动的限办定时器
	 * @param activityExt 活动扩展信息
	 * @return WorkFlowTimer 流程定时器
	 */
	public WorkFlowTimer createDeadlineTimer(ActivityExtInfoForm activityExt) {
		ActivityInfoForm activity = (ActivityInfoForm) dao.load(ActivityInfoForm.class, activityExt.getId());
		WMWorkItemImpl wfworkItem = (WMWorkItemImpl)WorkflowExtEngine.getExtEngine().getWorkItem(activity.getId().toString());
		String processDefinitionName = WorkflowExtEngine.getExtEngine().getWorkflowAssistantService().getProcessDefinitionName(wfworkItem.getProcessDefinitionId());
		WorkFlowTimer timer = new WorkFlowTimer();		
		timer.setName("限办:" + processDefinitionName+"["+wfworkItem.getName()+"]");
		timer.setStartDate(new java.sql.Timestamp(wfworkItem.getStartedDate().getTime()));
		timer.setWorkitemId(activityExt.getId().intValue());
		timer.setProcessInstanceId(activity.getProcessInstanceId().intValue());
		timer.setProcessDefinitionId(wfworkItem.getProcessDefinitionId());
		// Example: a work item started at 10:00:00 with a deadline of 10:30:00 gives 1,800,000 ms,
		// which becomes 1800 seconds and "1800S". Integer division drops leftover milliseconds,
		// and a deadline before the start gives a negative count.
		long lon = activityExt.getDeadline().getTime()-wfworkItem.getStartedDate().getTime();
		long seconds = lon/1000;
		timer.setRepeat(seconds+ "S");
		timer.setDuration(seconds+ "S");
		timer.setActionName(DeadlineTrigger.class.getName());
		return timer;
	}
}
