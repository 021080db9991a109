/*
 * Immutable description of a process data field: id, name, the data type name as text and the
 * initial value as text.
 */
package com.daldetec.xpdl.model.workflow;

import java.io.Serializable;

/**
 * 流程数据域（如 curPathState）：类型为 BasicType 的 Type（STRING、INTEGER ...）
 */
public class DataField implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String dataType;
	private String initialValue;

	public DataField(String id, String name, String dataType, String initialValue) {
		this.id = id;
		this.name = name;
		this.dataType = dataType;
		this.initialValue = initialValue;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDataType() {
		return dataType;
	}

	/**
	 * Kept as the raw string: an INTEGER field with initial value 0 stores the text 0, with no
	 * conversion to the declared type.
	 */
	public String getInitialValue() {
		return initialValue;
	}
}
