/*
 * Per-thread stack of engine contexts, each holding a process instance, its workflow definition
 * and a work item. pushContext creates the thread's LinkedList on first use and puts the new
 * context on top. popContext removes the top and clears the ThreadLocal once the stack is empty,
 * so a thread with balanced calls keeps nothing behind.
 */
package com.daldetec.workflow.engine;

import com.daldetec.workflow.model.ProcessInstance;
import com.daldetec.workflow.model.WorkItem;
import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.util.LinkedList;

/**
 * 绑定在当前线程上的引擎上下文栈，pushContext与popContext成对调用。
 */
public class EngineContext {
	private static final ThreadLocal contexts = new ThreadLocal();

	private ProcessInstance processInstance;
	private WorkflowProcess workflowProcess;
	private WorkItem workItem;

	private EngineContext(ProcessInstance processInstance, WorkflowProcess workflowProcess, WorkItem workItem) {
		this.processInstance = processInstance;
		this.workflowProcess = workflowProcess;
		this.workItem = workItem;
	}

	public static EngineContext pushContext(ProcessInstance processInstance, WorkflowProcess workflowProcess, WorkItem workItem) {
		LinkedList stack = (LinkedList) contexts.get();
		if (stack == null) {
			stack = new LinkedList();
			contexts.set(stack);
		}
		EngineContext context = new EngineContext(processInstance, workflowProcess, workItem);
		stack.addFirst(context);
		return context;
	}

	public static EngineContext popContext() {
		LinkedList stack = (LinkedList) contexts.get();
		// Without a matching push the thread has no list, so this call throws
		// NullPointerException.
		EngineContext context = (EngineContext) stack.removeFirst();
		if (stack.isEmpty())
			contexts.remove();
		return context;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public WorkflowProcess getWorkflowProcess() {
		return workflowProcess;
	}

	public WorkItem getWorkItem() {
		return workItem;
	}
}
