/*
 * Holder passed to an IActionHandler that bundles a process definition, a process instance and a
 * work item. It offers only getters, so it is read-only after construction. SchedulerThread leaves
 * any of the three null when its timer has no such reference.
 */
package com.daldetec.engine;

import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

/**
 * 动作执行时的流程上下文：流程定义、流程实例和事情(可为空)。
 */
public class WorkflowContext {
	private WorkflowProcess workflow;
	private ProcessInstance processInstance;
	private WorkItem workItem;

	/**
	 * Each argument is stored as given, with no null check.
	 */
	public WorkflowContext(WorkflowProcess workflow, ProcessInstance processInstance, WorkItem workItem) {
		this.workflow = workflow;
		this.processInstance = processInstance;
		this.workItem = workItem;
	}

	public WorkflowProcess getWorkflow() {
		return workflow;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public WorkItem getWorkItem() {
		return workItem;
	}
}
