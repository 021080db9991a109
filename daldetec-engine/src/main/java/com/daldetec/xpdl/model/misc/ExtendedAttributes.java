/*
 * Ordered name-to-object map for parsed XPDL extended attributes, with a shortcut for the entry
 * keyed by DALDETEC.
 */
package com.daldetec.xpdl.model.misc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 扩展属性：属性名 -> 解析后的对象。
 * 名为 daldetec 的属性是工作流配置（流程：WFProcessConfig，活动：WFActivityConfig，迁移：WFAShowConditions）。
 */
public class ExtendedAttributes implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String DALDETEC = "daldetec";

	private Map parsedObjs = new LinkedHashMap();

	/**
	 * Returns null when no attribute of that name has been stored.
	 */
	public Object getDaldetecExtension() {
		return parsedObjs.get(DALDETEC);
	}

	/**
	 * Live map; writes made through it are what getDaldetecExtension later reads.
	 */
	public Map getParsedObjs() {
		return parsedObjs;
	}
}
