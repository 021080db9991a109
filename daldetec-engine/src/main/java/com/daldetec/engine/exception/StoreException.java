/*
 * Checked persistence failure that carries a message, a cause, or both, so callers must declare or
 * catch it.
 */
package com.daldetec.engine.exception;

/**
 * 持久化操作失败时抛出的异常.
 */
public class StoreException extends Exception {
	static final long serialVersionUID = 4126534216532746941L;

	public StoreException(String message) {
		super(message);
	}

	public StoreException(Throwable cause) {
		super(cause);
	}

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
