/*
 * Holds the execution time and the timer that ran; HistoryListener in BasicScheduler appends one
 * per executed timer to the bounded scheduler history.
 */
package com.daldetec.engine.service.scheduler;

import com.daldetec.workflow.model.WorkFlowTimer;

import java.io.Serializable;
import java.util.Date;

/**
 * Simple pair : Date + WorkFlowTimer
 */
public class SchedulerHistoryLog implements Serializable {
	private static final long serialVersionUID = 1L;
	Date date;
	WorkFlowTimer timer;
	public SchedulerHistoryLog(Date date, WorkFlowTimer timer){
		this.date = date;
		this.timer = timer;
	}
	public Date getDate() {
		return date;
	}
	public WorkFlowTimer getTimer() {
		return timer;
	}
}
