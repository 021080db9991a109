/*
 * Static helpers for reflective instantiation, blank-string checks and Java deserialization; the
 * private constructor prevents instances.
 */
package com.daldetec.workflow.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * 通用工具方法.
 */
public class ToolsUtilities {

	private ToolsUtilities() {
	}

	/**
	 * 按类名创建实例(类须有公共无参构造函数).
	 */
	public static Object loadInstance(String className) throws Exception {
		return Class.forName(className).newInstance();
	}

	/**
	 * 字符串为null或只含空白时返回true.
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only strings such as a lone tab count as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 将序列化的字节数组还原为对象.
	 */
	public static Object readByte2Object(byte[] bytes) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return ois.readObject();
		} finally {
			// Closed in finally so the stream is released even when readObject throws.
			ois.close();
		}
	}
}
