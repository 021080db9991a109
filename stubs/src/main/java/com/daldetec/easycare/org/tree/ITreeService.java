// Stand-in for the EasyCare application platform (com.daldetec.easycare) this workflow plugs into; only the members this product calls.
package com.daldetec.easycare.org.tree;

import java.util.List;

/** Builds organisation trees out of the caller's node objects (through the ITreeNodeAdapt it was made with). */
public interface ITreeService {
	/** All departments with their people. */
	Object getOrganizationTree();

	/** The people with the given comma-separated log names, under their departments. */
	Object getPersonTree(String logNames);

	/** The people logNames[i] of department departmentIds[i] (Integer), under their departments. */
	Object getPersonTree(List logNames, List departmentIds);

	/** The posts with the given ids, under their departments. */
	Object getPostTree(List postIds);

	/** Removes the node nodeId that hangs under the node parentNodeId (e.g. a person under a department). */
	void removeNodeFromTree(Object tree, String nodeId, String parentNodeId);
}
