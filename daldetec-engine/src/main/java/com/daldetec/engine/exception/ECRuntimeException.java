/*
 * Unchecked engine failure, built from either a message or a wrapped cause.
 */
package com.daldetec.engine.exception;

/**
 * 引擎运行期异常(非检查异常).
 */
public class ECRuntimeException extends RuntimeException {
	static final long serialVersionUID = -3387516993124229948L;

	public ECRuntimeException(Throwable cause) {
		super(cause);
	}

	public ECRuntimeException(String message) {
		super(message);
	}
}
