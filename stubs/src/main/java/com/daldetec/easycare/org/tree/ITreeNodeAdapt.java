// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.tree;

import java.util.List;

/** Turns the tree service's nodes into the caller's node objects and links them. */
public interface ITreeNodeAdapt {
	Object clone(ITreeNode treeNode);

	String getNodeId(Object node);

	String getParentNodeId(Object node);

	List getChildren(Object node);

	void addChild(Object parent, Object child);

	void removeChild(Object parent, Object child);
}
