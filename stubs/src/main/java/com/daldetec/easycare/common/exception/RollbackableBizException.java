// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.common.exception;

/** A business error after which the host rolls the business transaction back. */
public class RollbackableBizException extends BizException {
	public RollbackableBizException() {
		super();
	}

	public RollbackableBizException(SysMessage msg) {
		super(msg);
	}

	public RollbackableBizException(Throwable cause) {
		super(cause);
	}
}
