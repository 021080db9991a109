/*
 * Receives process-definition events. WorkflowEventBroker calls the method that matches the event
 * type, and only when the listener's mask includes that type.
 */
package com.daldetec.workflow.event;

/**
 * 流程定义事件的监听接口
 */
public interface ProcessDefinitionListener {
	void processDefinitionCreated(ProcessDefinitionEvent event);

	void processDefinitionDeleted(ProcessDefinitionEvent event);

	void processDefinitionDisabled(ProcessDefinitionEvent event);

	void processDefinitionEnabled(ProcessDefinitionEvent event);

	void processDefinitionUpdated(ProcessDefinitionEvent event);
}
