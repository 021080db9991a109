/*
 * Pairs an arbitrary value with its label, both set only in the constructor and read through
 * getters with no setters; either may be null.
 */
package com.daldetec.workflow.ext.util;

import java.io.Serializable;

/**
 * 值/显示名对，如流程列表中的流程定义ID和流程名称
 */
public class DefaultValueObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	private Object label;

	public DefaultValueObject(Object value, Object label) {
		this.value = value;
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public Object getLabel() {
		return label;
	}

}
