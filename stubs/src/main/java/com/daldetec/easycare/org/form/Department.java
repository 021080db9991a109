// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.form;

import java.io.Serializable;

/** A department of the organisation; parentDepartmentId is null for a top department. */
public class Department implements Serializable {
	private Integer id;
	private String name;
	private Integer parentDepartmentId;

	public Department(Integer id, String name, Integer parentDepartmentId) {
		this.id = id;
		this.name = name;
		this.parentDepartmentId = parentDepartmentId;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getParentDepartmentId() {
		return parentDepartmentId;
	}
}
