/*
 * Contract for timer actions; SchedulerThread creates an implementation from its class name and
 * calls execute.
 */
package com.daldetec.engine;

/**
 * 定时器等触发的动作处理接口，实现类按类名创建。
 */
public interface IActionHandler {
	void execute(WorkflowContext workflowContext) throws Exception;
}
