/*
 * Daemon loop that sleeps scheduler.getInterval() milliseconds, then runs each due timer that is
 * not suspended, notifies listeners, and then reschedules or cancels the timer. A timer without a
 * nextDate is first due at startDate plus repeat. Each action joins a transaction already active
 * on the thread or opens its own. A failing action is stored on its timer and does not stop the
 * scan. keepRunning is volatile, so a stop requested from another thread is seen before each sleep
 * and between timers.
 */
package com.daldetec.engine.service.scheduler;

import com.daldetec.engine.IActionHandler;
import com.daldetec.engine.WorkflowContext;
import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkFlowTimer;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.workflow.service.persistence.StoreFactory;
import com.daldetec.workflow.service.persistence.hibernate.HibernateSpringTools;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 调度线程：每隔scheduler.getInterval()毫秒执行到期(首次在startDate+repeat)且未挂起的定时器，
 * 然后按repeat计算下次执行时间，或在定时器结束(只执行一次、超过lastDate或startDate+duration)时取消它。
 */
public class SchedulerThread extends Thread {
	private static final Logger logger = Logger.getLogger(SchedulerThread.class);

	volatile boolean keepRunning = true;

	private final BasicScheduler scheduler;
	/**
	 * Guarded by this object's monitor both when adding a listener and when notifying listeners.
	 */
	private final List listeners = new ArrayList();

	public SchedulerThread(BasicScheduler scheduler) {
		super("SchedulerThread");
		setDaemon(true);
		this.scheduler = scheduler;
	}

	public synchronized void addListener(SchedulerListener listener) {
		listeners.add(listener);
	}

	public void run() {
		while (keepRunning) {
			try {
				Thread.sleep(scheduler.getInterval());
			} catch (InterruptedException e) {
				// An interrupt skips this pass and goes back to the keepRunning check.
				continue;
			}
			try {
				runDueTimers(new Date());
			} catch (RuntimeException e) {
				logger.error("定时器扫描错误", e);
			}
		}
	}

	void runDueTimers(Date now) {
		// Copied first because cancelTimer and updateTimer below may change the scheduler's own
		// collection.
		List timers = new ArrayList(scheduler.findAllTimers());
		for (Iterator it = timers.iterator(); it.hasNext() && keepRunning;) {
			WorkFlowTimer timer = (WorkFlowTimer) it.next();
			// Example: startDate 10:00, repeat 5M and no nextDate give a due time of 10:05; a due
			// time equal to now counts as due.
			Date due = timer.getNextDate() != null ? timer.getNextDate() : new Date(timer.getStartDate().getTime() + toMillis(timer.getRepeat()));
			if (timer.getSuspended() != 0 || due.after(now))
				continue;
			try {
				execute(timer);
				timer.setException(null);
			} catch (Throwable e) {
				logger.error("定时器执行错误: " + timer, e);
				// Scheduling continues after a failure, so the action runs again at its next due
				// time.
				timer.setException(e);
			}
			synchronized (this) {
				for (int i = 0; i < listeners.size(); i++)
					((SchedulerListener) listeners.get(i)).timerExecuted(now, timer);
			}
			long period = toMillis(timer.getRepeat());
			long next = due.getTime() + period;
			// Skips missed periods, so a late scan runs the timer only once. Example: due 10:05,
			// repeat 5M and now 10:17 give 10:10, then 10:15, then 10:20.
			while (period > 0 && next <= now.getTime())
				next += period;
			// Example: start 10:00, duration 1H, repeat 20M; after the 10:40 run, next is 11:00,
			// which is not past the limit, so the timer is kept. After the 11:00 run, next is
			// 11:20 and the timer is cancelled. An empty repeat gives period 0, which makes the
			// timer one-shot.
			if (period <= 0 || (timer.getLastDate() != null && next > timer.getLastDate().getTime())
					|| (timer.getDuration() != null && next > timer.getStartDate().getTime() + toMillis(timer.getDuration()))) {
				scheduler.cancelTimer(timer);
			} else {
				timer.setNextDate(new Timestamp(next));
				scheduler.updateTimer(timer);
			}
		}
	}

	// 创建动作类并以定时器的流程、流程实例和事情为上下文，在一个事务中执行(改过的已加载对象在提交时写回)
	private void execute(WorkFlowTimer timer) throws Exception {
		WorkflowProcess workflow = null;
		if (timer.getProcessDefinitionId() != null)
			workflow = scheduler.getServiceManager().getProcessRepository().findWorkflowProcess(timer.getProcessDefinitionId(), false);
		ProcessInstance pi = null;
		// -1 marks a timer with no process instance or no work item; that part of the context
		// stays null.
		if (timer.getProcessInstanceId() != -1)
			pi = (ProcessInstance) StoreFactory.getProcessInstance().getEntity(String.valueOf(timer.getProcessInstanceId()), false);
		WorkItem workItem = null;
		if (timer.getWorkitemId() != -1)
			workItem = (WorkItem) StoreFactory.getWorkItem().getEntity(String.valueOf(timer.getWorkitemId()), false);
		// The class needs a public no-argument constructor; reflection errors are thrown before
		// any transaction opens, and runDueTimers records them on the timer.
		IActionHandler handler = (IActionHandler) Class.forName(timer.getActionName()).newInstance();
		TransactionStatus transaction = null;
		// When a transaction is already active on the thread, none is opened and null is passed to
		// commit and rollback.
		if (!TransactionSynchronizationManager.isSynchronizationActive())
			transaction = HibernateSpringTools.createTransaction();
		try {
			handler.execute(new WorkflowContext(workflow, pi, workItem));
		} catch (Exception e) {
			HibernateSpringTools.rollbackTransaction(transaction);
			throw e;
		}
		HibernateSpringTools.commitTransaction(transaction);
	}

	/**
	 * "<n><S|M|H|D>"(秒/分/时/天)换算为毫秒，空串为0
	 */
	static long toMillis(String span) {
		if (span == null || span.trim().length() == 0)
			return 0;
		span = span.trim().toUpperCase();
		// Input is upper-cased first, so 90m gives 90 × 60 × 1000 = 5,400,000 ms. A lone unit
		// letter or a non-numeric prefix makes parseLong throw NumberFormatException.
		long n = Long.parseLong(span.substring(0, span.length() - 1));
		switch (span.charAt(span.length() - 1)) {
		case 'S': return n * 1000L;
		case 'M': return n * 60 * 1000L;
		case 'H': return n * 60 * 60 * 1000L;
		case 'D': return n * 24 * 60 * 60 * 1000L;
		default: throw new IllegalArgumentException("时长格式错误: " + span);
		}
	}
}
