// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.form;

import java.io.Serializable;

/** A role people hold (e.g. 部门领导, 管理员). */
public class Role implements Serializable {
	private Integer id;
	private String name;

	public Role(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
