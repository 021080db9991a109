/*
 * Maps each delegation to one Quartz trigger named by the trigger prefix plus the delegation id,
 * in a shared group, so put can replace and remove can cancel a delegation's timer knowing only
 * its id. Both public methods reach the scheduler through the lazy getter.
 */
package com.daldetec.workflow.ext.scheme;

import com.daldetec.workflow.ext.model.DelegationForm;
import com.daldetec.workflow.ext.scheme.job.DelegationJobDetail;
import com.daldetec.workflow.ext.scheme.trigger.DelegationTrigger;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 代理的时间调度：在代理结束时间执行DelegationJob，使代理失效。
 * 整个进程共用一个（内存中的）Quartz调度器，首次使用时启动。
 */
public class DelegationScheduler
{
	public static final String delegationJobPrefix = "delegationJob_";
	public static final String delegationTriggerPrefix = "delegationTrigger_";
	public static final String delegationGroup = "delegation";

	private static Logger logger = Logger.getLogger(DelegationScheduler.class);

	private static Scheduler scheduler;

	/**
	 * Synchronized so concurrent first calls build only one scheduler. One daemon worker runs the
	 * jobs one at a time, and daemon threads do not keep the JVM alive; RAMJobStore keeps
	 * schedules only in memory, so they are gone after a restart.
	 */
	private static synchronized Scheduler getScheduler() throws SchedulerException
	{
		if (scheduler == null) {
			Properties props = new Properties();
			props.setProperty("org.quartz.scheduler.instanceName", "DelegationScheduler");
			props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			props.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
			props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
			props.setProperty("org.quartz.threadPool.threadCount", "1");
			props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
			props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		}
		return scheduler;
	}

	/**
	 * 在代理结束时间调度该代理的失效任务（已调度的先取消）
	 */
	public void put(DelegationForm delegation)
	{
		// A delegation without an id fails here with a NullPointerException, before the scheduler
		// is touched.
		String id = delegation.getDelegationId().toString();
		try {
			// Drops any earlier trigger for this id first, so calling put again with a new end
			// time moves the timer rather than leaving the old one in place.
			getScheduler().unscheduleJob(delegationTriggerPrefix + id, delegationGroup);
			getScheduler().scheduleJob(new DelegationJobDetail(id), new DelegationTrigger(delegation));
		} catch (SchedulerException e) {
			// A failure is only logged, so the caller gets no sign that the delegation was not
			// scheduled.
			logger.error("调度代理[" + id + "]失败", e);
		}
	}

	/**
	 * 取消代理的失效任务
	 */
	public void remove(String id)
	{
		try {
			getScheduler().unscheduleJob(delegationTriggerPrefix + id, delegationGroup);
		} catch (SchedulerException e) {
			logger.error("取消代理[" + id + "]的调度失败", e);
		}
	}
}
