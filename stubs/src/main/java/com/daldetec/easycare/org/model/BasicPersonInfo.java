// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.model;

import com.daldetec.easycare.org.form.Department;
import com.daldetec.easycare.org.form.Person;

import java.io.Serializable;
import java.util.List;

/** The signed-in person as the platform keeps it in the session ("EC_CURRUSER"): who, in which department, posts. */
public class BasicPersonInfo implements Serializable {
	private Person person;
	private Department currentDepartment;

	public BasicPersonInfo(Person person, Department currentDepartment) {
		this.person = person;
		this.currentDepartment = currentDepartment;
	}

	public String getLogName() {
		return person.getLogName();
	}

	public String getName() {
		return person.getName();
	}

	public Department getCurrentDepartment() {
		return currentDepartment;
	}

	public String getCurrentDepartmentName() {
		return currentDepartment == null ? null : currentDepartment.getName();
	}

	/** Post objects of the person in the current department. */
	public List getPosts() {
		return person.getPosts();
	}

	public String toString() {
		return person.getName();
	}
}
