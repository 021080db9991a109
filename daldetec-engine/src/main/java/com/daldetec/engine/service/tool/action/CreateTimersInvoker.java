/*
 * Action that walks a List of SchedulerMetaData. For each one it stamps the id of the context's
 * workflow process, registers it under its own id in the scheduler's entry registry, and creates a
 * WorkFlowTimer from it. The cast to AbstractRepository requires the scheduler that ServiceManager
 * returns to extend that class.
 */
package com.daldetec.engine.service.tool.action;

import com.daldetec.engine.repository.AbstractRepository;
import com.daldetec.engine.repository.metadata.SchedulerMetaData;
import com.daldetec.engine.service.SchedulerService;
import com.daldetec.engine.service.ServiceManager;
import com.daldetec.workflow.engine.EngineContext;
import com.daldetec.workflow.model.WorkFlowTimer;

import java.util.Iterator;
import java.util.List;

/**
 * 建立流程定义在扩展属性daldetec.CreateTimers中声明的定时器(内存定时器)，
 * 并把其定义登记为定时器服务的条目。
 */
public class CreateTimersInvoker {

	/**
	 * @param context 上下文，其流程定义为声明定时器的流程
	 * @param arg SchedulerMetaData的List
	 */
	public void execute(EngineContext context, Object arg) throws Exception {
		SchedulerService scheduler = ServiceManager.getInstance().getScheduler();
		String processId = context.getWorkflowProcess().getId();
		for (Iterator it = ((List) arg).iterator(); it.hasNext();) {
			SchedulerMetaData meta = (SchedulerMetaData) it.next();
			meta.setProcessId(processId);
			((AbstractRepository) scheduler).addEntry(meta.getId(), meta);
			scheduler.createTimer(new WorkFlowTimer(meta));
		}
	}
}
