/*
 * Subclass used for message errors, so a handler that catches WorkflowExtEngineException also
 * catches this one.
 */
package com.daldetec.workflow.ext.exception;

/**
 * 工作流引擎中抛出的消息异常
 */
public class WorkflowMessageException extends WorkflowExtEngineException {

	public WorkflowMessageException() {
		super();
	}

	public WorkflowMessageException(String message) {
		super(message);
	}

	public WorkflowMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkflowMessageException(Throwable cause) {
		super(cause);
	}

}
