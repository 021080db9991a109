/*
 * Carries one process-definition change: its source, a type code and the affected WorkflowProcess.
 */
package com.daldetec.workflow.event;

import com.daldetec.xpdl.model.workflow.WorkflowProcess;

import java.util.EventObject;

/**
 * 流程定义事件；类型值也是监听掩码中的位。
 */
public class ProcessDefinitionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Type codes are distinct powers of two, so a listener mask can combine them; for example
	 * CREATED plus DELETED gives mask 3, and ENABLED plus UPDATED gives 24.
	 */
	public static final int CREATED = 1;
	public static final int DELETED = 2;
	public static final int DISABLED = 4;
	public static final int ENABLED = 8;
	public static final int UPDATED = 16;

	private final int type;
	private final WorkflowProcess processDefinition;

	public ProcessDefinitionEvent(Object source, int type, WorkflowProcess processDefinition) {
		super(source);
		this.type = type;
		this.processDefinition = processDefinition;
	}

	public int getType() {
		return type;
	}

	public WorkflowProcess getProcessDefinition() {
		return processDefinition;
	}
}
