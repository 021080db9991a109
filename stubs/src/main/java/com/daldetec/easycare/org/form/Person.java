// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A person in one department (the same log name may appear in several departments), with roles and posts. */
public class Person implements Serializable {
	private Integer id;
	private String logName;
	private String name;
	private Integer parentDepartmentId;
	private List roles = new ArrayList();
	private List posts = new ArrayList();

	public Person(Integer id, String logName, String name, Integer parentDepartmentId) {
		this.id = id;
		this.logName = logName;
		this.name = name;
		this.parentDepartmentId = parentDepartmentId;
	}

	public Integer getId() {
		return id;
	}

	public String getLogName() {
		return logName;
	}

	public String getName() {
		return name;
	}

	public Integer getParentDepartmentId() {
		return parentDepartmentId;
	}

	/** Role objects. */
	public List getRoles() {
		return roles;
	}

	/** Post objects. */
	public List getPosts() {
		return posts;
	}
}
