/*
 * Stores one named, typed attribute value as a string and converts it on the way in and out.
 * setValue records a WfMC type code and the value's text, with dates as epoch milliseconds.
 * getValue parses that text back according to the type. The owner is identified by ownerId and
 * ownerType, and the process ids are kept beside them.
 */
package com.daldetec.workflow.model;

import java.io.Serializable;
import java.util.Date;

import org.wfmc.wapi.WMAttribute;

/**
 * 属性实例(表wf_attributeinstance). ownerType为0时属于流程实例(ownerId为流程实例id);
 * 值以字符串保存, getValue()按type转换.
 */
public class AttributeInstance implements Serializable {
	static final long serialVersionUID = -8403514296853370715L;

	// 属性类型, 同WfMC编号
	public static final int STRING_TYPE = WMAttribute.STRING_TYPE;
	public static final int FLOAT_TYPE = WMAttribute.FLOAT_TYPE;
	public static final int INTEGER_TYPE = WMAttribute.INTEGER_TYPE;
	public static final int DATETIME_TYPE = WMAttribute.DATETIME_TYPE;
	public static final int BOOLEAN_TYPE = WMAttribute.BOOLEAN_TYPE;

	private long id;
	/**
	 * Boxed, so it can be null while the owner is unset; AttributeinstancePK holds the same value
	 * as a primitive long.
	 */
	private Long ownerId;
	private int ownerType;
	private String name;
	private int type;
	/**
	 * The only stored form of the value; getValue parses it again on every call.
	 */
	private String strValue;
	private String processDefinitionId;
	private String processInstanceId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public int getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(int ownerType) {
		this.ownerType = ownerType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	/**
	 * 按类型转换后的值: INTEGER为Long, FLOAT为Double, BOOLEAN为Boolean, DATETIME为Date, 其他为String.
	 */
	public Object getValue() {
		// Null text gives null whatever the type.
		if (strValue == null)
			return null;
		switch (type) {
		case INTEGER_TYPE:
			// Text that does not parse as the declared type throws NumberFormatException; for
			// example "abc" with INTEGER_TYPE.
			return Long.valueOf(strValue);
		case FLOAT_TYPE:
			return Double.valueOf(strValue);
		case BOOLEAN_TYPE:
			// Boolean.valueOf gives true only for "true" in any letter case, and false for any
			// other text.
			return Boolean.valueOf(strValue);
		case DATETIME_TYPE:
			// Read back as a millisecond count, matching setValue; for example "0" becomes the
			// start of the epoch.
			return new Date(Long.parseLong(strValue));
		default:
			// STRING_TYPE and any unknown code return the raw text.
			return strValue;
		}
	}

	/**
	 * 设置类型和值; 日期保存为毫秒数.
	 */
	public void setValue(int type, Object value) {
		this.type = type;
		// The type is stored even when the value is null.
		if (value == null)
			strValue = null;
		else if (value instanceof Date)
			strValue = String.valueOf(((Date) value).getTime());
		else
			strValue = value.toString();
	}

	public String toString() {
		return "AttributeInstance[" + ownerId + "," + ownerType + "," + name + "=" + strValue + "]";
	}
}
