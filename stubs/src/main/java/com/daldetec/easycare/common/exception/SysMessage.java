// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.common.exception;

import java.io.Serializable;

/** A message for the user: code, text and its arguments. */
public class SysMessage implements Serializable {
	private String code;
	private String message;
	private Object[] args;

	public SysMessage(String code, String message, Object[] args) {
		this.code = code;
		this.message = message;
		this.args = args;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object[] getArgs() {
		return args;
	}

	public String toString() {
		return message;
	}
}
