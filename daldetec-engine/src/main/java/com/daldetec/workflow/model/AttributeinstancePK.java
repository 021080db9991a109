/*
 * Holds a lookup key for an attribute: owner id, owner type and name. toString joins them with
 * commas, so 5, 0 and "title" give "5,0,title".
 */
package com.daldetec.workflow.model;

import java.io.Serializable;

/**
 * 属性实例的查找键: 所属对象id、所属类型(0为流程实例)和属性名.
 */
public class AttributeinstancePK implements Serializable {
	static final long serialVersionUID = 3395815238869720421L;

	public long ownerid;
	public int ownertype;
	public String name;

	public AttributeinstancePK(long ownerid, int ownertype, String name) {
		this.ownerid = ownerid;
		this.ownertype = ownertype;
		this.name = name;
	}

	public String toString() {
		return ownerid + "," + ownertype + "," + name;
	}
}
