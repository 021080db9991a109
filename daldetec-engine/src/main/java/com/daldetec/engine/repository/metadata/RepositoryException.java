/*
 * Checked failure from repository access, for example from findEntry when a required id is absent.
 */
package com.daldetec.engine.repository.metadata;

/**
 * 流程库(定义、定时器等)访问失败时抛出的异常.
 */
public class RepositoryException extends Exception {
	static final long serialVersionUID = -1728390241953286121L;

	public RepositoryException(Throwable cause) {
		super(cause);
	}

	public RepositoryException(String message) {
		super(message);
	}
}
