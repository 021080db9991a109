/*
 * Adapts organization tree nodes for the tree component. clone turns a generic ITreeNode into an
 * OrganizationNode and derives a type string from the node's model. The other methods read ids,
 * parents and children, or add and remove children, on such nodes. Each of them casts its Object
 * argument to OrganizationNode, so any other type throws ClassCastException.
 */
package com.daldetec.workflow.ext.org;

import com.daldetec.easycare.org.form.Department;
import com.daldetec.easycare.org.form.Group;
import com.daldetec.easycare.org.form.Person;
import com.daldetec.easycare.org.form.Post;
import com.daldetec.easycare.org.form.Role;
import com.daldetec.easycare.org.model.IECTreeNodeForOrg;
import com.daldetec.easycare.org.tree.ITreeNode;
import com.daldetec.easycare.org.tree.ITreeNodeAdapt;

import java.util.List;

/**
 * 该类用于ECTree组件的节点适配,本节点主要用于增加增删待接口
 * 
 */
public class OrganizationNodeAdapt implements ITreeNodeAdapt {


	@Override
	public Object clone(ITreeNode treeNode) {
		OrganizationNode snt = new OrganizationNode();

		// Copies id, parent id, leaf flag and order unchanged; the source node's children are not
		// copied here.
		snt.setIdentifier(treeNode.getID());
		snt.setDisplayName(treeNode.getDisplay());
		// The display text serves as both display name and description.
		snt.setDescription(treeNode.getDisplay());
		snt.setParentCd(treeNode.getParentNodeID());
		snt.setType(getType(treeNode));
		snt.setLeaf(treeNode.isLeaf());
		snt.setOrder(treeNode.getOrder());
		return snt;
	}

	@Override
	public String getNodeId(Object node) {
		return ((OrganizationNode) node).getIdentifier();
	}

	@Override
	public String getParentNodeId(Object node) {
		return ((OrganizationNode) node).getParentCd();
	}

	@Override
	public List getChildren(Object node) {
		return ((OrganizationNode) node).getChildren();
	}

	/**
	 * The child must be an IECTreeNodeForOrg, or the cast throws ClassCastException.
	 */
	@Override
	public void addChild(Object parent, Object child) {
		((OrganizationNode) parent).addChild((IECTreeNodeForOrg) child);
	}

	@Override
	public void removeChild(Object parent, Object child) {
		((OrganizationNode) parent).removeChild((IECTreeNodeForOrg) child);

	}

	/**
	 * 根据节点模型获取组织类型
	 * 
	 * @param treeNode
	 * @return
	 */
	private String getType(ITreeNode treeNode) {
		// Post also maps to "person", the same type string as Person, so the two kinds cannot be
		// told apart by type; the order of checks matters only for a model that matches several
		// types.
		if (treeNode.getModel() instanceof Person)
			return "person";
		else if (treeNode.getModel() instanceof Department)
			return "department";
		else if (treeNode.getModel() instanceof Role)
			return "role";
		else if (treeNode.getModel() instanceof Group)
			return "group";
		else if (treeNode.getModel() instanceof Post)
			return "person";
		// Any other model, including null, gives an empty string, since instanceof is false for
		// null.
		return "";

	}

}
