// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.component;

import java.io.Serializable;

/** One option of a drop-down: value and label. */
public class SelectItem implements Serializable {
	private Object value;
	private String label;

	public SelectItem(Object value, String label) {
		this.value = value;
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
