/*
 * Contract for the timer service: it creates, updates, cancels, suspends and resumes timers,
 * either one at a time or selected by name and process instance, where isFromDB picks stored or
 * in-memory timers.
 */
package com.daldetec.engine.service;

import com.daldetec.workflow.model.ActivityInstance;
import com.daldetec.workflow.model.WorkFlowTimer;

import java.util.Collection;
import java.util.List;

/**
 * 定时器服务：保存在数据库(fromDB)或内存中的定时器由调度线程按时执行。
 */
public interface SchedulerService {

	void createTimer(WorkFlowTimer timer);

	void updateTimer(WorkFlowTimer timer);

	void cancelTimer(WorkFlowTimer timer);

	void suspendTimer(WorkFlowTimer timer);

	void resumeTimer(WorkFlowTimer timer);

	List findTimers(String timerName, long processInstanceid, boolean isFromDB);

	void cancelTimers(String timerName, long processInstanceid, boolean isFromDB);

	void cancelAllProcessTimers(String processDefinitionId);

	void suspendTimers(String timerName, long processInstanceid, boolean isFromDB);

	void resumeTimers(String timerName, long processInstanceid, boolean isFromDB);

	/**
	 * SchedulerThread copies this collection before iterating it, because cancelling or updating
	 * during a scan may change it.
	 */
	Collection findAllTimers();

	void createGlobalTimer(ActivityInstance ai, String timerId);

	boolean isRunning();

	List getSchedulerMemoryEvents();

	void clearSchedulerMemoryEvents();

	int getInterval();

	void setInterval(int interval);
}
