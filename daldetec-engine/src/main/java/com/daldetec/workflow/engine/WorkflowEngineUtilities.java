/*
 * Produces random 32-character hexadecimal identifiers from a UUID with its hyphens removed.
 */
package com.daldetec.workflow.engine;

/**
 * 引擎工具方法。
 */
public class WorkflowEngineUtilities {
	/**
	 * 生成全局唯一的标识(32位十六进制串)。
	 */
	public static String generateGUID(Object o) {
		// The argument is not read.
		return java.util.UUID.randomUUID().toString().replaceAll("-", "");
	}
}
