// Stand-in for the EasyCare web framework (com.ec) this workflow plugs into; only the members this product calls.
package com.ec.module;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** Who owns a business form now and what that owner may do: readable and writable fields, allowed operations. */
public class OwnForm implements Serializable {
	private boolean fieldControled;
	private Set readFields;
	private Set writeFields;
	private List operations;
	private String ownid;
	private String ownCN;
	private String currentDepartment;

	public boolean isFieldControled() {
		return fieldControled;
	}

	public void setFieldControled(boolean fieldControled) {
		this.fieldControled = fieldControled;
	}

	public Set getReadFields() {
		return readFields;
	}

	public void setReadFields(Set readFields) {
		this.readFields = readFields;
	}

	public Set getWriteFields() {
		return writeFields;
	}

	public void setWriteFields(Set writeFields) {
		this.writeFields = writeFields;
	}

	public List getOperations() {
		return operations;
	}

	public void setOperations(List operations) {
		this.operations = operations;
	}

	public String getOwnid() {
		return ownid;
	}

	public void setOwnid(String ownid) {
		this.ownid = ownid;
	}

	public String getOwnCN() {
		return ownCN;
	}

	public void setOwnCN(String ownCN) {
		this.ownCN = ownCN;
	}

	public String getCurrentDepartment() {
		return currentDepartment;
	}

	public void setCurrentDepartment(String currentDepartment) {
		this.currentDepartment = currentDepartment;
	}
}
