/*
 * Models one node of an organization tree for a person picker: an id, two names, a parent id, a
 * type string, a leaf flag, an order and a list of child nodes. getChildren returns the live list,
 * not a copy, so a caller's changes to it alter the tree. The parent id is plain data and is never
 * set by addChild.
 */
package com.daldetec.workflow.ext.org;

import com.daldetec.easycare.org.model.IECTreeNodeForOrg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织树节点（部门、人员、岗位），供选人树使用
 */
public class OrganizationNode implements IECTreeNodeForOrg, Serializable {

	private static final long serialVersionUID = 1L;

	// 节点ID：部门ID、岗位ID或人员登录名
	private String identifier;
	private String displayName;
	private String description;
	// 上级节点ID
	private String parentCd;
	// 类型：department、person、role、group
	private String type;
	private boolean leaf;
	private int order;
	/**
	 * Starts empty and is never replaced, so getChildCount returns 0 for a new node rather than
	 * failing.
	 */
	private List children = new ArrayList();

	public OrganizationNode() {
	}

	/**
	 * The name fills both displayName and description; parentCd and type stay null and order stays
	 * 0 until set.
	 */
	public OrganizationNode(String id, String name, boolean leaf) {
		this.identifier = id;
		this.displayName = name;
		this.description = name;
		this.leaf = leaf;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParentCd() {
		return parentCd;
	}

	public void setParentCd(String parentCd) {
		this.parentCd = parentCd;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List getChildren() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	public void addChild(IECTreeNodeForOrg child) {
		children.add(child);
	}

	public void removeChild(IECTreeNodeForOrg child) {
		// List.remove drops the first element equal to child; OrganizationNode keeps Object's
		// identity equality, so for its own instances only the very same object is removed.
		children.remove(child);
	}

}
