// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.tree;

/** A node the tree service builds before the adapter clones it into the caller's node type. */
public interface ITreeNode {
	/** Department or post id, or a person's log name. */
	String getID();

	String getDisplay();

	String getParentNodeID();

	/** The Department, Person or Post the node shows. */
	Object getModel();

	boolean isLeaf();

	int getOrder();
}
