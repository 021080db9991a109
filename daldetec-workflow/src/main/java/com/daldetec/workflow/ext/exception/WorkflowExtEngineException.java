/*
 * Unchecked base exception for the workflow extension engine; its four constructors simply
 * delegate to RuntimeException.
 */
package com.daldetec.workflow.ext.exception;

/**
 * 工作流扩展引擎异常
 */
public class WorkflowExtEngineException extends RuntimeException {

	public WorkflowExtEngineException() {
		super();
	}

	public WorkflowExtEngineException(String message) {
		super(message);
	}

	public WorkflowExtEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkflowExtEngineException(Throwable cause) {
		super(cause);
	}

}
