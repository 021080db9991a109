// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.model;

import java.util.List;

/** A node of an organisation tree as the tree component shows it (department, person or post). */
public interface IECTreeNodeForOrg {
	void setIdentifier(String identifier);

	void setDescription(String description);

	void setParentCd(String parentCd);

	void setType(String type);

	boolean isLeaf();

	void setLeaf(boolean leaf);

	List getChildren();

	int getChildCount();

	void addChild(IECTreeNodeForOrg child);
}
