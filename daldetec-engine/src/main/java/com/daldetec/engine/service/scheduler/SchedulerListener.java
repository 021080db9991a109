/*
 * Receives each executed timer with its time; BasicScheduler's HistoryListener and LogListener
 * implement it.
 */
package com.daldetec.engine.service.scheduler;

import com.daldetec.workflow.model.WorkFlowTimer;

import java.util.Date;

public interface SchedulerListener {
	void timerExecuted(Date date, WorkFlowTimer scheduledTimer); 
}
