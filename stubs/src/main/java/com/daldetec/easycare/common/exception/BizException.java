// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.common.exception;

/** A business error; carries the message shown to the user. */
public class BizException extends Exception {
	protected SysMessage msg;

	public BizException() {
		super();
	}

	public BizException(SysMessage msg) {
		super(msg == null ? null : msg.getMessage());
		this.msg = msg;
	}

	public BizException(Throwable cause) {
		super(cause);
	}

	public String getMessage() {
		return msg != null ? msg.getMessage() : super.getMessage();
	}
}
