/*
 * Workflow exception built on RollbackableBizException for errors that must roll back the
 * transaction. The String constructors wrap the text in a SysMessage with an empty first argument
 * and a null third argument.
 */
package com.daldetec.workflow.ext.exception;

import com.daldetec.easycare.common.exception.RollbackableBizException;
import com.daldetec.easycare.common.exception.SysMessage;

/**
 * 需要事务回滚的异常
 */ 
public class WorkflowTXRollbackException extends RollbackableBizException {

	public WorkflowTXRollbackException() {
		super();
	 }

	 public WorkflowTXRollbackException(SysMessage msg) {
		super(msg);
	 }

	 public WorkflowTXRollbackException(String message) {
		super(new SysMessage("", message, null));
	 }

	 public WorkflowTXRollbackException(String message, Throwable cause) {
		// super(cause) carries only the cause, so the message is set afterwards by assigning the
		// inherited msg field.
		super(cause);
		msg = new SysMessage("", message, null);
	 }

	 public WorkflowTXRollbackException(Throwable cause) {
		super(cause);
	 }

}
